// Stand-in for the real certification authority and the timestamp authority (TSA), for tests and
// local runs only: serves on the loopback interface (127.0.0.1) only; everything it makes is throwaway.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Builds a throwaway RSA CA, a signer certificate stored with its chain in a PKCS#12 file, and a
 * TSA certificate. It then serves timestamp replies and a CRL over HTTP on loopback until stop is
 * called.
 */
public class CaTsaStandIn {
	private static final long DAY = 86_400_000L;
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	public final String tsaUrl;
	public final String thumbprint;
	public final X509Certificate caCertificate;
	private final HttpServer server;
	private final KeyPair caKeys;
	private final TimeStampResponseGenerator tsa;
	private final String authorization;

	private CaTsaStandIn(int port, File p12, String user, String password) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		tsaUrl = base + "/tsa";
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

		caKeys = keyPair();
		X500Name caName = new X500Name("CN=Stand-in Test CA, O=Stand-in, C=CZ");
		caCertificate = certificate(caName, caKeys.getPrivate(), caName, caKeys.getPublic(), null, ext -> {
			ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		});
		CRLDistPoint crlDp = new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ca.crl"))), null, null) });

		KeyPair signerKeys = keyPair();
		X509Certificate signer = certificate(new X500Name("CN=Stand-in Signer, O=Stand-in, C=CZ"), caKeys.getPrivate(), caName, signerKeys.getPublic(), crlDp,
				ext -> ext.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("signer", signerKeys.getPrivate(), WindowsMyProvider.PASSWORD.toCharArray(), new Certificate[] { signer, caCertificate });
		try (OutputStream out = new FileOutputStream(p12)) {
			keyStore.store(out, WindowsMyProvider.PASSWORD.toCharArray());
		}
		thumbprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(signer.getEncoded()));

		KeyPair tsaKeys = keyPair();
		X509Certificate tsaCert = certificate(new X500Name("CN=Stand-in TSA, O=Stand-in, C=CZ"), caKeys.getPrivate(), caName, tsaKeys.getPublic(), crlDp,
				ext -> ext.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokens.addCertificates(new JcaCertStore(List.of(tsaCert, caCertificate)));
		tsa = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		server.createContext("/tsa", this::timeStamp);
		server.createContext("/ca.crl", this::crl);
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1:port (0: any free port) and writes the signer's PKCS#12 to p12. */
	public static CaTsaStandIn start(int port, File p12, String user, String password) throws Exception {
		return new CaTsaStandIn(port, p12, user, password);
	}

	/** Stops serving. */
	public void stop() {
		server.stop(0);
	}

	private void timeStamp(HttpExchange exchange) throws IOException {
		try (exchange) {
			// Only a POST with exactly the Basic header built from the credentials passed to start
			// is served; anything else gets 401 with no body.
			if (!"POST".equals(exchange.getRequestMethod()) || !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
			// Token serials and certificate serials come from one counter, seeded from the clock
			// when the class loads.
			send(exchange, "application/timestamp-reply", tsa.generate(request, BigInteger.valueOf(SERIAL.incrementAndGet()), new Date()).getEncoded());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void crl(HttpExchange exchange) throws IOException {
		try (exchange) {
			Date now = new Date();
			// The CRL is signed afresh on each request and never lists a revoked serial, so every
			// certificate this class issues checks as unrevoked.
			X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()), now);
			builder.setNextUpdate(new Date(now.getTime() + DAY));
			send(exchange, "application/pkix-crl", builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private interface ExtensionAdder { void add(X509v3CertificateBuilder builder) throws Exception; }

	private static X509Certificate certificate(X500Name subject, PrivateKey issuerKey, X500Name issuer, PublicKey key,
			CRLDistPoint crlDp, ExtensionAdder extensions) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
				new Date(now - DAY), new Date(now + 365 * DAY), subject, key);
		extensions.add(builder);
		if (crlDp != null) {
			builder.addExtension(Extension.cRLDistributionPoints, false, crlDp);
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** Arguments: PORT P12FILE [USER PASS] (defaults tsauser / tsapass); runs until killed. */
	public static void main(String[] args) throws Exception {
		CaTsaStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 3 ? args[2] : "tsauser", args.length > 3 ? args[3] : "tsapass");
		System.out.println("Signer thumbprint (SHA-1): " + standIn.thumbprint);
		System.out.println("TSA URL: " + standIn.tsaUrl);
	}
}
