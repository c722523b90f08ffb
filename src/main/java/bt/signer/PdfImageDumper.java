package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;

public class PdfImageDumper {

	private final PdfImageProcessor processor;

	public PdfImageDumper(PdfImageProcessor processor) {
		this.processor = processor;
	}

	/**
	 * Finds the images with a QR code in a PDF file.
	 *
	 * @param pdfPath Path of the PDF file.
	 * @param tempDir Temporary directory (not used).
	 * @return One entry per drawn image whose QR code could be decoded.
	 * @throws IOException If the PDF cannot be read.
	 */
	public List<PdfImageProcessor.ImageDataDump> getImages(String pdfPath, Path tempDir) throws IOException {
		Debug.println("Processing images of " + pdfPath);
		try (PDDocument document = PDDocument.load(new File(pdfPath))) {
			return processor.processDocument(document);
		}
	}

	/**
	 * Converts image data to JSON entries usable as documents of the sign task.
	 *
	 * @param imageDataDumps The images found by {@link #getImages(String, Path)}.
	 * @param inputPdfPath   Path of the PDF file, stored as "input".
	 * @return Array of {input, page, imageId, rect {x, y, width, height}, qrCode}.
	 */
	public JSONArray getImagesAsArray(List<PdfImageProcessor.ImageDataDump> imageDataDumps, String inputPdfPath) {
		JSONArray array = new JSONArray();
		for (PdfImageProcessor.ImageDataDump dump : imageDataDumps) {
			Rectangle2D r = dump.rect();
			array.put(new JSONObject()
					.put("input", inputPdfPath)
					.put("page", dump.page())
					.put("imageId", dump.imageId())
					.put("rect", new JSONObject().put("x", r.getX()).put("y", r.getY())
							.put("width", r.getWidth()).put("height", r.getHeight()))
					.put("qrCode", dump.qrCode()));
		}
		return array;
	}
}
