package bt.signer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Adds RFC 3161 signature timestamps to CMS signatures, using a TSA that may require
 * HTTP Basic authentication.
 */
public class BTValidationTimeStampCredentials {

	private final String tsaUrl;
	private final String username;
	private final String password;

	/**
	 * @param tsaUrl   URL of the timestamp authority
	 * @param username user name for HTTP Basic authentication; null or empty for none
	 * @param password password for HTTP Basic authentication
	 */
	public BTValidationTimeStampCredentials(String tsaUrl, String username, String password) {
		this.tsaUrl = tsaUrl;
		this.username = username;
		this.password = password;
	}

	/**
	 * Timestamps the signature value of every signer and adds the token as the unsigned
	 * attribute signatureTimeStampToken, keeping the existing unsigned attributes.
	 *
	 * @param signedData the CMS signature
	 * @return the CMS signature with the timestamped signers
	 * @throws IOException if the TSA cannot be reached, refuses the request or answers wrongly
	 */
	public CMSSignedData addSignedTimeStamp(CMSSignedData signedData) throws IOException {
		List<SignerInformation> signers = new ArrayList<>();
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			AttributeTable unsigned = signer.getUnsignedAttributes();
			if (unsigned == null) {
				unsigned = new AttributeTable(new ASN1EncodableVector());
			}
			TimeStampToken token = requestTimeStamp(signer.getSignature());
			unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure());
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned));
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	/**
	 * Requests a timestamp token over the SHA-256 hash of the data and checks the answer against the request.
	 */
	private TimeStampToken requestTimeStamp(byte[] data) throws IOException {
		try {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(true);
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
			TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, hash, BigInteger.valueOf(new SecureRandom().nextLong()));
			TimeStampResponse response = new TimeStampResponse(post(request.getEncoded()));
			response.validate(request);
			TimeStampToken token = response.getTimeStampToken();
			if (token == null) {
				throw new IOException("TSA refused the request: status " + response.getStatus() + " " + response.getStatusString());
			}
			Debug.println("Timestamp received, time: " + token.getTimeStampInfo().getGenTime());
			return token;
		} catch (NoSuchAlgorithmException | TSPException e) {
			throw new IOException("Invalid timestamp response: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the timestamp request to the TSA by HTTP POST and returns the response body.
	 */
	private byte[] post(byte[] request) throws IOException {
		Debug.println("Requesting timestamp from " + tsaUrl);
		HttpURLConnection connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		if (username != null && !username.isEmpty()) {
			String credentials = username + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				String message = "TSA request failed: HTTP " + status + " " + connection.getResponseMessage();
				Debug.error(message);
				throw new IOException(message);
			}
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}
}
