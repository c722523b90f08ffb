package bt.signer;

import java.io.File;
import java.io.IOException;

public class BTEmbedTimeStamp {

	public BTEmbedTimeStamp(String tsaUrl, String username, String password) {
		throw new UnsupportedOperationException("issue #4");
	}

	public void embedTimeStamp(File inFile, File outFile) throws IOException {
		throw new UnsupportedOperationException("issue #4");
	}
}
