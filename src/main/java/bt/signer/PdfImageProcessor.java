package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfImageProcessor extends PDFStreamEngine {

	private final QRCodeProcessor qrCodeProcessor;
	private final List<ImageDataDump> dumps = new ArrayList<>();
	private int pageNumber;

	/**
	 * A drawn image that holds a QR code.
	 *
	 * @param page    1-based page number.
	 * @param imageId Image identifier, see {@link PdfImageProcessor#getImageId(PDImageXObject)}.
	 * @param rect    Bounding box of the drawn image in PDF points.
	 * @param qrCode  The decoded QR code text.
	 */
	public static record ImageDataDump(int page, String imageId, Rectangle2D rect, String qrCode) {
	}

	public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) {
		this.qrCodeProcessor = qrCodeProcessor;
		addOperator(new Save());
		addOperator(new Restore());
		addOperator(new Concatenate());
		// Forms are handled by DrawObject (the engine recurses into them), images here
		addOperator(new DrawObject() {
			@Override
			public void process(Operator operator, List<COSBase> operands) throws IOException {
				PDXObject xobject = operands.isEmpty() || !(operands.get(0) instanceof COSName) ? null
						: getContext().getResources().getXObject((COSName) operands.get(0));
				if (xobject instanceof PDImageXObject) {
					processImage((PDImageXObject) xobject);
				} else {
					super.process(operator, operands);
				}
			}
		});
	}

	/**
	 * Finds the images with a QR code on all pages of a document.
	 *
	 * @param document The loaded PDF document.
	 * @return One entry per drawn image whose QR code could be decoded.
	 * @throws IOException If a page cannot be processed.
	 */
	public List<ImageDataDump> processDocument(PDDocument document) throws IOException {
		dumps.clear();
		for (pageNumber = 1; pageNumber <= document.getNumberOfPages(); pageNumber++) {
			processPage(document.getPage(pageNumber - 1));
		}
		return new ArrayList<>(dumps);
	}

	/**
	 * Returns an identifier of an image XObject: the first 16 hex digits of the SHA-256
	 * of its raw (still encoded) stream bytes, so it survives re-saving the document.
	 *
	 * @param image The image XObject.
	 * @return The identifier.
	 * @throws IOException If the stream cannot be read.
	 */
	public static String getImageId(PDImageXObject image) throws IOException {
		try (InputStream in = image.getCOSObject().createRawInputStream()) {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(in.readAllBytes());
			String id = HexFormat.of().formatHex(hash, 0, 8);
			Debug.println("Generating image identifier: " + id);
			return id;
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private void processImage(PDImageXObject image) throws IOException {
		Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
		double a = ctm.getScaleX(), b = ctm.getShearY(), c = ctm.getShearX(), d = ctm.getScaleY();
		double scaleX = Math.hypot(a, b), scaleY = Math.hypot(c, d);
		Debug.println(String.format("Matrix decomposition on page %d: ScaleX=%.2f, ScaleY=%.2f, Rotation=%.2f deg, Shear=%.4f",
				pageNumber, scaleX, scaleY, Math.toDegrees(Math.atan2(b, a)), (a * c + b * d) / (scaleX * scaleY)));
		String qrCode = qrCodeProcessor.decode(image.getImage());
		if (qrCode == null) {
			return;
		}
		Rectangle2D rect = ctm.createAffineTransform().createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D();
		dumps.add(new ImageDataDump(pageNumber, getImageId(image), rect, qrCode));
	}
}
