package bt.signer;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Converts a PDF into PDF/A-3b: XMP metadata in agreement with the document
 * information, an ICC output intent, string length limits and a document ID.
 */
public class BTPDFToPDFA3bConverter {

	private static final String PRODUCER = "BTSigner (Apache PDFBox)";

	/**
	 * Converts the input PDF to PDF/A-3b and saves it to the output file.
	 *
	 * @param tempDir    The temporary directory of the run (not needed here).
	 * @param inputFile  The PDF to convert.
	 * @param outputFile The file the PDF/A-3b document is written to.
	 * @throws Exception If the document cannot be read, converted or saved.
	 */
	public void convertToPDFA3b(Path tempDir, File inputFile, File outputFile) throws Exception {
		Debug.println("Starting PDF/A-3b conversion of " + inputFile.getAbsolutePath());
		try (PDDocument doc = BTPdfLoader.loadPDF(inputFile)) {
			if (doc.isEncrypted()) {
				Debug.println("Removing encryption, PDF/A forbids it");
				doc.setAllSecurityToBeRemoved(true);
			}
			BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);
			BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
			BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);

			boolean cmyk = "CMYK".equals(BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));
			setOutputIntent(doc, cmyk);
			setMetadata(doc);
			ensureDocumentId(doc);
			doc.save(outputFile);
		}
		Debug.println("Completed PDF/A-3b conversion into " + outputFile.getAbsolutePath());
	}

	/** Replaces all output intents with a single sRGB or ISO Coated v2 (CMYK) intent. */
	private static void setOutputIntent(PDDocument doc, boolean cmyk) throws Exception {
		PDOutputIntent intent;
		if (cmyk) {
			try (InputStream profile = BTPDFA3bIntentHandler.class.getResourceAsStream(BTPDFA3bIntentHandler.CMYK_PROFILE_RESOURCE)) {
				intent = new PDOutputIntent(doc, profile);
			}
			intent.setOutputConditionIdentifier("FOGRA39");
			intent.setInfo("ISO Coated v2 300% (basICColor)");
		} else {
			byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
			intent = new PDOutputIntent(doc, new ByteArrayInputStream(profile));
			intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
			intent.setInfo("sRGB IEC61966-2.1");
		}
		intent.setRegistryName("http://www.color.org");
		doc.getDocumentCatalog().setOutputIntents(Collections.singletonList(intent));
		Debug.println("Output intent set: " + intent.getInfo());
	}

	/**
	 * Writes the XMP metadata from the document information, which first gets its
	 * dates (without milliseconds, so both representations match), producer and creator.
	 */
	private static void setMetadata(PDDocument doc) throws Exception {
		PDDocumentInformation info = doc.getDocumentInformation();
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		Calendar created = info.getCreationDate() != null ? info.getCreationDate() : now;
		created.set(Calendar.MILLISECOND, 0);
		info.setCreationDate(created);
		info.setModificationDate(now);
		if (info.getProducer() == null) {
			info.setProducer(PRODUCER);
		}
		if (info.getCreator() == null) {
			info.setCreator(PRODUCER);
		}

		XMPMetadata xmp = XMPMetadata.createXMPMetadata();
		PDFAIdentificationSchema pdfaId = xmp.createAndAddPDFAIdentificationSchema();
		pdfaId.setPart(3);
		pdfaId.setConformance("B");

		DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
		if (info.getTitle() != null) {
			dc.setTitle(info.getTitle());
		}
		if (info.getAuthor() != null) {
			dc.addCreator(info.getAuthor());
		}
		if (info.getSubject() != null) {
			dc.setDescription(info.getSubject());
		}

		XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
		basic.setCreateDate(created);
		basic.setModifyDate(now);
		basic.setCreatorTool(info.getCreator());

		AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
		pdf.setProducer(info.getProducer());
		if (info.getKeywords() != null) {
			pdf.setKeywords(info.getKeywords());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmpSerializer().serialize(xmp, out, true);
		PDMetadata metadata = new PDMetadata(doc);
		metadata.importXMPMetadata(out.toByteArray());
		doc.getDocumentCatalog().setMetadata(metadata);
	}

	/** Adds a trailer /ID of two identical random 16-byte strings if the document has none. */
	private static void ensureDocumentId(PDDocument doc) {
		if (doc.getDocument().getDocumentID() != null) {
			return;
		}
		byte[] id = new byte[16];
		new SecureRandom().nextBytes(id);
		COSArray ids = new COSArray();
		ids.add(new COSString(id));
		ids.add(new COSString(id));
		doc.getDocument().setDocumentID(ids);
		Debug.println("Document ID added");
	}
}
