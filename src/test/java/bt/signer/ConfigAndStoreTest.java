/*
 * Checks two behaviours of the signer: an encrypted config decrypts only at the path it was
 * encrypted for, and a certificate is found by its SHA-1 thumbprint whatever the hex case. The
 * second test registers WindowsMyProvider over the PKCS#12 file that CaTsaStandIn writes.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CaTsaStandIn;
import standin.CallerStandIn;
import standin.WindowsMyProvider;

class ConfigAndStoreTest {

	@Test
	void configDecryptsOnlyAtThePathItWasEncryptedFor(@TempDir Path dir) throws Exception {
		String json = "{\"task\":\"qrdetect\",\"documents\":[]}";
		Path config = dir.resolve("config.bin");
		// Encrypts for this exact path, so the round trip on the next line must give back the same
		// JSON.
		CallerStandIn.encryptConfig(json, config.toString());
		assertEquals(json, Main.decryptConfigFile(config.toString()));

		Path moved = Files.copy(config, dir.resolve("moved.bin"));
		String decrypted;
		try {
			// Decrypting the copy may throw GeneralSecurityException, turned into null, or may
			// return other text; either outcome passes assertNotEquals.
			decrypted = Main.decryptConfigFile(moved.toString());
		} catch (GeneralSecurityException e) {
			decrypted = null;
		}
		assertNotEquals(json, decrypted);
	}

	@Test
	void certificateIsFoundByThumbprintInAnyCase(@TempDir Path dir) throws Exception {
		CaTsaStandIn ca = CaTsaStandIn.start(0, dir.resolve("signer.p12").toFile(), "u", "p");
		try {
			System.setProperty(WindowsMyProvider.FILE_PROPERTY, dir.resolve("signer.p12").toString());
			WindowsMyProvider.register();
			// The thumbprint is upper-cased on purpose, and the hash of the found certificate must
			// equal it in upper case.
			BTSignatureCertificate cert = BTCertificateManager.getCertificateByThumbprint(ca.thumbprint.toUpperCase());
			assertNotNull(cert);
			assertEquals(ca.thumbprint.toUpperCase(), MacTokenManager.getSha1Hash(cert.getCertificate().getEncoded()));
			assertNotNull(cert.getPrivateKey());
			assertEquals(2, cert.getCertificateChain().length);
			// A well-formed thumbprint that matches no certificate gives null rather than an
			// exception.
			assertNull(BTCertificateManager.getCertificateByThumbprint("00112233445566778899aabbccddeeff00112233"));
		} finally {
			ca.stop();
		}
	}
}
