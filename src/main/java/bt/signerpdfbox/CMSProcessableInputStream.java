/*
 * Wraps a stream as CMS content of the plain data type, so a CMS generator can read the bytes to
 * sign straight from that stream.
 */
package bt.signerpdfbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSTypedData;

/**
 * The content to be signed, read once from a stream (the PDF's signed byte range).
 */
public class CMSProcessableInputStream implements CMSTypedData {

	private final InputStream in;
	private final ASN1ObjectIdentifier contentType;

	public CMSProcessableInputStream(InputStream is) {
		this.in = is;
		this.contentType = CMSObjectIdentifiers.data;
	}

	@Override
	public Object getContent() {
		return in;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// Write drains the stream and then closes it, so this content can be written only once.
		IOUtils.copy(in, out);
		in.close();
	}

	@Override
	public ASN1ObjectIdentifier getContentType() {
		return contentType;
	}
}
