/*
 * Runs the "qrdetect" task of Main from start to finish on PDFs built in a temp directory. It
 * checks the page, image id, rectangle and text reported for the one QR code, and that pages or
 * documents without one add no entries. It also checks that a 20000 x 1 pixel image does not
 * prevent detection. Finally, removeImageById, given the detected entry, must strip only the QR
 * drawing from page 2.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

class QrDetectTest {

	/**
	 * The text encoded into the QR image; tests compare the decoded text against it.
	 */
	static final String QR_TEXT = "https://example.com/doc/42";

	@TempDir
	Path dir;

	/** Text on both pages; with images: a plain image on both, and on page 2 a QR code at (100, 500) 150x150. */
	File createPdf(String name, boolean images) throws Exception {
		File file = dir.resolve(name).toFile();
		// The plain image holds a colour gradient: red is x*4 (0 to 236) and green is y*6 (0 to
		// 234). It is not blank, but it holds no QR code.
		BufferedImage plain = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 40; y++) {
				plain.setRGB(x, y, x * 4 << 16 | y * 6 << 8);
			}
		}
		try (PDDocument doc = new PDDocument()) {
			for (int p = 0; p < 2; p++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					if (images) {
						// The same plain image is drawn on both pages at (300, 100), 120 x 80
						// points, and detection must pass over it.
						cs.drawImage(LosslessFactory.createFromImage(doc, plain), 300, 100, 120, 80);
					}
					if (images && p == 1) {
						// The 120 x 120 pixel QR is drawn at (100, 500), scaled to 150 x 150
						// points; detectsQrCode checks exactly these numbers.
						BufferedImage qr = MatrixToImageWriter.toBufferedImage(
								new QRCodeWriter().encode(QR_TEXT, BarcodeFormat.QR_CODE, 120, 120));
						cs.drawImage(LosslessFactory.createFromImage(doc, qr), 100, 500, 150, 150);
					}
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					cs.newLineAtOffset(50, 700);
					cs.showText("Hello page " + (p + 1));
					cs.endText();
				}
			}
			doc.save(file);
		}
		return file;
	}

	JSONArray detect(File... pdfs) throws Exception {
		JSONArray documents = new JSONArray();
		for (File pdf : pdfs) {
			documents.put(new JSONObject().put("input", pdf.getPath()));
		}
		JSONObject config = new JSONObject().put("task", "qrdetect").put("tempdir", dir.toString())
				.put("documents", documents);
		// The array holds entries from all listed documents together; the tests below check its
		// length and the fields of each entry.
		return new Main().runFromConfig(config, true, true);
	}

	@Test
	void detectsQrCode() throws Exception {
		JSONArray result = detect(createPdf("qr.pdf", true));
		assertEquals(1, result.length());
		JSONObject entry = result.getJSONObject(0);
		assertEquals(QR_TEXT, entry.getString("qrCode"));
		assertEquals(2, entry.getInt("page"));
		assertFalse(entry.getString("imageId").isEmpty());
		JSONObject rect = entry.getJSONObject("rect");
		// A 1-point tolerance, because the rectangle comes from applying the float CTM to the unit
		// square.
		assertEquals(100, rect.getDouble("x"), 1);
		assertEquals(500, rect.getDouble("y"), 1);
		assertEquals(150, rect.getDouble("width"), 1);
		assertEquals(150, rect.getDouble("height"), 1);
	}

	@Test
	void noImagesGivesEmptyArray() throws Exception {
		// Without images only text is drawn, so the result is an empty array rather than an error.
		assertEquals(0, detect(createPdf("plain.pdf", false)).length());
	}

	@Test
	void everyDocumentIsRead() throws Exception {
		// The document with no QR comes first, so the single entry must come from the second
		// document, qr.pdf.
		JSONArray result = detect(createPdf("plain.pdf", false), createPdf("qr.pdf", true));
		assertEquals(1, result.length());
		assertTrue(result.getJSONObject(0).getString("input").endsWith("qr.pdf"));
	}

	@Test
	void thinLongImageDoesNotStopDetection() throws Exception {
		File line = dir.resolve("line.pdf").toFile();
		try (PDDocument doc = PDDocument.load(createPdf("qr.pdf", true))) {
			try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0), AppendMode.APPEND, false)) {
				// For 20000 x 1 pixels, decode computes max(1, min(ceil(400/1) = 400, 4000/20000 =
				// 0)) = 1, so the image is decoded at its own size. It is appended to page 1 and
				// so is read before the QR on page 2.
				BufferedImage thin = new BufferedImage(20000, 1, BufferedImage.TYPE_INT_RGB);
				cs.drawImage(LosslessFactory.createFromImage(doc, thin), 50, 50, 500, 1);
			}
			doc.save(line);
		}
		assertEquals(QR_TEXT, detect(line).getJSONObject(0).getString("qrCode"));
	}

	@Test
	void removesOnlyQrImage() throws Exception {
		JSONObject entry = detect(createPdf("qr.pdf", true)).getJSONObject(0);
		JSONObject r = entry.getJSONObject("rect");
		File out = dir.resolve("out.pdf").toFile();
		// Passes the detected rectangle back as the removal area; removeImageById widens it by 1
		// point on each side, so the drawn bounds fit inside it.
		RemoveImagesFromPDF.removeImageById(new File(entry.getString("input")), out, entry.getInt("page"),
				entry.getString("imageId"), new Rectangle2D.Float(r.getFloat("x"), r.getFloat("y"),
						r.getFloat("width"), r.getFloat("height")));

		// Detection on the output must now find no QR code at all.
		assertEquals(0, detect(out).length());
		try (PDDocument doc = PDDocument.load(out)) {
			PDFStreamParser parser = new PDFStreamParser(doc.getPage(1));
			parser.parse();
			// Page 2 drew two images; one remaining Do means only the plain image is left, and the
			// text check shows the rest of the content survived.
			long drawn = parser.getTokens().stream()
					.filter(t -> t instanceof Operator && "Do".equals(((Operator) t).getName())).count();
			assertEquals(1, drawn);
			assertTrue(new PDFTextStripper().getText(doc).contains("Hello page 2"));
		}
	}
}
