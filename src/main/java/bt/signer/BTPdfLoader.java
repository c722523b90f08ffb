package bt.signer;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Loads the PDF documents the signer works on.
 */
public class BTPdfLoader {

	public static PDDocument loadPDF(File file) throws IOException {
		Debug.println("Loading PDF: " + file.getAbsolutePath());
		return PDDocument.load(file);
	}
}
