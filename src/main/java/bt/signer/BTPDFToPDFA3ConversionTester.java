package bt.signer;

import java.io.File;

public class BTPDFToPDFA3ConversionTester {

	public static boolean validatePDFWithVeraPDF(File original, File converted) throws Exception {
		throw new UnsupportedOperationException("issue #3");
	}
}
