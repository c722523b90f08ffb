package bt.signer;

import java.io.File;
import java.io.IOException;

public class BTAddValidationInformationLT {

	public void validateSignature(File inFile, File outFile) throws IOException {
		throw new UnsupportedOperationException("issue #4");
	}
}
