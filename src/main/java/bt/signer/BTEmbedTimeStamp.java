package bt.signer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Hex;

/**
 * Adds a signature timestamp to the last signature of a signed PDF, in place of its /Contents,
 * without changing the signed bytes.
 */
public class BTEmbedTimeStamp {

	private final BTValidationTimeStampCredentials timeStamper;

	/**
	 * @param tsaUrl   URL of the timestamp authority
	 * @param username user name for the TSA (HTTP Basic); null or empty for none
	 * @param password password for the TSA
	 */
	public BTEmbedTimeStamp(String tsaUrl, String username, String password) {
		this.timeStamper = new BTValidationTimeStampCredentials(tsaUrl, username, password);
	}

	/**
	 * Timestamps the last signature of the signed PDF and writes the result to a new file.
	 *
	 * @param inFile  the signed PDF
	 * @param outFile the PDF with the timestamped signature
	 * @throws IOException if the PDF has no signature, the TSA fails or the new signature does not fit
	 */
	public void embedTimeStamp(File inFile, File outFile) throws IOException {
		int[] byteRange = lastSignatureByteRange(inFile);
		byte[] pdf = Files.readAllBytes(inFile.toPath());

		// the /Contents hex string lies between the two signed ranges, enclosed in < >
		int start = byteRange[1] + 1;
		int length = byteRange[2] - byteRange[1] - 2;
		CMSSignedData signedData;
		try {
			signedData = new CMSSignedData(Hex.decode(new String(pdf, start, length, StandardCharsets.US_ASCII)));
		} catch (CMSException e) {
			throw new IOException("Cannot read the signature: " + e.getMessage(), e);
		}

		byte[] hex = Hex.encode(timeStamper.addSignedTimeStamp(signedData).getEncoded());
		if (hex.length > length) {
			throw new IOException("Timestamped signature needs " + hex.length / 2 + " bytes, the reserved space holds " + length / 2);
		}
		System.arraycopy(hex, 0, pdf, start, hex.length);
		for (int i = start + hex.length; i < start + length; i++) {
			pdf[i] = '0';
		}
		Files.write(outFile.toPath(), pdf);
		Debug.println("Timestamp embedded into signature, written to " + outFile.getAbsolutePath());
	}

	/**
	 * Returns the byte range of the last signature: the one whose /Contents lies furthest into the file.
	 */
	private static int[] lastSignatureByteRange(File file) throws IOException {
		try (PDDocument document = PDDocument.load(file)) {
			int[] last = null;
			for (PDSignature signature : document.getSignatureDictionaries()) {
				int[] byteRange = signature.getByteRange();
				if (byteRange.length == 4 && (last == null || byteRange[2] > last[2])) {
					last = byteRange;
				}
			}
			if (last == null) {
				throw new IOException("No signature found in " + file.getName());
			}
			return last;
		}
	}
}
