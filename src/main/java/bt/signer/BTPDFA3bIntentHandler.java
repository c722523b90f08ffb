package bt.signer;

import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class BTPDFA3bIntentHandler {

	public static String determinePrimaryColorSpaceAsRGB(PDDocument doc) throws IOException {
		throw new UnsupportedOperationException("issue #3");
	}

	public static void embedICCProfileForImage(PDDocument doc, PDImageXObject image, boolean isDocumentCMYK) throws IOException {
		throw new UnsupportedOperationException("issue #3");
	}
}
