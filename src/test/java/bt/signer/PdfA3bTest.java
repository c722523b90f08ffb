/*
 * Tests the PDF/A-3b support: a plain PDF built here must fail the validator, pass it after
 * conversion, and pass the veraPDF check of the input and output pair. The colour-space detector
 * is fed raw content streams, and an overlong form field value must be cut.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfA3bTest {

	@TempDir
	Path tempDir;

	@Test
	void conversionMakesPlainPdfCompliant() throws Exception {
		File input = tempDir.resolve("plain.pdf").toFile();
		File output = tempDir.resolve("pdfa.pdf").toFile();
		// The font is loaded from a test resource and embedded, because PDF/A requires every font
		// used for text to be embedded.
		try (PDDocument doc = new PDDocument(); InputStream fontStream = getClass().getResourceAsStream("/fonts/Arimo-Regular.ttf")) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDType0Font font = PDType0Font.load(doc, fontStream);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				// Sets a device RGB fill colour before the text, so the page uses a device colour
				// space.
				content.setNonStrokingColor(0.1f, 0.3f, 0.8f);
				content.beginText();
				content.setFont(font, 14);
				content.newLineAtOffset(72, 700);
				content.showText("PDF/A-3b test – Žluťoučký kůň");
				content.endText();
			}
			doc.getDocumentInformation().setTitle("Test document");
			doc.save(input);
		}

		// The unconverted file must fail first, so the later pass shows that the conversion made
		// the difference.
		assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(input, "3b"));
		new BTPDFToPDFA3bConverter().convertToPDFA3b(tempDir, input, output);
		assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(output, "3b"));
		assertTrue(BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(input, output));
	}

	@Test
	void cmykContentIsToldApartFromRgb() throws IOException {
		// "k" sets a CMYK fill colour and "rg" an RGB one; content with no colour operator at all
		// must also count as RGB.
		assertEquals("CMYK", primaryColorSpace("0 0 0 1 k 10 10 100 100 re f"));
		assertEquals("RGB", primaryColorSpace("1 0 0 rg 10 10 100 100 re f"));
		assertEquals("RGB", primaryColorSpace("10 10 100 100 re f"));
	}

	@Test
	void overlongFieldValueIsTruncated() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			PDAcroForm acroForm = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acroForm);
			PDTextField field = new PDTextField(acroForm);
			field.setPartialName("comment");
			// Writes a 40000-character string straight into the field dictionary, with no
			// appearance built for it.
			field.getCOSObject().setString(COSName.V, "x".repeat(40000));
			acroForm.getFields().add(field);

			BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);

			COSString value = (COSString) field.getCOSObject().getDictionaryObject(COSName.V);
			// 32767 bytes is the longest string PDF/A allows; the 40000 bytes must be cut to
			// exactly that length.
			assertEquals(32767, value.getBytes().length);
		}
	}

	/**
	 * Builds a one-page document whose only content stream is the given operator text, written as
	 * uncompressed ASCII, and returns what the detector reports for it.
	 */
	private static String primaryColorSpace(String content) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDStream stream = new PDStream(doc);
			try (OutputStream out = stream.createOutputStream()) {
				out.write(content.getBytes(StandardCharsets.US_ASCII));
			}
			page.setContents(stream);
			return BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc);
		}
	}
}
