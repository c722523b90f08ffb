// Stand-in for the Windows certificate store (SunMSCAPI's KeyStore "Windows-MY"), for tests and
// local runs off Windows: a JCA provider whose "Windows-MY" key store is a PKCS#12 file, named by
// the system property windowsmy.p12 (password PASSWORD). Keys come by alias with a null password,
// as from the Windows store. No project class refers to it: the caller stand-in or a test registers it.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyProvider extends Provider {

	public static final String FILE_PROPERTY = "windowsmy.p12";
	public static final String PASSWORD = "changeit";

	public WindowsMyProvider() {
		super("WindowsMyStandIn", "1.0", "Windows-MY key store over a PKCS#12 file");
		put("KeyStore.Windows-MY", Store.class.getName());
	}

	/** Registers the provider once, first in line. */
	public static void register() {
		if (Security.getProvider("WindowsMyStandIn") == null) {
			Security.insertProviderAt(new WindowsMyProvider(), 1);
		}
	}

	public static class Store extends KeyStoreSpi {
		private KeyStore p12;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			try (InputStream in = new FileInputStream(System.getProperty(FILE_PROPERTY))) {
				p12 = KeyStore.getInstance("PKCS12");
				p12.load(in, PASSWORD.toCharArray());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Cannot read the PKCS#12 file of the Windows-MY stand-in", e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return call(() -> p12.getKey(alias, PASSWORD.toCharArray()));
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> p12.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> p12.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(() -> p12.getCreationDate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(p12::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(() -> p12.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(p12::size);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> p12.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> p12.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> p12.getCertificateAlias(cert));
		}

		// The signer only reads the store.
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("read-only stand-in");
		}

		private interface StoreCall<T> {
			T get() throws Exception;
		}

		private static <T> T call(StoreCall<T> call) {
			try {
				return call.get();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
