package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HTTPS trust the JDK's default trust anchors plus the bundled I.CA TLS root
 * (needed for I.CA's TSA, whose TLS root is not in the JDK's cacerts).
 */
public class CustomTrustManager {

	private static final String BUNDLED_CERTS = "/certs/ica-tls-root.pem";
	private static final Pattern PEM_BLOCK = Pattern.compile("^-----BEGIN CERTIFICATE-----$.+?^-----END CERTIFICATE-----$", Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * Installs as default for HTTPS a trust manager that accepts what the JDK's default trust
	 * anchors or the bundled certificates accept.
	 *
	 * @throws Exception if the trust managers or the SSL context cannot be set up
	 */
	public static void configureCustomTrustStore() throws Exception {
		List<Certificate> certificates = readBundledCertificates();
		if (certificates.isEmpty()) {
			Debug.warn("No certificate in " + BUNDLED_CERTS + ", using the JDK default trust anchors only");
			return;
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		for (int i = 0; i < certificates.size(); i++) {
			keyStore.setCertificateEntry("bundled-" + i, certificates.get(i));
		}
		Debug.println("Trusting " + certificates.size() + " bundled certificate(s) in addition to the JDK defaults");

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new EitherTrustManager(trustManager(null), trustManager(keyStore)) }, null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	/**
	 * Returns the X509 trust manager for the key store (null: the JDK's default trust anchors).
	 */
	private static X509TrustManager trustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Reads the certificates of the PEM blocks in the bundled resource, ignoring any text around them.
	 */
	private static List<Certificate> readBundledCertificates() throws IOException, CertificateException {
		String pem;
		try (InputStream in = CustomTrustManager.class.getResourceAsStream(BUNDLED_CERTS)) {
			pem = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
		StringBuilder blocks = new StringBuilder();
		Matcher matcher = PEM_BLOCK.matcher(pem);
		while (matcher.find()) {
			blocks.append(matcher.group()).append('\n');
		}
		return new ArrayList<>(CertificateFactory.getInstance("X.509")
				.generateCertificates(new ByteArrayInputStream(blocks.toString().getBytes(StandardCharsets.US_ASCII))));
	}

	/**
	 * Trusts a certificate chain when the first trust manager or, failing that, the second one does.
	 */
	private static class EitherTrustManager implements X509TrustManager {
		private final X509TrustManager first;
		private final X509TrustManager second;

		EitherTrustManager(X509TrustManager first, X509TrustManager second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				first.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				second.checkClientTrusted(chain, authType);
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				first.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				second.checkServerTrusted(chain, authType);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(first.getAcceptedIssuers()));
			issuers.addAll(Arrays.asList(second.getAcceptedIssuers()));
			return issuers.toArray(new X509Certificate[0]);
		}
	}
}
