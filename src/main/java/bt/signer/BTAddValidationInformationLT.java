package bt.signer;

import java.io.File;
import java.io.IOException;
import java.security.Security;

import org.apache.pdfbox.examples.signature.validation.AddValidationInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Makes a signed PDF PAdES LT: adds a DSS with the certificates, CRLs or OCSP responses and VRI
 * of the signature and its timestamp.
 */
public class BTAddValidationInformationLT {

	/**
	 * Adds the validation information of the last signature as an incremental update.
	 *
	 * @param inFile  the signed and timestamped PDF
	 * @param outFile the PDF with the validation information
	 * @throws IOException if the certificates or their revocation information cannot be processed
	 */
	public void validateSignature(File inFile, File outFile) throws IOException {
		Debug.println("Adding validation information (LT)");
		// AddValidationInformation verifies certificates with the "BC" provider
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		new AddValidationInformation().validateSignature(inFile, outFile);
		Debug.println("Validation information added, written to " + outFile.getAbsolutePath());
	}
}
