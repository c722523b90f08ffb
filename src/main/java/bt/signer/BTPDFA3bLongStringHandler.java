package bt.signer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/**
 * Enforces the PDF/A implementation limit of 32767 bytes per string by truncating
 * longer strings in form fields, annotations and the document information dictionary.
 */
public class BTPDFA3bLongStringHandler {

	private static final int MAX_STRING_BYTES = 32767;

	/**
	 * Truncates over-long strings in the AcroForm field tree (/V, /DV, /TU, /Opt, kids ...).
	 *
	 * @param doc The document.
	 * @throws IOException If the form cannot be read.
	 */
	public static void checkAndTruncateFormFields(PDDocument doc) throws IOException {
		PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);
		if (acroForm != null) {
			log("form fields", truncateStrings(acroForm.getCOSObject(), newVisitedSet()));
		}
	}

	/**
	 * Truncates over-long strings in the annotations of all pages.
	 *
	 * @param doc The document.
	 * @throws IOException If the annotations cannot be read.
	 */
	public static void checkAndTruncateAnnotations(PDDocument doc) throws IOException {
		Set<COSBase> visited = newVisitedSet();
		int count = 0;
		for (PDPage page : doc.getPages()) {
			for (PDAnnotation annotation : page.getAnnotations()) {
				count += truncateStrings(annotation.getCOSObject(), visited);
			}
		}
		log("annotations", count);
	}

	/**
	 * Truncates over-long strings in the document information dictionary.
	 *
	 * @param doc The document.
	 * @throws IOException Declared like the other checks; not thrown here.
	 */
	public static void checkAndTruncateDocumentStrings(PDDocument doc) throws IOException {
		log("document information", truncateStrings(doc.getDocumentInformation().getCOSObject(), newVisitedSet()));
	}

	/**
	 * Walks dictionaries and arrays (not the /P and /Parent back links) and truncates
	 * every string longer than the limit; UTF-16 strings are cut at an even length.
	 *
	 * @return The number of truncated strings.
	 */
	private static int truncateStrings(COSBase base, Set<COSBase> visited) {
		if (base instanceof COSObject) {
			base = ((COSObject) base).getObject();
		}
		if (base instanceof COSString) {
			COSString string = (COSString) base;
			byte[] bytes = string.getBytes();
			if (bytes.length <= MAX_STRING_BYTES) {
				return 0;
			}
			boolean utf16 = (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF;
			string.setValue(Arrays.copyOf(bytes, utf16 ? MAX_STRING_BYTES - 1 : MAX_STRING_BYTES));
			return 1;
		}
		if (base == null || !visited.add(base)) {
			return 0;
		}
		int count = 0;
		if (base instanceof COSDictionary) {
			for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) base).entrySet()) {
				if (!COSName.P.equals(entry.getKey()) && !COSName.PARENT.equals(entry.getKey())) {
					count += truncateStrings(entry.getValue(), visited);
				}
			}
		} else if (base instanceof COSArray) {
			for (COSBase element : (COSArray) base) {
				count += truncateStrings(element, visited);
			}
		}
		return count;
	}

	private static Set<COSBase> newVisitedSet() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	private static void log(String where, int count) {
		if (count > 0) {
			Debug.println("Truncated " + count + " string(s) longer than " + MAX_STRING_BYTES + " bytes in " + where);
		}
	}
}
