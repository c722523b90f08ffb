package bt.signer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A signing certificate with its private key and chain, and for PKCS#11 tokens
 * the provider and key alias it was loaded from.
 */
public class BTSignatureCertificate {

	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private final X509Certificate[] certificateChain;
	private String providerName;
	private String keyAlias;

	public BTSignatureCertificate(X509Certificate certificate, PrivateKey privateKey, X509Certificate[] certificateChain) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}
}
