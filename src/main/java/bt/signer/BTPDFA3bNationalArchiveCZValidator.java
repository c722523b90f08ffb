package bt.signer;

import java.io.File;

public class BTPDFA3bNationalArchiveCZValidator {

	public static boolean validatePDF(File pdfFile, String norma) throws Exception {
		throw new UnsupportedOperationException("issue #3");
	}
}
