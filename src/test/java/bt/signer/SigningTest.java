/*
 * Integration tests of signing, all backed by one CaTsaStandIn started for the class. That object
 * supplies the signer's PKCS#12 file, read through WindowsMyProvider, together with the
 * thumbprint, TSA URL, TSA credentials and CA certificate. The tests cover the "sign" task of
 * Main, direct signPDF calls, error paths, the driver directory search and a token path that asks
 * for a PIN. Each signed file is checked with verify, which verifies its CMS signature against the
 * embedded certificate and matches that certificate to the CA's thumbprint. The temp dir is
 * shared, so each test writes into its own subfolders.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.CaTsaStandIn;
import standin.WindowsMyProvider;

class SigningTest {

	@TempDir
	static Path dir;
	static CaTsaStandIn ca;

	@BeforeAll
	static void startStandIns() throws Exception {
		File p12 = dir.resolve("signer.p12").toFile();
		// The TSA user "tsauser" and password "tsapass" given here are the credentials config()
		// sends; passing another password is how signJobErrorPaths forces a TSA failure.
		ca = CaTsaStandIn.start(0, p12, "tsauser", "tsapass");
		System.setProperty(WindowsMyProvider.FILE_PROPERTY, p12.getPath());
		// Registered once for the class; every later lookup by ca.thumbprint goes through this
		// provider and keystore.
		WindowsMyProvider.register();
	}

	@AfterAll
	static void stopStandIns() {
		ca.stop();
	}

	@Test
	void signJobGivesPdfA3bWithVerifyingSignatureTimestampAndLtData() throws Exception {
		Path out = Files.createDirectories(dir.resolve("out"));
		File withImage = pdf("in", "with-image.pdf", true);
		File plain = pdf("in", "plain.pdf", false);
		// Matches the image that pdf() draws at (100, 500), 100 x 100 points. With an empty
		// imageId, removeImageById drops any image lying within this area.
		JSONObject rect = new JSONObject().put("x", 100).put("y", 500).put("width", 100).put("height", 100);

		// One job with two documents, one carrying the image area and one plain; both outputs land
		// in out under their input file names.
		new Main().runFromConfig(config("tsapass",
				doc(withImage, out).put("page", 1).put("imageId", "").put("rect", rect),
				doc(plain, out)), true, true);

		for (String name : new String[]{"with-image.pdf", "plain.pdf"}) {
			File signed = out.resolve(name).toFile();
			assertTrue(signed.exists(), name);
			try (PDDocument doc = PDDocument.load(signed)) {
				// Reads the XMP metadata packet to check for PDF/A part 3, conformance B.
				PDFAIdentificationSchema pdfaId = new DomXmpParser()
						.parse(doc.getDocumentCatalog().getMetadata().exportXMPMetadata()).getPDFIdentificationSchema();
				assertEquals(Integer.valueOf(3), pdfaId.getPart());
				assertEquals("B", pdfaId.getConformance());

				List<PDSignature> signatures = doc.getSignatureDictionaries();
				assertEquals(1, signatures.size());
				SignerInformation signer = verify(signed, signatures.get(0));
				// The timestamp token is an unsigned attribute of the signer info, so its presence
				// shows the TSA was called for this signature.
				assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));

				// DSS is the catalog's long-term validation dictionary; its CRL list must include
				// one issued by the CA.
				COSDictionary dss = doc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.getPDFName("DSS"));
				assertTrue(holdsCaCrl(dss.getCOSArray(COSName.getPDFName("CRLs"))), name);
			}
		}
	}

	@Test
	void signPdfSignsWithTheStoreCertificate() throws Exception {
		BTSignatureCertificate cert = BTCertificateManager.getCertificateByThumbprint(ca.thumbprint);
		File input = pdf("sign", "input.pdf", false);
		File signed = dir.resolve("sign/signed.pdf").toFile();
		// Both checks must be false on the fresh input, so the true results after signing come
		// from signPDF.
		assertFalse(BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(input));
		assertFalse(BTCreateVisibleSignatureWindowsStore.isSignedWithCertificateA(input, cert.getCertificate()));

		// Places a visible signature of 200 x 60 points at (50, 50) in a field named
		// SignatureField1.
		new BTCreateVisibleSignatureWindowsStore(cert).signPDF(input, signed, 0, new Rectangle2D.Double(50, 50, 200, 60),
				"SignatureField1", true, "Reason", "Location", "Contact");

		try (PDDocument doc = PDDocument.load(signed)) {
			verify(signed, doc.getSignatureDictionaries().get(0));
		}
		assertTrue(BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(signed));
		assertTrue(BTCreateVisibleSignatureWindowsStore.isSignedWithCertificateA(signed, cert.getCertificate()));
	}

	@Test
	void signJobErrorPaths() throws Exception {
		Path out = Files.createDirectories(dir.resolve("errors-out"));
		File signed = dir.resolve("errors/signed.pdf").toFile();
		File input = pdf("errors", "input.pdf", false);
		// Produces an already signed file, to be fed back as input below.
		new BTCreateVisibleSignatureWindowsStore(BTCertificateManager.getCertificateByThumbprint(ca.thumbprint))
				.signPDF(input, signed, 0, new Rectangle2D.Double(50, 50, 200, 60), "SignatureField1", true, "R", "L", "C");

		// an already signed input is skipped
		new Main().runFromConfig(config("tsapass", doc(signed, out)), true, true);
		// The run completes without throwing but writes no output for the signed input.
		assertFalse(out.resolve("signed.pdf").toFile().exists());

		// input and output in one folder stops the whole run
		new Main().runFromConfig(config("tsapass", doc(input, input.getParentFile().toPath()), doc(input, out)), true, true);
		assertFalse(out.resolve("input.pdf").toFile().exists());

		// wrong TSA credentials end in an error
		assertThrows(Exception.class, () -> new Main().runFromConfig(config("wrong", doc(input, out)), true, true));
		assertFalse(out.resolve("input.pdf").toFile().exists());
	}

	@Test
	void tokenDriversUnderOneNameAreAllKept() throws Exception {
		Path vendor = Files.createDirectories(dir.resolve("drivers/ProIDPlus"));
		// Two driver files sit in one vendor folder, each 2048 zero bytes; only their names and
		// presence matter to the search.
		Files.write(vendor.resolve("libproidcm11.so"), new byte[2048]);
		Files.write(vendor.resolve("libproidqcm11.so"), new byte[2048]);
		// The private method is reached by reflection; invoking it with a null target requires it
		// to be static, and it fills the map passed in.
		Method search = MacTokenManager.class.getDeclaredMethod("searchDirectoryFast", Path.class, Map.class);
		search.setAccessible(true);
		Map<String, String> drivers = new ConcurrentHashMap<>();
		search.invoke(null, dir.resolve("drivers"), drivers);
		// Counting distinct values shows that both paths stayed in the map, so neither replaced
		// the other under a shared key.
		assertEquals(2, new HashSet<>(drivers.values()).size());
	}

	@Test
	void signJobOnTheMacTokenAsksForThePinOnce() throws Throwable {
		// the token stand-in where surefire's SOFTHSM2_CONF points, from the signer's PKCS#12
		Path token = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
		// The script builds the token in the SOFTHSM2_CONF folder from the signer's PKCS#12 with
		// PIN 1234, and it must exit with status 0.
		assertEquals(0, new ProcessBuilder("sh", "stubs/softhsm-token.sh", token.toString(),
				System.getProperty(WindowsMyProvider.FILE_PROPERTY), "1234").inheritIO().start().waitFor());
		Path out = Files.createDirectories(dir.resolve("mac-out"));
		File first = pdf("mac", "first.pdf", false);
		File second = pdf("mac", "second.pdf", false);
		String osName = System.getProperty("os.name");
		// Main now sees an os.name containing "macOS"; the finally block restores the real value
		// so later tests are unaffected.
		System.setProperty("os.name", "Linux-macOS");
		try {
			// a wrong PIN ends the run with an exception and no output
			assertEquals(1, answeringPinDialogs("0000", () -> assertThrows(Exception.class,
					() -> new Main().runFromConfig(config("tsapass", doc(first, out)), true, true))));
			assertFalse(out.resolve("first.pdf").toFile().exists());

			// the PIN cache spares the second document the dialog
			assertEquals(1, answeringPinDialogs("1234",
					() -> new Main().runFromConfig(config("tsapass", doc(first, out), doc(second, out)), true, true)));
		} finally {
			System.setProperty("os.name", osName);
		}
		// Both outputs written under the correct PIN must verify against the CA's certificate.
		for (String name : new String[]{"first.pdf", "second.pdf"}) {
			File signed = out.resolve(name).toFile();
			try (PDDocument doc = PDDocument.load(signed)) {
				verify(signed, doc.getSignatureDictionaries().get(0));
			}
		}
	}

	// Runs the job and answers every PIN dialog it shows, on the event thread; returns how many there were.
	private static int answeringPinDialogs(String pin, Executable job) throws Throwable {
		// Read only after the answerer thread has been joined, so the count is final.
		AtomicInteger dialogs = new AtomicInteger();
		// Touched only on the event thread inside invokeAndWait, so a plain HashSet is enough.
		Set<Window> seen = new HashSet<>();
		// Polls every 100 ms until it is interrupted; interrupting sleep or invokeAndWait throws,
		// which ends the loop.
		Thread answerer = new Thread(() -> {
			try {
				while (true) {
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							// answered on the poll after the one that first saw it: JOptionPane resets its value once shown
							JPasswordField field = window instanceof JDialog && window.isShowing() && !seen.add(window)
									? (JPasswordField) find(window, c -> c instanceof JPasswordField) : null;
							// Only a dialog whose password field is still empty is counted and
							// answered, so a dialog filled on one poll is not counted again on the
							// next.
							if (field != null && field.getPassword().length == 0) {
								dialogs.incrementAndGet();
								// The OK button is found by the label UIManager gives it, so the
								// lookup matches the current locale.
								field.setText(pin);
								((JButton) find(window, c -> c instanceof JButton
										&& ((JButton) c).getText().equals(UIManager.getString("OptionPane.okButtonText")))).doClick();
							}
						}
					});
					Thread.sleep(100);
				}
			} catch (Exception interrupted) {
				// the job has ended
			}
		});
		answerer.start();
		try {
			// The job runs on this thread while the answerer polls beside it.
			job.execute();
		} finally {
			// Interrupts and then joins, so no poll runs on into the next test and the count is
			// settled.
			answerer.interrupt();
			answerer.join();
		}
		return dialogs.get();
	}

	private static Component find(Container container, Predicate<Component> match) {
		for (Component child : container.getComponents()) {
			// Depth-first search that returns the first match in component order; a matching
			// container is returned without searching inside it.
			Component found = match.test(child) ? child : child instanceof Container ? find((Container) child, match) : null;
			if (found != null) {
				return found;
			}
		}
		// Returns null when no component in the tree matches.
		return null;
	}

	private static JSONObject config(String tsaPassword, JSONObject... documents) throws Exception {
		// Thumbprint, TSA URL and TSA user always come from the CA; only the TSA password varies,
		// so a test can force a TSA failure.
		return new JSONObject().put("task", "sign").put("tempdir", Files.createDirectories(dir.resolve("tmp")).toString())
				.put("thumbprint", ca.thumbprint).put("tsa", ca.tsaUrl).put("tsaUser", "tsauser").put("tsaPass", tsaPassword)
				.put("reason", "Test").put("location", "Praha").put("contact", "Tester").put("image", "")
				.put("toIncludeSignature", true).put("documents", new JSONArray(documents));
	}

	private static JSONObject doc(File input, Path output) {
		// The output is a folder; the tests look the signed file up there under the input's file
		// name.
		return new JSONObject().put("input", input.getPath()).put("output", output.toString());
	}

	// One page with text in an embedded font and, if asked, an RGB image at (100, 500), 100 x 100 points.
	private static File pdf(String folder, String name, boolean withImage) throws Exception {
		// Creates the folder on demand, so each test keeps its files in a folder of its own.
		File file = Files.createDirectories(dir.resolve(folder)).resolve(name).toFile();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(PDType0Font.load(doc, SigningTest.class.getResourceAsStream("/fonts/Arimo-Regular.ttf")), 12);
				cs.setNonStrokingColor(0f, 0f, 0f);
				cs.newLineAtOffset(72, 700);
				cs.showText("Document to sign");
				cs.endText();
				if (withImage) {
					// The 20 x 20 image starts with all pixels zero, which is black, and is drawn
					// scaled to 100 x 100 points.
					cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB)), 100, 500, 100, 100);
				}
			}
			doc.save(file);
		}
		return file;
	}

	private static SignerInformation verify(File file, PDSignature signature) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// getSignedContent gives the byte ranges the signature covers and getContents gives the
		// CMS blob; the detached signature is then checked over those ranges.
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
		// Only the first signer is checked, and its certificate is the one matching the signer ID.
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		// Compared ignoring case, because getSha1Hash returns upper-case hex while ca.thumbprint
		// may be in either case.
		assertTrue(ca.thumbprint.equalsIgnoreCase(MacTokenManager.getSha1Hash(cert.getEncoded())));
		return signer;
	}

	private static boolean holdsCaCrl(COSArray crls) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < crls.size(); i++) {
			// Each DSS entry is a stream decoded as an X.509 CRL; the first CRL whose issuer
			// equals the CA's subject makes the method return true.
			X509CRL crl = (X509CRL) factory.generateCRL(((COSStream) crls.getObject(i)).createInputStream());
			if (crl.getIssuerX500Principal().equals(ca.caCertificate.getSubjectX500Principal())) {
				return true;
			}
		}
		return false;
	}
}
