package bt.signer;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Finds the signing certificate by its SHA-1 thumbprint: on macOS on the PKCS#11 token,
 * elsewhere in the Windows certificate store.
 */
public class BTCertificateManager {

	/**
	 * @param thumbprint SHA-1 thumbprint of the certificate, hex in any case
	 * @return the certificate with its private key and chain, or null if none matches
	 */
	public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			// Main removes the PKCS#11 provider after each document, so every document needs a fresh session
			return MacTokenManager.getCertificateWithFreshSession(thumbprint);
		}

		KeyStore keyStore = KeyStore.getInstance("Windows-MY");
		keyStore.load(null, null);

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if (!(cert instanceof X509Certificate) || !thumbprint.equalsIgnoreCase(MacTokenManager.getSha1Hash(cert.getEncoded()))) {
				continue;
			}
			Debug.println("Processing certificate with matching thumbprint, alias: " + alias);
			PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
			Certificate[] chain = keyStore.getCertificateChain(alias);
			X509Certificate[] certChain = (chain != null)
					? Arrays.copyOf(chain, chain.length, X509Certificate[].class)
					: new X509Certificate[]{(X509Certificate) cert};
			BTSignatureCertificate result = new BTSignatureCertificate((X509Certificate) cert, key, certChain);
			result.setKeyAlias(alias);
			return result;
		}
		Debug.error("No certificate found for thumbprint " + thumbprint);
		return null;
	}
}
