package bt.signer;

import java.io.File;

/**
 * Checks the result of a PDF/A-3b conversion with veraPDF.
 */
public class BTPDFToPDFA3ConversionTester {

	/**
	 * Validates the converted file as PDF/A-3B and logs whether the original was compliant.
	 *
	 * @param original  The file before conversion (may be the converted file itself).
	 * @param converted The converted file.
	 * @return true if the converted file is PDF/A-3B compliant.
	 * @throws Exception If a file cannot be validated.
	 */
	public static boolean validatePDFWithVeraPDF(File original, File converted) throws Exception {
		boolean convertedCompliant = BTPDFA3bNationalArchiveCZValidator.validatePDF(converted, "3b");
		boolean originalCompliant = original.getCanonicalFile().equals(converted.getCanonicalFile())
				? convertedCompliant
				: BTPDFA3bNationalArchiveCZValidator.validatePDF(original, "3b");
		Debug.println("Original file PDF/A-3B compliant: " + originalCompliant);
		Debug.println("Converted file PDF/A-3B compliant: " + convertedCompliant);
		return convertedCompliant;
	}
}
