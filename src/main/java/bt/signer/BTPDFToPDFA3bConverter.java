package bt.signer;

import java.io.File;
import java.nio.file.Path;

public class BTPDFToPDFA3bConverter {

	public void convertToPDFA3b(Path tempDir, File inputFile, File outputFile) throws Exception {
		throw new UnsupportedOperationException("issue #3");
	}
}
