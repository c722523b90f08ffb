package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class RemoveImagesFromPDF {

	private static final float TOLERANCE = 1f;

	/**
	 * Removes the drawing of images from one page. Only the page's own content stream
	 * is edited; images drawn inside form XObjects or annotations are not touched.
	 *
	 * @param inputFile  The input PDF file.
	 * @param outputFile The output PDF file.
	 * @param page       1-based page number.
	 * @param imageId    Identifier from {@link PdfImageProcessor#getImageId(PDImageXObject)};
	 *                   if empty, every image drawn inside rect is removed.
	 * @param rect       Area in PDF points the image must lie in (with 1 pt tolerance).
	 * @throws IOException If the PDF cannot be read or written.
	 */
	public static void removeImageById(File inputFile, File outputFile, int page, String imageId, Rectangle2D.Float rect) throws IOException {
		Rectangle2D area = new Rectangle2D.Float(rect.x - TOLERANCE, rect.y - TOLERANCE,
				rect.width + 2 * TOLERANCE, rect.height + 2 * TOLERANCE);
		try (PDDocument document = PDDocument.load(inputFile)) {
			PDPage pdPage = document.getPage(page - 1);
			PDFStreamParser parser = new PDFStreamParser(pdPage);
			parser.parse();

			List<Object> kept = new ArrayList<>();
			List<Object> operands = new ArrayList<>();
			Deque<Matrix> stack = new ArrayDeque<>();
			Matrix ctm = new Matrix();
			for (Object token : parser.getTokens()) {
				if (!(token instanceof Operator)) {
					operands.add(token);
					continue;
				}
				String op = ((Operator) token).getName();
				if ("q".equals(op)) {
					stack.push(ctm.clone());
				} else if ("Q".equals(op)) {
					ctm = stack.pop();
				} else if ("cm".equals(op)) {
					float[] v = new float[6];
					for (int i = 0; i < 6; i++) {
						v[i] = ((COSNumber) operands.get(i)).floatValue();
					}
					ctm = new Matrix(v[0], v[1], v[2], v[3], v[4], v[5]).multiply(ctm);
				} else if ("Do".equals(op) && isImageToRemove(pdPage, operands, ctm, imageId, area)) {
					operands.clear();
					continue;
				}
				kept.addAll(operands);
				kept.add(token);
				operands.clear();
			}

			PDStream contents = new PDStream(document);
			try (OutputStream out = contents.createOutputStream(COSName.FLATE_DECODE)) {
				new ContentStreamWriter(out).writeTokens(kept);
			}
			pdPage.setContents(contents);
			document.save(outputFile);
		}
	}

	private static boolean isImageToRemove(PDPage page, List<Object> operands, Matrix ctm, String imageId, Rectangle2D area) throws IOException {
		if (operands.isEmpty() || !(operands.get(0) instanceof COSName)) {
			return false;
		}
		PDXObject xobject = page.getResources().getXObject((COSName) operands.get(0));
		if (!(xobject instanceof PDImageXObject)) {
			return false;
		}
		Rectangle2D bounds = ctm.createAffineTransform().createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D();
		boolean remove = area.contains(bounds)
				&& (imageId.isEmpty() || imageId.equals(PdfImageProcessor.getImageId((PDImageXObject) xobject)));
		if (remove) {
			Debug.println("Removing image " + operands.get(0) + " at " + bounds);
		}
		return remove;
	}
}
