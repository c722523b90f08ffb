package bt.signer;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Colour space decisions for PDF/A-3b: which output intent a document needs and
 * how images are made valid under it.
 */
public class BTPDFA3bIntentHandler {

	/** CMYK ICC profile shipped with PDFBox. */
	static final String CMYK_PROFILE_RESOURCE = "/org/apache/pdfbox/resources/icc/ISOcoated_v2_300_bas.icc";

	/**
	 * Determines the primary colour space of the document. An existing output intent
	 * decides; otherwise DeviceCMYK/DeviceRGB colour operators, colour spaces and image
	 * colour spaces of the pages are counted.
	 *
	 * @param doc The document.
	 * @return "CMYK" if the document is mainly CMYK, otherwise "RGB" (also for ties and when nothing is found).
	 * @throws IOException If a page content stream cannot be read.
	 */
	public static String determinePrimaryColorSpaceAsRGB(PDDocument doc) throws IOException {
		for (PDOutputIntent intent : doc.getDocumentCatalog().getOutputIntents()) {
			COSStream profile = intent.getDestOutputIntent();
			int components = profile == null ? 0 : profile.getInt(COSName.N);
			if (components == 4 || components == 3) {
				Debug.println("Output intent with " + components + " components decides the colour space");
				return components == 4 ? "CMYK" : "RGB";
			}
		}

		int[] votes = new int[2]; // [RGB, CMYK]
		for (PDPage page : doc.getPages()) {
			countContentColours(page, votes);
			PDResources resources = page.getResources();
			if (resources == null) {
				continue;
			}
			for (COSName name : resources.getColorSpaceNames()) {
				vote(resources.getColorSpace(name), votes);
			}
			for (COSName name : resources.getXObjectNames()) {
				PDXObject xObject = resources.getXObject(name);
				if (xObject instanceof PDImageXObject) {
					vote(((PDImageXObject) xObject).getColorSpace(), votes);
				}
			}
		}
		String result = votes[1] > votes[0] ? "CMYK" : "RGB";
		Debug.println("Colour usage RGB=" + votes[0] + ", CMYK=" + votes[1] + " -> " + result);
		return result;
	}

	/**
	 * Gives the signature image an ICC based colour space so that it is valid under
	 * an RGB as well as a CMYK output intent: DeviceRGB becomes sRGB, DeviceCMYK
	 * becomes ISO Coated v2; other colour spaces are kept.
	 *
	 * @param doc            The document the image belongs to.
	 * @param image          The image.
	 * @param isDocumentCMYK Whether the document has a CMYK output intent.
	 * @throws IOException If the colour space cannot be read or created.
	 */
	public static void embedICCProfileForImage(PDDocument doc, PDImageXObject image, boolean isDocumentCMYK) throws IOException {
		PDColorSpace colorSpace = image.getColorSpace();
		byte[] profile;
		if (colorSpace instanceof PDDeviceRGB) {
			profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
		} else if (colorSpace instanceof PDDeviceCMYK) {
			try (InputStream in = BTPDFA3bIntentHandler.class.getResourceAsStream(CMYK_PROFILE_RESOURCE)) {
				profile = in.readAllBytes();
			}
		} else {
			Debug.println("Image colour space " + colorSpace.getName() + " kept (document CMYK: " + isDocumentCMYK + ")");
			return;
		}

		PDStream stream = new PDStream(doc, new ByteArrayInputStream(profile), COSName.FLATE_DECODE);
		stream.getCOSObject().setInt(COSName.N, colorSpace.getNumberOfComponents());
		COSArray array = new COSArray();
		array.add(COSName.ICCBASED);
		array.add(stream);
		image.setColorSpace(new PDICCBased(array));
		Debug.println("ICC profile assigned to " + colorSpace.getName() + " signature image (document CMYK: " + isDocumentCMYK + ")");
		Debug.println("Color space embedded: ICCBased, N=" + colorSpace.getNumberOfComponents());
	}

	private static void countContentColours(PDPage page, int[] votes) throws IOException {
		if (!page.hasContents()) {
			return;
		}
		PDFStreamParser parser = new PDFStreamParser(page);
		try {
			for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
				if (token instanceof Operator) {
					String op = ((Operator) token).getName();
					if (op.equals("k") || op.equals("K")) {
						votes[1]++;
					} else if (op.equals("rg") || op.equals("RG")) {
						votes[0]++;
					}
				} else if (COSName.DEVICECMYK.equals(token)) {
					votes[1]++;
				} else if (COSName.DEVICERGB.equals(token)) {
					votes[0]++;
				}
			}
		} finally {
			parser.close();
		}
	}

	private static void vote(PDColorSpace colorSpace, int[] votes) {
		if (colorSpace instanceof PDDeviceCMYK || (colorSpace instanceof PDICCBased && colorSpace.getNumberOfComponents() == 4)) {
			votes[1]++;
		} else if (colorSpace instanceof PDDeviceRGB || (colorSpace instanceof PDICCBased && colorSpace.getNumberOfComponents() == 3)) {
			votes[0]++;
		}
	}
}
