/*
 * Passes each of its two static methods straight to the same-named method of the PDFBox examples'
 * SigUtils, so callers depend on one project class only.
 */
package bt.signerpdfbox;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The signature utilities the signer uses, from pdfbox-examples.
 */
public class SigUtils {

	public static void checkCertificateUsage(X509Certificate x509Certificate) throws CertificateParsingException {
		org.apache.pdfbox.examples.signature.SigUtils.checkCertificateUsage(x509Certificate);
	}

	public static int getMDPPermission(PDDocument doc) {
		return org.apache.pdfbox.examples.signature.SigUtils.getMDPPermission(doc);
	}
}
