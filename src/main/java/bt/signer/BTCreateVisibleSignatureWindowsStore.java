/*
 * Produces a visible signature on a PDF page and embeds a detached CMS signature in it, and also
 * inspects the signatures a PDF already holds. signPDF loads the document, reuses an unsigned
 * named signature field or builds a rectangle from the caller's coordinates, and fills the
 * signature dictionary. It then builds a separate one-page template PDF that holds the widget's
 * appearance: text lines, an optional image, and a layout chosen from the rectangle's aspect
 * ratio. During saveIncremental, PDFBox calls back sign(InputStream), which signs through PKCS#11
 * with a borrowed PIN on macOS or with the private key elsewhere, and can add a timestamp. The
 * instance fields carry key material, the image choice and the TSA settings from setup into these
 * calls.
 */
package bt.signer;

import bt.signer.crypto.Pkcs11SignerBuilder;
import bt.signerpdfbox.CMSProcessableInputStream;
import bt.signerpdfbox.SigUtils;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Registered with PDFBox as the SignatureInterface for each signPDF call. The same instance keeps
 * the key, the chain and the layout settings across calls. signatureOptions is replaced on every
 * signPDF call.
 */
public class BTCreateVisibleSignatureWindowsStore implements SignatureInterface
{
    /**
     * Created anew in each signPDF call and holds the template appearance stream. The finally
     * block in signPDF closes it whether the save succeeded or failed.
     */
    private SignatureOptions signatureOptions;

    
    /**
     * Lets BouncyCastle stream the bytes to be signed straight into a JCA Signature. Every write
     * becomes an update call, so the Signature must already have gone through initSign.
     */
    private static class SignatureOutputStream extends OutputStream {
        private final Signature signature;

        public SignatureOutputStream(Signature signature) {
            this.signature = signature;
        }

        /**
         * Only the low eight bits of b are passed on, following the OutputStream contract for a
         * single-byte write.
         */
        @Override
        public void write(int b) throws IOException {
            try {
                signature.update((byte) b);
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }

        /**
         * The bulk overload hands the whole slice to update in one call instead of going through
         * write(int) once per byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                signature.update(b, off, len);
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A ContentSigner bound to one provider's Signature. The constructor runs initSign,
     * BouncyCastle writes the signed-attribute bytes to getOutputStream, and getSignature then
     * finishes the operation. The algorithm name drives both the JCA lookup and the
     * AlgorithmIdentifier placed in the CMS, for example "SHA256withRSA".
     */
    public class PKCS11ContentSigner implements ContentSigner {
        private final Signature signature;
        private final OutputStream outputStream;
        private final AlgorithmIdentifier algId;

        /**
         * Every failure, such as an unknown algorithm or a key the provider rejects, is rethrown
         * as OperatorCreationException. That type is a checked Exception, so it fits the declared
         * throws clause.
         */
        public PKCS11ContentSigner(String algorithm, Provider provider, PrivateKey privateKey) throws Exception {
            try {
                this.signature = Signature.getInstance(algorithm, provider);
                this.signature.initSign(privateKey);

                this.outputStream = new SignatureOutputStream(this.signature);
                // The finder maps the JCA algorithm name to its ASN.1 identifier so that the
                // SignerInfo names the same algorithm the Signature actually used.
                this.algId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);

            } catch (Exception e) {
                throw new OperatorCreationException("Error initializing PKCS#11 ContentSigner", e);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public byte[] getSignature() {
            try {
                // sign() finishes the data fed through the output stream and resets the Signature
                // to its state after initSign. One call therefore yields one signature over
                // everything written since the last call.
                return signature.sign();
            } catch (Exception e) {
                throw new RuntimeException("Error generating PKCS#11 signature", e);
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algId;
        }
    }


	
    /**
     * determineLayoutType returns one of these values, and createVisualSignatureTemplate switches
     * on it to place the image and the text.
     */
    private enum LayoutType {
        HORIZONTAL, VERTICAL, OVERLAY, IMAGE_ONLY, TEXT_ONLY
    }

    
    
	
	

	/**
	 * Held for callers through isLateExternalSigning and setLateExternalSigning.
	 */
	private boolean lateExternalSigning = false;
    /**
     * When non-null, the template loads this file and the layout can include an image. When null,
     * only TEXT_ONLY can be chosen.
     */
    private File imageFile = null;

    /**
     * Used by sign only on non-macOS systems, where a default-provider JCA signer is built from
     * it.
     */
    protected PrivateKey privateKey;
    /**
     * Element 0 is treated as the signer certificate. The whole array goes into the CMS
     * certificate set.
     */
    protected Certificate[] certificateChain;
    /**
     * Supplies the PKCS#11 provider name and key alias on macOS. It stays null when the
     * key-and-chain constructor is used directly, and then macOS signing fails.
     */
    protected BTSignatureCertificate certificateMeta;
    /**
     * A non-empty tsaUrl turns on timestamping in sign. The user name and password go along to the
     * timestamp helper. These fields are protected, so a subclass or the package sets them.
     */
    protected String tsaUrl;
    protected String tsaUserName;
    protected String tsaPassword;
    
    
    
    /**
     * Returns true as soon as the document has at least one signature dictionary, whether or not
     * its contents are filled. Try-with-resources closes the loaded document on every path.
     */
    public static boolean isFileAlreadySigned(File pdfFile) throws IOException {
    	try (PDDocument document = PDDocument.load(pdfFile)) {
            // Načítaj všetky podpisy
            List<PDSignature> signatureList = document.getSignatureDictionaries();
            return !signatureList.isEmpty();
        }
    }
    
    
    
    /**
     * Checks each signature's embedded certificates against ourCert. A certificate counts as a
     * match if its public key is equal, or if both its serial number and issuer are equal. Any
     * exception in any signature is logged and ends the whole search with false.
     */
    public static boolean isSignedWithCertificateA(File pdfFile, X509Certificate ourCert) throws IOException {
        try(PDDocument document = PDDocument.load(pdfFile)) {
            
        	List<PDSignature> signatureList = document.getSignatureDictionaries();
            for (PDSignature sig : signatureList) {
                byte[] cmsBytes;
                // A fresh stream is opened for every signature because getContents reads /Contents
                // at offsets given by that signature's byte range, counted from the start of the
                // file.
                try (FileInputStream fis = new FileInputStream(pdfFile)) {
                    cmsBytes = sig.getContents(fis);
                }
                
                // A signature dictionary without readable contents has nothing to compare, so the
                // loop moves on to the next one.
                if (cmsBytes == null) {
                    continue;
                }

                // Returns every certificate in the CMS certificate set. When the signer embedded
                // its chain, this includes the intermediate and root certificates, and a match
                // against one of those also returns true.
                Collection<? extends Certificate> certs =
                    parseCertificatesFromPKCS7(cmsBytes);
                
                for (Certificate cert : certs) {
                    if (cert instanceof X509Certificate) {

                        X509Certificate signerCert = (X509Certificate) cert;

                        // Comparing public keys also matches a renewed certificate that reuses the
                        // same key pair, even when its serial number differs.
                        if (signerCert.getPublicKey().equals(ourCert.getPublicKey())) {
                            return true;
                        }
                        
                        // Issuer plus serial number identifies one certificate. This covers equal
                        // certificates whose key objects fail to compare equal because they come
                        // from different providers.
                        if (signerCert.getSerialNumber().equals(ourCert.getSerialNumber()) &&
                            signerCert.getIssuerX500Principal().equals(ourCert.getIssuerX500Principal())) {
                            return true;
                        }
                        
                    }
                }
            }
        } catch (Exception e) {
            Debug.error("Error checking signer cert: " + e.getMessage());
        }
        return false;
    }

    
    /**
     * The X.509 CertificateFactory accepts a PKCS#7 SignedData encoding in generateCertificates
     * and returns the certificates it carries. A blob that cannot be parsed throws, and the caller
     * turns that into false.
     */
    private static Collection<? extends Certificate> parseCertificatesFromPKCS7(byte[] pkcs7bytes) throws Exception {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        try (ByteArrayInputStream bais = new ByteArrayInputStream(pkcs7bytes)) {
            return certFactory.generateCertificates(bais);
        }
    }

    
    
    /**
     * Assigns the fields first and then validates the chain. A null or empty chain throws
     * IllegalArgumentException. An expired or not-yet-valid leaf throws from checkValidity, which
     * is a CertificateException. Validity and usage are checked only when element 0 is an
     * X509Certificate.
     */
    public BTCreateVisibleSignatureWindowsStore(PrivateKey privateKey, Certificate[] certificateChain)
            throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
    	Debug.println("Initializing BTCreateVisibleSignatureWindowsStore...");
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
        this.certificateMeta = null;

        Debug.println("Certificate chain and private key assigned.");

        // Check if the certificate chain is valid
        if (certificateChain != null && certificateChain.length != 0) {
            Certificate cert = certificateChain[0];

            if (cert instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) cert;

                // Check certificate validity and usage
                x509Cert.checkValidity();
                SigUtils.checkCertificateUsage(x509Cert);
            }

            Debug.println("BTCreateVisibleSignatureWindowsStore initialized successfully.");
        } else {
            throw new IllegalArgumentException("Certificate chain cannot be null or empty.");
        }
    }



    /**
     * Goes through the validating constructor first and only then keeps cert. That order lets an
     * invalid certificate fail before certificateMeta is set, and it makes the provider and alias
     * available for macOS signing.
     */
    public BTCreateVisibleSignatureWindowsStore(BTSignatureCertificate cert)
            throws KeyStoreException, UnrecoverableKeyException,
                   NoSuchAlgorithmException, CertificateException, IOException {
        this(cert.getPrivateKey(), cert.getCertificateChain());
       
        this.certificateMeta = cert;
    }
    
    

    /**
     * Replaces the chain without the null, validity and usage checks the constructor makes. sign
     * still casts element 0 to X509Certificate.
     */
    public final void setCertificateChain(Certificate[] certificateChain) {
        this.certificateChain = certificateChain;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }
    
    
    /**
     * Create ContentSigner for macOS using PKCS#11
     */
    public ContentSigner createContentSignerForMac(PrivateKey privateKey, String algorithm) throws Exception {
        // Logs the key class and the algorithm, then delegates to createPKCS11ContentSigner, which
        // does the provider search and the fallback.
        Debug.println("=== Creating ContentSigner for Mac (PKCS#11 only) ===");
        Debug.println("PrivateKey class: " + privateKey.getClass().getName());
        Debug.println("Algorithm: " + algorithm);
        
        ContentSigner pkcs11Signer;
        
        Debug.println("Creating PKCS#11 signer...");
        pkcs11Signer = createPKCS11ContentSigner(privateKey, algorithm);
        Debug.println("PKCS#11 signer created successfully");
        
        return pkcs11Signer;
    }
    
    
    
    /**
     * Keys whose implementation class name contains "P11Key" get a search for a matching SunPKCS11
     * provider. If the search finds none, or the key is not of that kind, the builder uses
     * ordinary JCA provider lookup. Any failure is wrapped in a plain Exception carrying the
     * original cause.
     */
    private ContentSigner createPKCS11ContentSigner(PrivateKey privateKey, String algorithm) throws Exception {
        try {
            Debug.println("Creating PKCS#11 ContentSigner for key type: " + privateKey.getClass().getName());
            
            // Try to find the correct PKCS#11 provider for this key
            if (privateKey.getClass().getName().contains("P11Key")) {
                System.out.println("Detected PKCS#11 key, finding associated provider");
                
                // Try to find the provider that can sign with this key
                System.out.println("About to call findPKCS11ProviderForKey...");
                Provider pkcs11Provider = findPKCS11ProviderForKey(privateKey);
                System.out.println("findPKCS11ProviderForKey completed, result: " + (pkcs11Provider != null ? pkcs11Provider.getName() : "null"));
                System.out.println("findPKCS11ProviderForKey returned: " + (pkcs11Provider != null ? pkcs11Provider.getName() : "null"));
                if (pkcs11Provider != null) {
                    System.out.println("Using PKCS#11 provider: " + pkcs11Provider.getName());
                    // Pinning the builder to the provider that owns the token session keeps JCA
                    // from trying providers that cannot use this key handle.
                    return new JcaContentSignerBuilder(algorithm)
                        .setProvider(pkcs11Provider)
                        .build(privateKey);
                } else {
                    System.out.println("No PKCS#11 provider found for key, trying default");
                }
            }
            
            // Fallback: try with default approach
            Debug.println("Trying default approach for PKCS#11 ContentSigner");
            // Without setProvider, JcaContentSignerBuilder lets the JCA framework pick a provider
            // that supports both the algorithm and the key.
            return new JcaContentSignerBuilder(algorithm).build(privateKey);
            
        } catch (Exception e) {
            Debug.println("Error creating PKCS#11 ContentSigner on Mac: " + e.getMessage());
            throw new Exception("Error creating PKCS#11 ContentSigner on Mac", e);
        }
    }
    
    /**
     * Walks the providers in their registered preference order. It returns the first one whose
     * name starts with "SunPKCS11" and whose SHA256withRSA Signature accepts the key in initSign.
     * The probe always uses SHA256withRSA, whatever algorithm the caller later signs with. It
     * returns null when no provider passes.
     */
    private Provider findPKCS11ProviderForKey(PrivateKey privateKey) {
        System.out.println("=== DEBUGGING PROVIDER SEARCH ===");
        System.out.println("PrivateKey class: " + privateKey.getClass().getName());
        System.out.println("Total providers registered: " + Security.getProviders().length);
        
        // Iterate through all registered providers to find one that can handle this PKCS#11 key
        for (Provider provider : Security.getProviders()) {
            System.out.println("Checking provider: " + provider.getName());
            if (provider.getName().startsWith("SunPKCS11")) {
                System.out.println("Found PKCS#11 provider: " + provider.getName());
                try {
                    // Test if this provider can create a signature with the given key
                    Signature sig = Signature.getInstance("SHA256withRSA", provider);
                    // initSign is the actual test. A provider tied to another token rejects the
                    // key here, the catch logs it, and the loop goes on to the next provider.
                    sig.initSign(privateKey);
                    System.out.println("Provider " + provider.getName() + " can handle the key");
                    return provider;
                } catch (Exception e) {
                    System.out.println("Provider " + provider.getName() + " cannot handle the key: " + e.getMessage());
                    // Continue to next provider
                }
            }
        }
        System.out.println("No PKCS#11 provider found for key");
        return null;
    }
    
    
    /**
     * Returns the first provider that can create the given algorithm and accept the key in
     * initSign. For keys whose class name contains "P11Key", only providers whose names contain
     * "PKCS11" are tried. Any other key may match any provider. It returns null when none
     * succeeds.
     */
    private Provider findWorkingProviderForKey(PrivateKey privateKey, String algorithm) {
        // Try to find a provider that can handle the given key
        Provider[] providers = Security.getProviders();
        
        for (Provider provider : providers) {
            // NoSuchAlgorithmException and InvalidKeyException both land in the catch, so a
            // provider that lacks the algorithm is skipped the same way as one that rejects the
            // key.
            try {
                // For PKCS#11 keys, only PKCS#11 providers are tried
                if (privateKey.getClass().getName().contains("P11Key")) {
                    if (provider.getName().contains("PKCS11")) {
                        // Test if this provider can handle the key
                        Signature testSignature = Signature.getInstance(algorithm, provider);
                        testSignature.initSign(privateKey);
                        Debug.println("Found working provider: " + provider.getName());
                        return provider;
                    }
                } else {
                    // For other keys, try any provider
                    Signature testSignature = Signature.getInstance(algorithm, provider);
                    testSignature.initSign(privateKey);
                    Debug.println("Found working provider: " + provider.getName());
                    return provider;
                }
            } catch (Exception e) {
                // Continue to next provider
                continue;
            }
        }
        
        Debug.println("No working provider found");
        return null;
    }
    
    
    
    @Override
    public byte[] sign(InputStream content) throws IOException {
        Debug.println("Starting the digital signing process...");
        MacTokenManager.BorrowedPin pinLease = null;
        try {
            CMSSignedDataGenerator signGenerator = new CMSSignedDataGenerator();
            // A non-X509 leaf throws ClassCastException here. The catch below turns it into an
            // IOException like any other failure.
            X509Certificate userCert = (X509Certificate) certificateChain[0];
            ContentSigner sha256Signer;

            // The OS is chosen from the os.name system property. Any name containing "mac" in
            // lower case takes the PKCS#11 path, and every other OS takes the JCA path.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("mac")) {
                //  1) Prvý pokus o PIN (mode=0)
                pinLease = MacTokenManager.borrowPinForSigning(false, 0);

                //  2) Fallback, ak prvý pokus PIN nedal
                if (pinLease == null) {
                    // Runs only when the first borrow returned null. A second null aborts before
                    // any signer is built, and the finally block then has no lease to close.
                    pinLease = MacTokenManager.borrowPinForSigning(true, 0);
                    if (pinLease == null) {
                        throw new IOException("PIN entry cancelled");
                    }
                }

                // pre mac vytvárame PKCS#11 signer, len ak máme provider+alias
                if (certificateMeta == null || certificateMeta.getProviderName() == null || certificateMeta.getKeyAlias() == null) {
                    // This check runs after the PIN is borrowed, so the lease is still closed in
                    // finally even though no signer is created.
                    throw new IOException("PKCS#11 provider/alias missing; cannot create signer safely on macOS");
                }

                // The algorithm is fixed to SHA256withRSA. The provider name and key alias come
                // from certificateMeta, and the PIN from the lease, so privateKey is not used on
                // this path.
                sha256Signer = Pkcs11SignerBuilder.build(
                    "SHA256withRSA",
                    certificateMeta.getProviderName(),
                    certificateMeta.getKeyAlias(),
                    pinLease.pin()
                );

            } else {
                // Windows / non-Mac
                Debug.println("Creating ContentSigner using SHA256WithRSA on Windows...");
                // Off macOS, the key object itself signs through default JCA provider lookup.
                // BouncyCastle's algorithm name lookup is case-insensitive, so "SHA256WithRSA"
                // resolves the same as "SHA256withRSA".
                sha256Signer = new JcaContentSignerBuilder("SHA256WithRSA").build(privateKey);
            }

            // ESSCertIDv2 priamo z X509Certificate
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The SHA-256 hash of the signer certificate's DER encoding goes into ESSCertIDv2.
            // This binds the signature to this exact certificate, which the signing-certificate-v2
            // attribute carries.
            byte[] certHash = md.digest(userCert.getEncoded());
            ESSCertIDv2 essCert = new ESSCertIDv2(
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                certHash
            );
            SigningCertificateV2 signingCertV2 = new SigningCertificateV2(essCert);

            // CAdES podpisané atribúty
            ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
            // CAdES and PAdES baseline signatures require the signing-certificate-v2 attribute
            // among the signed attributes. Here it is the only one added on top of the generator's
            // standard ones.
            signedAttributes.add(new Attribute(
                PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(signingCertV2)
            ));
            AttributeTable attributeTable = new AttributeTable(signedAttributes);

            // The default generator adds content type, message digest, signing time and CMS
            // algorithm protection. The override drops the last two, leaving content type, message
            // digest and signing-certificate-v2. PAdES takes the signing time from the
            // dictionary's sign date set in signPDF. remove does nothing when a key is absent.
            CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(attributeTable) {
                @Override
                protected Hashtable createStandardAttributeTable(Map parameters) {
                    Hashtable attrs = super.createStandardAttributeTable(parameters);
                    Debug.println("Removing unnecessary attributes...");
                    attrs.remove(CMSAttributes.signingTime);
                    attrs.remove(PKCSObjectIdentifiers.id_aa_cmsAlgorithmProtect);
                    return attrs;
                }
            };

            // The digest calculator provider computes the message digest over the content with the
            // digest algorithm that matches the signer's algorithm, SHA-256 here.
            JcaSignerInfoGeneratorBuilder signerInfoBuilder =
                new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()
                );
            signerInfoBuilder.setSignedAttributeGenerator(attrGen);

            // The SignerInfo identifies the signer by userCert's issuer and serial number, and its
            // signature is made with sha256Signer.
            SignerInfoGenerator signerInfoGenerator =
                signerInfoBuilder.build(sha256Signer, userCert);

            signGenerator.addSignerInfoGenerator(signerInfoGenerator);
            // The whole chain goes into the CMS so that verifiers can build the path without
            // fetching certificates elsewhere.
            signGenerator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));

            // vstupné dáta na podpis
            CMSProcessableInputStream msg = new CMSProcessableInputStream(content);
            // With false, the encapsulated content is left out, giving the detached form that the
            // ETSI.CAdES.detached subfilter set in signPDF expects. The content stream is read
            // once here, while the digest is computed.
            CMSSignedData signedData = signGenerator.generate(msg, false);

            // voliteľné časové pečiatky
            if (tsaUrl != null && !tsaUrl.isEmpty()) {
                // The timestamp helper returns a new CMSSignedData, which replaces signedData. Its
                // encoding must still fit the space that signPDF reserves.
                Debug.println("Timestamping enabled. Adding timestamp...");
                BTValidationTimeStampCredentials validation =
                    new BTValidationTimeStampCredentials(tsaUrl, tsaUserName, tsaPassword);
                signedData = validation.addSignedTimeStamp(signedData);
                Debug.println("Timestamp added.");
            }

            // Encoding happens before markSuccess, so a lease is marked successful only once the
            // signature bytes actually exist.
            byte[] signedBytes = signedData.getEncoded();

            if (pinLease != null) {
                pinLease.markSuccess();
            }
            
            return signedBytes;

        } catch (Exception e) {

            // ak to vyzerá na zlý PIN, vyčisti cache
            if (pinLease != null && pinLease.isFromCache() && isWrongPin(e)) {
                // A cached PIN is cleared only when it came from the cache and the cause chain
                // shows a PIN-related token error. Other failures, such as a network error during
                // timestamping, keep the cache.
                MacTokenManager.clearCachedPin();
            }

            Debug.println("Error during the signing process: " + e.getMessage());
            // The interface allows only IOException, so every checked and unchecked failure is
            // wrapped here, with the original kept as the cause.
            throw new IOException("Error while creating CMS signature", e);

        } finally {
            if (pinLease != null) {
                // Runs on success and on failure alike. On success, markSuccess has already been
                // called before the lease is closed.
                pinLease.close();
            }
        }
    }
    
    
    /**
     * Walks the exception and each of its causes in turn, looking for PKCS#11 return code names in
     * the messages. For example, an IOException wrapping a ProviderException that wraps an
     * exception whose message contains "CKR_PIN_INCORRECT" still returns true. The loop ends when
     * getCause returns null.
     */
    private static boolean isWrongPin(Throwable t) {
        while (t != null) {
            String msg = t.getMessage();
            if (msg != null) {
                // Rozliš len: wrong pin / locked / expired / incorrect
                if (msg.contains("CKR_PIN_INCORRECT")
                    || msg.contains("CKR_PIN_LEN_RANGE")
                    || msg.contains("CKR_PIN_LOCKED")
                    || msg.contains("CKR_USER_PIN_LOCKED")
                    || msg.contains("CKR_PIN_INVALID")
                    || msg.contains("CKR_PIN_EXPIRED")) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }
    
    

    
    public File getImageFile() {
        return imageFile;
    }

    /**
     * Only the reference is stored here. The file is read when the template is built, and null
     * switches back to text-only layouts.
     */
    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }
    
  
    public boolean isLateExternalSigning() {
        return lateExternalSigning;
    }

    public void setLateExternalSigning(boolean lateExternalSigning) {
        this.lateExternalSigning = lateExternalSigning;
    }

    /**
     * Signs the given PDF file.
     *
     * @param inputFile The source PDF document as file.
     * @param signedFile The file to be signed.
     * @param pageNr The number of the page you want to sign (document must contain at least
     *            one page). First page is number 0!
     * @param humanRect The signature rectangle.
     * @param signatureFieldName The name of the signature field name.
     * @param includeTextSignature Whether the signature text is drawn.
     * @param reason The reason for the signature.
     * @param location The location of signature.
     * @param contact The contact information for the signature.
     * @throws IOException
     */
    public void signPDF(File inputFile, File signedFile, int pageNr, Rectangle2D humanRect, String signatureFieldName, boolean includeTextSignature,
                        String reason, String location, String contact) throws IOException
    {

        // This check runs before the output stream is opened, so a missing input leaves an
        // existing signedFile untouched.
        if (inputFile == null || !inputFile.exists())
        {
            throw new IOException("Document for signing does not exist");
        }

        // creating output document and prepare the IO streams.
        try (FileOutputStream fos = new FileOutputStream(signedFile);
             PDDocument doc = BTPdfLoader.loadPDF(inputFile))
        {
        	
        	// A value of 1, the DocMDP level that allows no changes, stops signing. Other values,
        	// including those for documents without DocMDP, go ahead.
        	int accessPermissions = SigUtils.getMDPPermission(doc);
			if (accessPermissions == 1)
			{
				throw new IllegalStateException("No changes to the document are permitted due to DocMDP transform parameters dictionary");
			}
			// create signature dictionary
			PDSignature signature = null;
       
			// Passing null asks PDFBox for the form as stored, without applying its default
			// fixups, so signing adds no extra changes to the form.
			PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);
			PDRectangle rect = null;
			
			if (acroForm != null)
			{
				// Returns null when no field has that name. It throws IllegalStateException when
				// the field already holds a signature.
				signature = findExistingSignature(acroForm, signatureFieldName);
				if(signature != null) {
					// A non-null signature means the field exists, so getField cannot return null
					// here. The existing field keeps its first widget's rectangle, and humanRect
					// is ignored.
					rect = acroForm.getField(signatureFieldName).getWidgets().get(0).getRectangle();
				}
			}
			// No signature field was found
			if (signature == null)
			{
				signature = new PDSignature();
			}
			// Set the AcroForm Rectangle
			if (rect == null)
			{
				// humanRect is used only when the document has no matching field to supply a
				// position.
				rect = createSignatureRectangle(doc, humanRect);
			}

			// When the form has no fields, removing NeedAppearances is safe because there are no
			// field appearances left to regenerate.
			if (acroForm != null && acroForm.getNeedAppearances())
			{
				if (acroForm.getFields().isEmpty() == false) {
					Debug.println("/NeedAppearances is set, signature may be ignored by Adobe Reader");
				} else {
					acroForm.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
				}
			
			}
			
			// default filter
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // subfilter for PAdES signatures
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            
			// The contact argument goes into the signature dictionary's name entry, and it is also
			// the "signed by" line in the appearance.
			signature.setName(contact);
			signature.setReason(reason);
		    
			// the signing date, needed for valid signature
			signature.setSignDate(Calendar.getInstance());
            
	            
            // negative page numbers fall back to the first page
            if (pageNr < 0) {
				// Only negative numbers are corrected. A number past the last page makes
				// doc.getPage throw IndexOutOfBoundsException.
				pageNr = 0;
			}
            
            
            PDPage page = doc.getPage(pageNr);
                   
            // Assigned to the field rather than a local variable so that the finally block can
            // close it even when a later step throws.
            signatureOptions = new SignatureOptions();
            Locale locale = Locale.getDefault();
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // Formatted in the JVM's default time zone with a fixed pattern, so every locale shows
            // the same numeric date layout while only the labels are translated.
            String date = sdf.format(Calendar.getInstance().getTime());

            
            // Only a result equal to "CMYK" switches the appearance to CMYK black. Any other
            // value, including null, uses RGB.
            String colorSpace = BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc);
            
         // Early detection of document color space for signature widget creation
            boolean isCMYK = "CMYK".equals(colorSpace);
            
            // Builds the appearance as a separate in-memory PDF. The default locale picks the
            // language of the labels, and isCMYK picks the colour space.
            signatureOptions.setVisualSignature(createVisualSignatureTemplate(doc, pageNr, rect, signature, contact, location, reason, date, includeTextSignature, locale, isCMYK));
            signatureOptions.setPage(pageNr);
            // Reserves room for a CMS of up to 32767 bytes, which must hold the chain and any
            // timestamp. addSignature then registers this object as the signer, and
            // saveIncremental calls sign() and writes its result into that space.
            signatureOptions.setPreferredSignatureSize(32767);

            // register signature dictionary and sign interface
            doc.addSignature(signature, this, signatureOptions);
            
            // write incremental (only for signing purpose)
            doc.saveIncremental(fos);
        }
        finally
        {
            // signatureOptions is closed only after the document has been saved (or has failed)
            IOUtils.closeQuietly(signatureOptions);
        }
    }
    
  
    private Rectangle2D convertPDRectangleToJavaRectangle(PDRectangle pdRect) {
        float x = pdRect.getLowerLeftX();
        float y = pdRect.getLowerLeftY();
        float width = pdRect.getWidth();
        float height = pdRect.getHeight();

        return new Rectangle2D.Float(x, y, width, height);
    }

    /**
     * Takes humanRect's x and y as the lower-left corner in PDF user space, with y growing upward.
     * No flip, crop box offset or rotation is applied. For example, x=100, y=200, w=150, h=150
     * gives corners (100,200) and (250,350).
     */
    private PDRectangle createSignatureRectangle(PDDocument doc, Rectangle2D humanRect)
    {
        float x = (float) humanRect.getX();
        float y = (float) humanRect.getY();
        float w = (float) humanRect.getWidth();
        float h = (float) humanRect.getHeight();
        
        PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX(x);
        rect.setLowerLeftY(y);
        rect.setUpperRightX(x + w);
        rect.setUpperRightY(y + h);
       
        return rect;
    }
    
    /**
     * Determines the optimal layout type based on available content and rectangle dimensions
     * @param rect The signature rectangle
     * @param hasImage Whether an image is provided
     * @param hasText Whether text is provided
     * @return The optimal layout type
     */
    private LayoutType determineLayoutType(PDRectangle rect, boolean hasImage, boolean hasText) {
        // With both image and text, the width-to-height ratio picks the layout. 300x150 gives 2.0,
        // which is above 1.35, so HORIZONTAL. 150x300 gives 0.5, below 0.65, so VERTICAL. 150x150
        // gives 1.0, so OVERLAY. A zero height with non-zero width gives infinity and HORIZONTAL,
        // while 0/0 gives NaN and falls to OVERLAY. With neither image nor text, TEXT_ONLY is
        // returned and nothing is drawn.
        if (hasImage && hasText) {
            // Pomer sirky k vyske pre horizontalne/vertikalne layouty
            double aspectRatio = rect.getWidth() / rect.getHeight();
            double tolerance = 0.35; // 35% tolerancia

            if (aspectRatio > (1 + tolerance)) {
                // Prefer horizontal layout
                return LayoutType.HORIZONTAL;
            } else if (aspectRatio < (1 - tolerance)) {
                // Prefer vertical layout
                return LayoutType.VERTICAL;
            } else {
                // Prefer overlay layout for roughly square rectangles
                return LayoutType.OVERLAY;
            }
        } else if (hasImage) {
            return LayoutType.IMAGE_ONLY;
        } else {
            return LayoutType.TEXT_ONLY;
        }
    }
    
    /**
     * Starts at 12 points and steps down by 0.5 until every line fits the width and the lines at
     * 1.5 times spacing fit the height. For example, four lines in a 40-point height need size
     * times 6 to be at most 40, giving 6.5. The size never rises above 12. When nothing fits, the
     * loop stops at 1 and returns it anyway.
     */
    private float findOptimalFontSize(PDFont font, String text, float maxWidth, float maxHeight) throws IOException {
        String[] lines = text.split("\n");
        float fontSize = 12; // Start with default size
        boolean fits = false;

        while (!fits && fontSize > 1) { // Minimum font size
            float totalHeight = lines.length * fontSize * 1.5f; // Assume 1.5x line spacing
            if (totalHeight > maxHeight) {
                fontSize -= 0.5f;
                continue;
            }

            // Check width of longest line
            fits = true;
            for (String line : lines) {
                // getStringWidth works in thousandths of the font size. A width of 5000 at size 12
                // is therefore 5000/1000*12 = 60 points.
                float textWidth = font.getStringWidth(line) / 1000 * fontSize;
                if (textWidth > maxWidth) {
                    fits = false;
                    break;
                }
            }

            if (!fits) {
                fontSize -= 0.5f;
            }
        }

        return fontSize;
    }

    
    // Hlavna metoda pre vytvorenie vizuálneho podpisu
    private InputStream createVisualSignatureTemplate(
            PDDocument srcDoc, 
            int pageNum, 
            PDRectangle rect,
            PDSignature signature, 
            String contact, 
            String location, 
            String reason, 
            String date,
            boolean includeText, 
            Locale locale, 
            boolean isDocumentCMYK) throws IOException {

        // Builds a throwaway one-page document whose only content is an unnamed signature field
        // with its appearance. SignatureOptions parses this stream, and PDFBox copies the widget
        // and its appearance into the real document.
        PDDocument doc = new PDDocument();
        // create a new page with the page size of the page we want to sign
        PDPage srcPage = srcDoc.getPage(pageNum);
        PDRectangle mediaBox = srcPage.getMediaBox();
        // The template page copies the source page's media box so that the widget rectangle means
        // the same position on both pages.
        PDPage page = new PDPage(mediaBox);
        doc.addPage(page);
        
        // create AcroForm
        PDAcroForm acroForm = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(acroForm);
        
        // create signature field and add it to the AcroForm
        PDSignatureField signatureField = new PDSignatureField(acroForm);
        acroForm.getFields().add(signatureField);
        
        // get the widget associated with the signature field
        PDAnnotationWidget widget = signatureField.getWidgets().get(0);
        // rect stays in page coordinates for the widget. The form's bounding box below starts at
        // the origin, so drawing coordinates are relative to the widget's lower-left corner.
        widget.setRectangle(rect);
        
        // Create appearance stream
        PDStream stream = new PDStream(doc);
        PDFormXObject form = new PDFormXObject(stream);
        PDResources resources = new PDResources();
        form.setResources(resources);
        form.setFormType(1);
        // Sized to the rectangle. Anything drawn outside 0..width by 0..height is clipped by the
        // viewer.
        PDRectangle bbox = new PDRectangle(rect.getWidth(), rect.getHeight());
        form.setBBox(bbox);
        
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
        appearance.setNormalAppearance(appearanceStream);
        widget.setAppearance(appearance);
        
        // Handle page rotation
        int rotation = srcPage.getRotation();

        
        
        // Získaj lokalizované texty
        Map<String, Map<String, String>> localizationMap = createLocalizationMap();
        String languageCode = locale.getLanguage();
        // Languages without their own map fall back to English. For example, "fr" gets "Signed
        // by", while "sk" gets the Slovak labels.
        Map<String, String> localizedStrings = localizationMap.getOrDefault(languageCode, localizationMap.get("en"));
        
       
        List<String> lines = new ArrayList<>();
        
        if (contact != null && !contact.isEmpty()) {
			// Lines follow a fixed order: signer, location, reason, date. Each one appears only
			// when its value is non-empty.
			lines.add(localizedStrings.get("signedBy") + ": " + contact);
		}
        
        if (location != null && !location.isEmpty()) {
			lines.add(localizedStrings.get("location") + ": " + location);
		}
        
        if (reason != null && !reason.isEmpty()) {
			lines.add(localizedStrings.get("reason") + ": " + reason);
		}
        
        if (date != null && !date.isEmpty()) {
			lines.add(localizedStrings.get("date") + ": " + date);
		}
        
        
        // signPDF always passes a non-empty date, so the list there is never empty and hasText
        // equals includeText.
        boolean hasText = includeText && !lines.isEmpty();

        // Nacitaj font
        InputStream fontStream = BTCreateVisibleSignatureWindowsStore.class.getResourceAsStream("/fonts/Arimo-Regular.ttf");
        // A font missing from the classpath throws an unchecked IllegalArgumentException, which
        // leaves signPDF outside its IOException contract.
        if (fontStream == null) {
            throw new IllegalArgumentException("Font file not found!");
        }

        // The font is loaded into the template document, because its embedded font program must
        // live in the document that owns the appearance stream.
        PDFont font = PDType0Font.load(doc, fontStream);

        // Determine if we have image content
        boolean hasImage = (imageFile != null);

        // Determine layout type
        LayoutType layout = determineLayoutType(rect, hasImage, hasText);

        // Create image object if needed
        PDImageXObject image = null;
        // Stays 1 when there is no image. Every branch that reads it also requires an image.
        float aspectRatio = 1;

        if (hasImage) {

        		
			// ImageIO returns null when no installed reader recognises the file. This fails the
			// call with an IOException before PDFBox tries to decode the file.
			BufferedImage imagetest = ImageIO.read(imageFile);
			if (imagetest == null) {
				throw new IOException("TIFF image could not be read — check plugin availability");
			}
        		

            // PDFBox picks the decoder from the file extension, so a file whose contents do not
            // match its extension can fail here even after the ImageIO check passed.
            image = PDImageXObject.createFromFileByExtension(imageFile, doc);
            // Get original image dimensions and calculate aspect ratio
            int originalImageWidth = image.getWidth();
            int originalImageHeight = image.getHeight();
            // For example, a 400x200 image gives 2.0. A fitted draw then keeps width equal to
            // twice the height.
            aspectRatio = (float) originalImageWidth / originalImageHeight;
        }

        // The stream writes into the appearance form XObject, not onto the page, so every
        // coordinate below is relative to the bounding box.
        try (PDPageContentStream contentStream = new PDPageContentStream(doc, appearanceStream)) {
            // Create black color based on document color space
            PDColor blackColor;
            if (isDocumentCMYK) {
                // For CMYK documents, use [0 0 0 1] for black
                Debug.println("Using CMYK color space for signature appearance");
                // Only the fill colour is set, so it affects text and filled shapes but not the
                // image's own colours.
                blackColor = new PDColor(new float[]{0, 0, 0, 1}, PDDeviceCMYK.INSTANCE);
            } else {
                // For RGB documents, use [0 0 0] for black
                Debug.println("Using RGB color space for signature appearance");
                blackColor = new PDColor(new float[]{0, 0, 0}, PDDeviceRGB.INSTANCE);
            }
            
            // Set the color for the content
            contentStream.setNonStrokingColor(blackColor);
            
            // Apply rotation if needed
            switch (rotation) {
                case 90:
                    // Matrix.getRotateInstance rotates and then translates. At 90 degrees a point
                    // (x,y) maps to (h-y, x), so the content's top-left corner (0,h) lands at
                    // (0,0).
                    contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rect.getHeight(), 0));
                    break;
                case 180:
                    // At 180 degrees a point (x,y) maps to (w-x, h-y), which keeps the turned
                    // content inside the same box.
                    contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rect.getWidth(), rect.getHeight()));
                    break;
                case 270:
                    // At 270 degrees a point (x,y) maps to (y, w-x). A rotation of 0, or any value
                    // other than these three, applies no transform.
                    contentStream.transform(Matrix.getRotateInstance(Math.toRadians(270), 0, rect.getWidth()));
                    break;
            }
            
            // Apply layout
            switch (layout) {
                case HORIZONTAL:
                    if (hasText && hasImage) {
                        // Place image on left, text on right
                        float imageWidth = rect.getWidth() * 0.4f;
                        float imageHeight = imageWidth / aspectRatio;
                        
                        if (imageHeight > rect.getHeight()) {
                            imageHeight = rect.getHeight();
                            imageWidth = imageHeight * aspectRatio;
                        }
                        
                        // Place image
                        contentStream.drawImage(image, 0, 0, imageWidth, imageHeight);
                        
                        // Place text
                        float textX = imageWidth + 5; // 5 points padding
                        // The text column starts 5 points right of the image and ends 5 points
                        // before the right edge. textY is passed as the top of the column, and
                        // drawMultilineText centres the lines from there.
                        float textWidth = rect.getWidth() - imageWidth - 10; // 5 points padding on each side
                        float textHeight = rect.getHeight() - 10; // 5 points padding
                        float textY = textHeight - 5; // 5 points padding from top
                        
                        // Calculate optimal font size
                        float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                        
                        drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));
                    }
                    break;
                    
                case VERTICAL:
                    if (hasText && hasImage) {
                        // Place image on top, text below
                        float imageHeight = rect.getHeight() * 0.5f;
                        float imageWidth = imageHeight * aspectRatio;
                        
                        if (imageWidth > rect.getWidth()) {
                            imageWidth = rect.getWidth();
                            imageHeight = imageWidth / aspectRatio;
                        }
                        
                        // Place image
                        contentStream.drawImage(image, 0, rect.getHeight() - imageHeight, imageWidth, imageHeight);
                        
                        // Place text
                        float textX = 5; // 5 points padding
                        float textWidth = rect.getWidth() - 10; // 5 points padding on each side
                        float textHeight = rect.getHeight() - imageHeight - 10; // 5 points padding
                        float textY = textHeight - 5; // 5 points padding from top
                        
                        // Calculate optimal font size
                        float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                        
                        drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));
                    }
                    break;
                    
                case OVERLAY:
                    if (hasImage) {
                        // Place image as background
                        float drawWidth = rect.getWidth();
                        // The image is fitted to the full box, keeping its ratio, and anchored at
                        // the bottom-left. The text is drawn afterwards, so it lies on top of the
                        // image.
                        float drawHeight = drawWidth / aspectRatio;
                        
                        if (drawHeight > rect.getHeight()) {
                            drawHeight = rect.getHeight();
                            drawWidth = drawHeight * aspectRatio;
                        }
                        
                        contentStream.drawImage(image, 0, 0, drawWidth, drawHeight);
                    }
                    
                    if (hasText) {
                        // Place text with padding
                        float textX = 5; // 5 points padding
                        float textWidth = rect.getWidth() - 10; // 5 points padding on each side
                        float textHeight = rect.getHeight() - 10; // 5 points padding
                        float textY = textHeight - 5; // 5 points padding from top
                        
                        // Calculate optimal font size
                        float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                        
                        drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));
                    }
                    break;
                    
                case IMAGE_ONLY:
                    if (hasImage) {
                        // Place only the image
                        float drawWidth = rect.getWidth();
                        // The same fit as OVERLAY without any text. A wide image fills the width
                        // and leaves empty space above it.
                        float drawHeight = drawWidth / aspectRatio;
                        
                        if (drawHeight > rect.getHeight()) {
                            drawHeight = rect.getHeight();
                            drawWidth = drawHeight * aspectRatio;
                        }
                        
                        contentStream.drawImage(image, 0, 0, drawWidth, drawHeight);
                    }
                    break;
                    
                case TEXT_ONLY:
                    if (hasText) {
                        // Place only the text with padding
                        float textX = 5; // 5 points padding
                        // The text gets the whole box minus 5 points of padding on each side.
                        float textWidth = rect.getWidth() - 10; // 5 points padding on each side
                        float textHeight = rect.getHeight() - 10; // 5 points padding
                        float textY = textHeight - 5; // 5 points padding from top
                        
                        // Calculate optimal font size
                        float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                        
                        drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));
                    }
                    break;
            }
        }

        // Embed ICC profile for the image if we have one
        if (image != null) {
            // Runs only when an image was drawn. The CMYK flag is passed along so the embedded
            // profile can follow the document's colour space.
            BTPDFA3bIntentHandler.embedICCProfileForImage(doc, image, isDocumentCMYK);
        }


        // Check and truncate overlong strings in form fields
        BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);
        // Check and truncate overlong strings in annotations
        BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
        // Check and truncate overlong document strings
        BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);
        
        
        // Serialising to memory lets the template be closed right away. The byte array stream
        // needs no file cleanup once SignatureOptions has read it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        doc.save(baos);
        doc.close();
        return new ByteArrayInputStream(baos.toByteArray());
    }

    // Helper metoda pre konverziu RGB na CMYK
    public static float[] convertRGBToCMYKValues(int r, int g, int b) {
        // Converts with the simple formula based on the black component. (255,0,0) gives c=0, m=1,
        // y=1, k=0, which yields (0,1,1,0). Grey (128,128,128) gives about (0,0,0,0.498). Inputs
        // are not clamped to 0..255.
        float c = 1 - (r / 255f);
        float m = 1 - (g / 255f);
        float y = 1 - (b / 255f);
        
        float k = Math.min(c, Math.min(m, y));
        
        // Pure black makes 1-k zero. This branch returns the fixed result before the division
        // below could produce NaN.
        if (k == 1) {
            // Čierna
            return new float[]{0, 0, 0, 1};
        }
        
        return new float[]{
            (c - k) / (1 - k),  // C
            (m - k) / (1 - k),  // M
            (y - k) / (1 - k),  // Y
            k                   // K
        };
    }
    
    // Helper metoda pre vytvorenie CMYK pixelu
    public static int createCMYKPixel(float[] cmyk) {
        // Each channel is scaled to 0..255 and packed with C in the highest byte. For example,
        // (0,1,1,0) becomes 0x00FFFF00. A C value of 255 sets the sign bit, so the int can be
        // negative.
        int c = Math.round(cmyk[0] * 255);
        int m = Math.round(cmyk[1] * 255);
        int y = Math.round(cmyk[2] * 255);
        int k = Math.round(cmyk[3] * 255);
        
        // Pack CMYK values into a single integer
        return (c << 24) | (m << 16) | (y << 8) | k;
    }
    
    
    // Pomocna metoda na kresleni viacriadkoveho textu s manualnym delenim riadkov
    private void drawMultilineText(PDPageContentStream contentStream, PDFont font, float fontSize, 
                                 float startX, float startY, float maxWidth, float maxHeight, String text) 
                                 throws IOException {
        
    	// Lines are not wrapped. Fitting the width depends on the fontSize that
    	// findOptimalFontSize chose for the same lines.
    	contentStream.setFont(font, fontSize);
        String[] lines = text.split("\n");
        float leading = 1.5f * fontSize;
        
        // Start of text in the middle
        startY = startY - maxHeight / 2 + lines.length * leading / 2;

        contentStream.beginText();
        contentStream.newLineAtOffset(startX, startY);

        for (String line : lines) {
            // showText needs every character to have a glyph in the loaded font. A missing glyph
            // makes PDFBox throw here.
            contentStream.showText(line);
            contentStream.newLineAtOffset(0, -leading);
        }

        contentStream.endText();
    }

    // Metoda na vytvorenie mapy pre lokalizovane texty
    private static Map<String, Map<String, String>> createLocalizationMap() {
        // All four languages define the same four keys, so the get calls in
        // createVisualSignatureTemplate never return null for a mapped language.
        Map<String, Map<String, String>> localizationMap = new HashMap<>();

        // Anglicky preklad
        Map<String, String> enStrings = new HashMap<>();
        enStrings.put("signedBy", "Signed by");
        enStrings.put("date", "Date");
        enStrings.put("reason", "Reason");
        enStrings.put("location", "Location");
        localizationMap.put("en", enStrings);

        // Cesky preklad
        Map<String, String> csStrings = new HashMap<>();
        csStrings.put("signedBy", "Podepsáno");
        csStrings.put("date", "Datum");
        csStrings.put("reason", "Důvod");
        csStrings.put("location", "Místo");
        localizationMap.put("cs", csStrings);

        // Nemecky preklad
        Map<String, String> deStrings = new HashMap<>();
        deStrings.put("signedBy", "Unterschrieben von");
        deStrings.put("date", "Datum");
        deStrings.put("reason", "Grund");
        deStrings.put("location", "Ort");
        localizationMap.put("de", deStrings);

        // Slovensky preklad
        Map<String, String> skStrings = new HashMap<>();
        skStrings.put("signedBy", "Podpísané");
        skStrings.put("date", "Dátum");
        skStrings.put("reason", "Dôvod");
        skStrings.put("location", "Miesto");
        localizationMap.put("sk", skStrings);

        return localizationMap;
    }

    
    // Looks up the named signature field. An already signed field is rejected;
    // an unsigned one gets a new signature dictionary as its value.
    private PDSignature findExistingSignature(PDAcroForm acroForm, String sigFieldName)
    {
        PDSignature signature = null;
        PDSignatureField signatureField;
        if (acroForm != null)
        {
            // The cast throws ClassCastException when a field of that name exists but is not a
            // signature field.
            signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
            if (signatureField != null)
            {
                // retrieve signature dictionary
                signature = signatureField.getSignature();
                if (signature != null)
                {	
                	throw new IllegalStateException("The signature field " + sigFieldName + " is already signed.");
                }
                else
                {
                	signature = new PDSignature();
                    // Putting the new dictionary in the field's /V lets PDFBox's addSignature
                    // recognise this field as the one to sign, instead of adding a new field.
                    signatureField.getCOSObject().setItem(COSName.V, signature);
                
                }
            }
            
        }
        return signature;
    }
    
    
    
    /**
     * Demo entry point. It fetches a certificate and key by thumbprint, then signs input.pdf in
     * the working directory with a text-only appearance.
     */
    public static void main(String[] args) throws Exception {
        
        String thumbprint = "e24f433eca4b3cc0c7b4bb22eb1a1f456f07ceb8";
        BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(thumbprint);

        // Initialize signing class with the certificate
        BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(certWithKey);
		
        // Input file
        File inFile = new File("input.pdf");
        // For the bare name "input.pdf" this is null. new File(null, name) then resolves the
        // output name against the working directory.
        File outputDir = inFile.getParentFile();
        
        // A 150x150 box has ratio 1.0, so it gives OVERLAY when an image is set and TEXT_ONLY when
        // none is.
        float x = 100;
        float y = 200;
        float width = 150;
        float height = 150;
        
        // Base signature rectangle
        Rectangle2D baseRect = new Rectangle2D.Float(x, y, width, height);
        
        // Test TEXT_ONLY layout
        testTextOnly(signing, inFile, outputDir, baseRect);
    }

    /**
     * Test IMAGE_ONLY layout - only image, no text
     */
    private static void testImageOnly(
            BTCreateVisibleSignatureWindowsStore signing,
            File inFile,
            File outputDir,
            Rectangle2D signatureRect) throws Exception {
        
        // Only set image
        File imageFile = new File("signature_pulka.png");
        
        // The image is stored on the shared signer, so any later signPDF on this instance draws it
        // until it is cleared.
        signing.setImageFile(imageFile); // Only image
        
        File outFile = new File(outputDir, "signed_image_only.pdf");
        
        Debug.println("Tested IMAGE_ONLY layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test TEXT_ONLY layout - only text, no image
     */
    private static void testTextOnly(
            BTCreateVisibleSignatureWindowsStore signing,
            File inFile,
            File outputDir,
            Rectangle2D signatureRect) throws Exception {
        
        // Clears any image left by an earlier test so that determineLayoutType can only return
        // TEXT_ONLY.
        signing.setImageFile(null); // No image
        
        File outFile = new File(outputDir, "signed_text_only.pdf");
        // Signs page 0 into field "Signature1" with reason "Test reason", no location and contact
        // "Author". This gives three lines: signer, reason and date.
        signing.signPDF(inFile, outFile, 0, signatureRect, "Signature1", true, "Test reason", null, "Author");
        
        Debug.println("Tested TEXT_ONLY layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test HORIZONTAL layout - image on left, text on right
     */
    private static void testHorizontalLayout(
            BTCreateVisibleSignatureWindowsStore signing,
            File inFile,
            File outputDir,
            Rectangle2D signatureRect) throws Exception {
        
        File imageFile = new File("signature_pulka.png");
        
        // With an image set and text included, the doubled width decides the layout.
        signing.setImageFile(imageFile);
        
        // Rectangle two times wider than tall
        Rectangle2D horizontalRect = new Rectangle2D.Float(
            (float)signatureRect.getX(),
            (float)signatureRect.getY(),
            (float)signatureRect.getWidth() * 2.0f,  // Make it two times wider
            (float)signatureRect.getHeight()  // Keep same height
        );
        
        File outFile = new File(outputDir, "signed_horizontal_layout.pdf");
        
        Debug.println("Tested HORIZONTAL layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test VERTICAL layout - image on top, text below
     */
    private static void testVerticalLayout(
            BTCreateVisibleSignatureWindowsStore signing,
            File inFile,
            File outputDir,
            Rectangle2D signatureRect) throws Exception {
        
        File imageFile = new File("signature_pulka.png");
        signing.setImageFile(imageFile);
        
        // Rectangle two times taller than wide
        Rectangle2D verticalRect = new Rectangle2D.Float(
            (float)signatureRect.getX(),
            (float)signatureRect.getY(),
            (float)signatureRect.getWidth(),  // Keep same width
            (float)signatureRect.getHeight() * 2.0f  // Make it two times taller
        );
        
        File outFile = new File(outputDir, "signed_vertical_layout.pdf");
        
        Debug.println("Tested VERTICAL layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test OVERLAY layout - text over image
     */
    private static void testOverlayLayout(
            BTCreateVisibleSignatureWindowsStore signing,
            File inFile,
            File outputDir,
            Rectangle2D signatureRect) throws Exception {
        
        File imageFile = new File("signature_pulka.png");
        // The unchanged square box has ratio 1.0, within the 0.65 to 1.35 band, so with this image
        // it selects OVERLAY.
        signing.setImageFile(imageFile);
        
        File outFile = new File(outputDir, "signed_overlay_layout.pdf");
        
        Debug.println("Tested OVERLAY layout: " + outFile.getAbsolutePath());
    }


    
    
    


}
