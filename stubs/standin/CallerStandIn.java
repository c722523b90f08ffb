// Stand-in for the calling desktop application: encrypts a plain JSON config for the path the
// signer will read it from (AES-128-CBC, IV in the first 16 bytes, key derived from that path
// as Main.deriveKeyFromFileName does), registers the Windows-MY stand-in, and starts
// bt.signer.Main on the path as the application starts "java -jar btsigner.jar <config>".
// Usage: CallerStandIn PLAIN_CONFIG.json ENCRYPTED_CONFIG_PATH
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import bt.signer.Main;

public class CallerStandIn {

	public static void main(String[] args) throws Exception {
		String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		encryptConfig(json, args[1]);
		WindowsMyProvider.register();
		Main.main(new String[]{args[1]});
	}

	/** Writes the config encrypted for the path it will be read from. */
	public static void encryptConfig(String json, String path) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyFor(path), "AES"), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, 16 + data.length);
		System.arraycopy(data, 0, out, 16, data.length);
		Files.write(Paths.get(path), out);
	}

	// SHA-256 of the path followed by the common salt, hashed 378 more times; the first 16 bytes.
	private static byte[] keyFor(String path) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(path.getBytes(StandardCharsets.UTF_8));
		byte[] key = sha256.digest("SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 378; i++) {
			key = sha256.digest(key);
		}
		return Arrays.copyOf(key, 16);
	}
}
