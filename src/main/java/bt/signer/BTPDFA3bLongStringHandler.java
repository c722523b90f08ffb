package bt.signer;

import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;

public class BTPDFA3bLongStringHandler {

	public static void checkAndTruncateFormFields(PDDocument doc) throws IOException {
		throw new UnsupportedOperationException("issue #3");
	}

	public static void checkAndTruncateAnnotations(PDDocument doc) throws IOException {
		throw new UnsupportedOperationException("issue #3");
	}

	public static void checkAndTruncateDocumentStrings(PDDocument doc) throws IOException {
		throw new UnsupportedOperationException("issue #3");
	}
}
