package bt.signer;

import java.io.IOException;
import org.bouncycastle.cms.CMSSignedData;

public class BTValidationTimeStampCredentials {

	public BTValidationTimeStampCredentials(String tsaUrl, String username, String password) {
		throw new UnsupportedOperationException("issue #4");
	}

	public CMSSignedData addSignedTimeStamp(CMSSignedData signedData) throws IOException {
		throw new UnsupportedOperationException("issue #4");
	}
}
