/*
 * Looks up a PKCS#11 provider that must already be registered under the given name, logs in to its
 * key store with the PIN, fetches the private key by alias, and wraps it in a Bouncy Castle
 * content signer that signs through that same provider.
 */
package bt.signer.crypto;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import bt.signer.Debug;

/**
 * Builds a content signer bound to a registered PKCS#11 provider (macOS token signing).
 */
public class Pkcs11SignerBuilder {

	public static ContentSigner build(String algorithm, String providerName, String keyAlias, char[] pin) throws Exception {
		Provider provider = Security.getProvider(providerName);
		if (provider == null) {
			throw new IllegalStateException("PKCS#11 provider not registered: " + providerName);
		}

		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		// The key store is loaded with a null stream, so the PIN alone performs the token login.
		keyStore.load(null, pin);

		// A null key password is passed because access to the key rests on the login done by load
		// above.
		PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, null);
		if (key == null) {
			throw new IllegalStateException("No private key on the token for alias " + keyAlias);
		}
		Debug.println("Creating PKCS#11 content signer with provider " + providerName);
		return new JcaContentSignerBuilder(algorithm).setProvider(provider).build(key);
	}
}
