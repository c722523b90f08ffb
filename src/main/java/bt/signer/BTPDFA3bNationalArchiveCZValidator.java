package bt.signer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

// Runs veraPDF locally in place of the Czech National Archive's online validation service (which runs veraPDF too).
public class BTPDFA3bNationalArchiveCZValidator {

	/**
	 * Validates a PDF against a PDF/A flavour and logs the failed rules.
	 *
	 * @param pdfFile The PDF file to validate.
	 * @param norma   The veraPDF flavour id, e.g. "3b".
	 * @return true if the file is compliant.
	 * @throws Exception If the file cannot be parsed or validated.
	 */
	public static boolean validatePDF(File pdfFile, String norma) throws Exception {
		VeraGreenfieldFoundryProvider.initialise();
		PDFAFlavour flavour = PDFAFlavour.fromString(norma);
		Debug.println("Validating " + pdfFile.getAbsolutePath() + " as " + flavour);
		ValidationResult result;
		try (PDFAParser parser = Foundries.defaultInstance().createParser(pdfFile, flavour);
				PDFAValidator validator = Foundries.defaultInstance().createValidator(flavour, false)) {
			result = validator.validate(parser);
		}
		if (result.isCompliant()) {
			Debug.println("Completed validation: compliant with " + flavour);
			return true;
		}

		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, String> messages = new LinkedHashMap<>();
		for (TestAssertion assertion : result.getTestAssertions()) {
			if (assertion.getStatus() == TestAssertion.Status.FAILED) {
				String rule = assertion.getRuleId().getClause() + "-" + assertion.getRuleId().getTestNumber();
				counts.merge(rule, 1, Integer::sum);
				messages.putIfAbsent(rule, assertion.getMessage());
			}
		}
		Debug.error("Validation failed: " + pdfFile.getName() + " is not compliant with " + flavour);
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			Debug.error("Failed rule " + entry.getKey() + " (" + entry.getValue() + "x): " + messages.get(entry.getKey()));
		}
		return false;
	}
}
