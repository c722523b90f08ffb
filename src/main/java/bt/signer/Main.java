package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

	/**
	 * This is static, so it applies to every instance, and it is read only when validation is
	 * requested.
	 */
	static boolean useNACR = true;
	private Path _tempDir;

	/**
	 * Logs a debug message.
	 *
	 * @param config    The JSON configuration object.
	 * @param message   The message to be logged.
	 */
	private static void logDebug(JSONObject config, String message) {
	
		// Always print debug messages for troubleshooting
		Debug.println("[DEBUG] " + message);
		
	}

	/**
	 * The main entry point of the application.
	 * @param args Command-line arguments. Contains the encrypted config file path.
	 */
	public static void main(String[] args) {
		Debug.println("Java Vendor: " + System.getProperty("java.vendor"));
		Debug.println("Java Version: " + System.getProperty("java.version"));

		Main mainApp = new Main();
		mainApp.executeMain(args);
	}

	public void executeMain(String[] args) {
		try {
			// This flag exits at once with status 0 and reads no config.
			if (args.length == 1 && "--list-certs".equalsIgnoreCase(args[0])) {
				System.exit(0);
			}
			
			// defaults of flags
			boolean toEmbeddTimeStamp = true; // enable time stamping	
			boolean toDeleteFiles = true;

			// Any other count of arguments exits with status 1 before decryption.
			if (args.length != 1) {
				Debug.error("Invalid number of arguments. Expected one argument: [encryptedConfigFilePath]");
				System.exit(1);
			}

			String encryptedConfigFilePath = args[0];
			Debug.println("Received encrypted config file path: " + encryptedConfigFilePath);

			// Decrypt the configuration file
			String decryptedConfigJson = decryptConfigFile(encryptedConfigFilePath);
			Debug.println("Configuration file decrypted successfully.");

			// Parse the decrypted JSON configuration
			JSONObject config = new JSONObject(decryptedConfigJson);

			runFromConfig(config, toEmbeddTimeStamp, toDeleteFiles);
		} catch (Exception e) {
			Debug.error("An error occurred: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}

	public JSONArray runFromConfig(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles) throws Exception {
		String task = config.getString("task");
		// This must be set before any createTempFile call. "tempdir" is required, and only the QR
		// path creates the folder; the signing path needs it to exist already.
		_tempDir = Paths.get(config.getString("tempdir"));

		// Default skip validation flag
		boolean toValidate = false;

		// The task name is matched case-insensitively. An unknown task exits the process with
		// status 1, and the signing path returns null.
		if ("qrdetect".equalsIgnoreCase(task)) {
			// Execute QR Code detection process
			return qrCodeDetectMain(config);

		} else if ("sign".equalsIgnoreCase(task)) {
			// Execute the signature process
			executeSignatureProcess(config, toEmbeddTimeStamp, toDeleteFiles, toValidate);

		} else {
			Debug.error("Invalid task specified in the config file.");
			System.exit(1);
		}
		return null;
	}



	public JSONArray qrCodeDetectMain(JSONObject config) throws Exception {

		Debug.println("QR Code detection phase started.");
	
		JSONArray documents = config.getJSONArray("documents");
		JSONArray results = new JSONArray();
	
		for (int i = 0; i < documents.length(); i++) {
	
			String inputPdfPath = documents.getJSONObject(i).getString("input");
	
			File inputPdf = new File(inputPdfPath);
			// A missing input gets no entry in the results at all.
			if (!inputPdf.exists()) {
				logDebug(config, "PDF file does not exist: " + inputPdfPath);
				continue;
			}
	
			// Extract the original filename without extension
			String originalFileName = removeExtension(inputPdfPath);
			Path tempConvertedPdf = null;
	
			try {
	
				logDebug(config, "Creating in-memory PDF/A-3b conversion for analysis only");
				Files.createDirectories(_tempDir);
	
				// Create temporary files for analysis only
				tempConvertedPdf = Files.createTempFile(_tempDir, "temp_analysis_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
	
				boolean toTestConversion = false;
				try {
					// A missing or non-boolean key leaves the flag false.
					toTestConversion = config.getBoolean("toTestConversion");
				} catch (Exception e) {
					// Just in case not integrated in the base setup.
					toTestConversion = false; 
				}

				// Perform QR code detection on the input PDF
				PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
				List<PdfImageProcessor.ImageDataDump> imageDataDumps = dumper.getImages(inputPdfPath.toString(), _tempDir);
	
				// If no images found, log and go on with the next document
				if (imageDataDumps == null || imageDataDumps.isEmpty()) {
					Debug.println("No images or QR codes found in the PDF.");
					continue;
				}
	
				// Add the image data with QR code data as JSON to the results of all documents
				JSONArray imageDataDumpsArray = dumper.getImagesAsArray(imageDataDumps, inputPdfPath);
				// Entries from all documents are appended into one flat array.
				results.putAll(imageDataDumpsArray);
	
			} finally {
				// Clean up temporary analysis file
				if (tempConvertedPdf != null) {
					try {
						Files.deleteIfExists(tempConvertedPdf);
						logDebug(config, "Temporary analysis file deleted: " + tempConvertedPdf);
					} catch (IOException e) {
						Debug.error("Failed to delete temporary analysis file: " + tempConvertedPdf);
					}
				}
			}
		}

		Debug.println("QR Code detection results: " + results.toString(4));
		return results;
	}



	private JSONObject rectToJson(Rectangle2D qrCodeRect) {
		JSONObject rectJson = new JSONObject();
		rectJson.put("x", qrCodeRect.getX());
		rectJson.put("y", qrCodeRect.getY());
		rectJson.put("width", qrCodeRect.getWidth());
		rectJson.put("height", qrCodeRect.getHeight());
		return rectJson;
	}

	/**
	 * Executes the main signature process for the given config.
	 *
	 * @param config            The decrypted JSON configuration containing signature details.
	 * @param toEmbeddTimeStamp Whether to embed a timestamp and validation information.
	 * @param toDeleteFiles     Whether to delete the source file after copying.
	 * @param toValidate        Whether to validate the intermediate PDFs.
	 * @throws Exception If an error occurs during the signature process.
	 */
	public void executeSignatureProcess(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles, boolean toValidate) throws Exception {


		// Every key logged there is required, so one missing key fails the run before any document
		// is touched.
		logConfig(config); // Log config details

		// Setup certificate manager 
		String requestedThumbprint = config.getString("thumbprint");


		// Process documents
		JSONArray documents = config.getJSONArray("documents");
		Debug.println("Processing " + documents.length() + " documents for signing");

		for (int i = 0; i < documents.length(); i++) {

			Debug.println("=== Processing file " + (i + 1) + " of " + documents.length() + " ===");

			// The lookup runs once per document because the finally block below removes this
			// certificate's provider after every document. A null result skips the document
			// without entering the try, so nothing needs removing.
			BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(requestedThumbprint);
			if (certWithKey == null) {
				Debug.error("Error during the signing process - certificate not selected");
				continue;
			}
			
			// Certificate found, sign PDF file.
			BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(certWithKey);

			String inputPdfPath = "";
			try {

				JSONObject doc = documents.getJSONObject(i);
				inputPdfPath = doc.getString("input"); // Input PDF file path
				String outputPdfPath = doc.getString("output"); // Output PDF file path
				// These keys are read for every document and are required even when timestamping
				// is off, since getString throws on a missing key.
				String tsaUrl = config.getString("tsa"); // Timestamp Authority (TSA) server URL
				String tsaUsername = config.getString("tsaUser"); // Username for TSA authentication
				String tsaPassword = config.getString("tsaPass"); // Password for TSA authentication

				//Security checks:

				// Check the input file path is not the same as the output directory.
				File inputPdfFile = new File(inputPdfPath).getCanonicalFile(); // Get the canonical file for input
				File outputPdfFile = new File(outputPdfPath).getCanonicalFile(); // Get the canonical file for output
				// An output path that does not exist yet is not a directory, so it is treated as a
				// file name and its parent is checked.
				File outputDir = outputPdfFile.isDirectory() ? outputPdfFile : outputPdfFile.getParentFile(); // output may name a folder
		
				// Check if the file is already signed
				boolean alreadySigned = BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(inputPdfFile);
				if (alreadySigned) {
					Debug.error("Error: The file is already signed: " + inputPdfPath);
					// A continue or return inside this try still runs the finally block, so the
					// provider is removed on every skip path.
					continue;
				}
		
				// Check if output directory is writable
				if (!outputDir.canWrite()) {
					Debug.error("Error: Access denied for output file: " + outputPdfPath);
					continue;
				}
		
				// Ensure that input and output paths are different; stops processing of all remaining documents
				if (inputPdfFile.getParentFile().equals(outputDir)) {
					Debug.error("Error: The output directory cannot be the same as the input directory.");
					return;
				}


				String originalFileName = removeExtension(inputPdfPath);
				String originalExtension = getExtension(inputPdfPath);

				// PDF/A conversion
				Path tempConvertedPdf = processConversion(inputPdfFile, originalFileName);
				validatePDF(tempConvertedPdf.toFile(), toValidate);
				// Transparent image removal
				Path tempRemovedImage = removeImage(tempConvertedPdf.toFile(), doc);
				validatePDF(tempRemovedImage.toFile(), toValidate);

				// PDF signing
				Path signedFile = signPdf(tempRemovedImage.toFile(), originalFileName, config, doc, signing, toValidate);

				// Handle adding timestamp
				Debug.println("TSA URL: " + tsaUrl);
				Debug.println("TSA URL contains 'tsabase.ica.cz': " + tsaUrl.contains("tsabase.ica.cz"));
				if (tsaUrl.contains("tsabase.ica.cz")) {
					Debug.println("Gonna use CustomTrustStore truststore for ICA TSA");
					logDebug(config, "Gonna timestamp with custom ICA truststore");
					
					Debug.println("About to call CustomTrustManager.configureCustomTrustStore()");
					// This runs only when the TSA URL contains that host, and it must come before
					// embedTimestamp so the timestamp request sees it.
					CustomTrustManager.configureCustomTrustStore();
					Debug.println("CustomTrustManager.configureCustomTrustStore() completed successfully");
					} else {
						Debug.println("Gonna use default truststore for TSA");
					}
				
				Debug.println("toEmbeddTimeStamp value: " + toEmbeddTimeStamp);
				if (toEmbeddTimeStamp) {	
					Path timestampedFile = embedTimestamp(signedFile.toFile(), tsaUrl, tsaUsername, tsaPassword, originalFileName);
					// These JVM-wide properties are set after the timestamp request and before the
					// LT step. They stay set for every later document.
					applyNetworkTimeoutsAndProxy();
					Path ltFile = addValidationInformation(timestampedFile.toFile(), originalFileName);
					// Copy the final signed and validated file to the output directory
					copyAndCleanFiles(config, ltFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
				} else {
					// Copy the final signed file to the output directory without timestamping and validation information.
					copyAndCleanFiles(config, signedFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);

				}

			} catch (Exception e) {

				Debug.error("Error during the signing process:" + inputPdfPath + "\n"+ e.getMessage());
				// Rethrowing aborts the remaining documents; executeMain then logs the error and
				// exits with status 1.
				throw e;

			} finally {
				try {
					if (certWithKey != null) {
						// Errors while removing the provider are ignored so they cannot replace
						// the signing exception being rethrown.
						MacTokenManager.removeProviderIfExists(certWithKey.getProviderName());
					}
				} catch (Exception ignore) {}
			}
		}
	}

	/**
	 * Appends the original extension to the file path if it does not end with ".pdf".
	 *
	 * @param filePath          The file path.
	 * @param originalExtension The original file extension.
	 * @return The file path ending with ".pdf" or the original extension.
	 */
	private static Path ensurePdfExtension(Path filePath, String originalExtension) {
		String fileName = filePath.toString();
		// The check ignores case, so ".PDF" is kept. Otherwise the original extension is appended,
		// e.g. "out.txt" with ".pdf" becomes "out.txt.pdf".
		if (!fileName.toLowerCase().endsWith(".pdf")) {
			fileName += originalExtension; // Append the original extension if ".pdf" is not already set
		}
		return Paths.get(fileName);
	}

	/**
	 * Logs configuration details.
	 *
	 * @param config The JSON configuration object.
	 */
	private static void logConfig(JSONObject config) {
		logDebug(config, "Thumbprint: " + config.getString("thumbprint"));
		logDebug(config, "TSA URL: " + config.getString("tsa"));
		logDebug(config, "Reason: " + config.getString("reason"));
		logDebug(config, "Location: " + config.getString("location"));
		logDebug(config, "Contact: " + config.getString("contact"));
		logDebug(config, "Image Path: " + config.getString("image"));
	}

	/**
	 * Removes the file extension from the provided file path.
	 *
	 * @param filePath The file path to process.
	 * @return The file name without the extension.
	 */
	private static String removeExtension(String filePath) {
		String originalFileName = new File(filePath).getName(); // Get the file name
		int dotIndex = originalFileName.lastIndexOf("."); // Find the last dot in the file name
		// dotIndex > 0 keeps a leading-dot name such as ".report" whole. "a.tar.gz" yields
		// "a.tar".
		return dotIndex > 0 ? originalFileName.substring(0, dotIndex) : originalFileName;
	}

	/**
	 * Gets the extension of the provided file path.
	 *
	 * @param filePath The file path to process.
	 * @return The file extension or ".pdf" if none.
	 */
	private static String getExtension(String filePath) {
		String originalFileName = new File(filePath).getName();
		int dotIndex = originalFileName.lastIndexOf(".");
		// With no usable dot the extension defaults to ".pdf"; "a.tar.gz" yields ".gz".
		return dotIndex > 0 ? originalFileName.substring(dotIndex) : ".pdf";
	}

	/**
	 * Converts the input PDF to PDFA-3b format.
	 *
	 * @param inputPdfFile   The input PDF file.
	 * @param originalFileName The original file name without extension.
	 * @return The path to the converted file.
	 * @throws Exception If an error occurs during the conversion process.
	 */
	private Path processConversion(File inputPdfFile, String originalFileName) throws Exception {

		Path tempConvertedPdf = createTempFile("converted_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

		// Create converter and convert the input PDF to PDFA-3b format
		BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
		converter.convertToPDFA3b(_tempDir, inputPdfFile, tempConvertedPdf.toFile());
		return tempConvertedPdf;
	}

	

	/**
	 * Validates the provided PDF file.
	 *
	 * @param pdfFile       The PDF file to validate.
	 * @param toValidate Flag to validate the PDF.
	 * @throws Exception If validation fails.
	 */
	private void validatePDF(File pdfFile, boolean toValidate) throws Exception {

		// Perform reference validation if flag is true
		if (toValidate) {
			String norma = "3b";
			BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(pdfFile, pdfFile); // validate using VeraPDF PDF/A-3B validator

			if (useNACR) {
				// Validate using national repository 
				if (!BTPDFA3bNationalArchiveCZValidator.validatePDF(pdfFile, norma)) {
					// Only a false result from the national archive check aborts this document
					// here.
					throw new Exception("Validation failed for file: " + pdfFile.getAbsolutePath());
				}
			}

			Debug.println("PDF validated successfully.");
		}
	}



	/**
	 * Removes transparent images from the input PDF based on the provided parameters.
	 *
	 * @param convertedFile The input PDF file.
	 * @param doc           The JSON object containing image removal details.
	 * @return The path to the processed file.
	 * @throws IOException If an error occurs during image removal.
	 */
	private Path removeImage(File convertedFile, JSONObject doc) throws IOException {
		// Check if the document contains page number and image rectangle
		if (doc.has("page")) {
			// getInt throws if "page" is present but not numeric. A missing imageId becomes an
			// empty string.
			int page = doc.getInt("page");
			String imageId = doc.optString("imageId", "");
			

			if (doc.has("rect")) {
				JSONObject rect = doc.getJSONObject("rect");
				float x = rect.getFloat("x");
				float y = rect.getFloat("y");
				float width = rect.getFloat("width");
				float height = rect.getFloat("height");

				// Define the rectangle of the area
				Rectangle2D.Float rectToRemove = new Rectangle2D.Float(x, y, width, height);

				// Create a temporary file to store the result after image removal
				Path tempRemovedImage = createTempFile("removedimage_" + UUID.randomUUID().toString(), ".pdf");

				// Remove all images in the specified rectangle
				RemoveImagesFromPDF.removeImageById(convertedFile, tempRemovedImage.toFile(), page, imageId, rectToRemove);
				return tempRemovedImage; // Return the path to the modified file
			}
		}
		// The returned path is then the converted temp file itself. Removal happens only when both
		// "page" and "rect" are present.
		return convertedFile.toPath(); // Return the original path if no modifications were made
	}

	/**
	 * Signs the provided PDF file with the given configuration.
	 *
	 * @param removedImageFile The path to the PDF file after removing images.
	 * @param originalFileName The original file name for naming the temporary file.
	 * @param config           The JSON configuration object containing signature settings.
	 * @param doc              The JSON object containing document details.
	 * @param signing          The signing object used to perform the PDF signing.
	 * @param toValidate       Whether to validate the signed PDF.
	 * @return The path to the signed file.
	 * @throws Exception If an error occurs during the signing process.
	 */
	private Path signPdf(File removedImageFile, String originalFileName, JSONObject config, JSONObject doc, BTCreateVisibleSignatureWindowsStore signing, boolean toValidate) throws Exception {
		Debug.println("Starting PDF signing process...");
		Path signedFile = createTempFile("signed_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");


		// Retrieve the rectangle for the signature and create a Rectangle2D object
		Debug.println("Extracting rectangle data from JSON...");
		// Without a "rect" key the signature rectangle stays at 0, 0 with zero width and height.
		Rectangle2D.Double rect2D = new Rectangle2D.Double();

		//Check if user provided rect value for visualisation
		if (doc.has("rect")) {
			JSONObject rect = doc.getJSONObject("rect");
			double x = rect.getDouble("x");
			double y = rect.getDouble("y");
			double width = rect.getDouble("width");
			double height = rect.getDouble("height");
			rect2D = new Rectangle2D.Double(x, y, width, height);
		}

		// A missing "image" key throws here. An empty or nonexistent path only logs a message, and
		// signing goes on without an image.
		String imageFile = config.getString("image"); // Retrieve image file from config

		// Check if imageFile is null or empty before creating a File object
		if (imageFile != null && !imageFile.isEmpty()) {
			File file = new File(imageFile);

			// Check if the file exists using java.nio.file.Files
			if (Files.exists(file.toPath())) {
				Debug.println("Image file exists: " + imageFile);
				signing.setImageFile(file); // Set the image file for signing
			} else {
				Debug.println("File does not exist: " + imageFile);
			}
		} else {
			Debug.println("Invalid file path: " + imageFile);
		}


		//Set default page and imageId if not exists.
		if (!doc.has("page")) {
			// This writes the defaults into the caller's document object. removeImage has already
			// run by now, so a defaulted page never triggers image removal.
			doc.put("page", 1);
		}

		if (!doc.has("imageId")) {
			doc.put("imageId", 0);
		}

		// Perform signing using the provided details
		signing.signPDF(removedImageFile, signedFile.toFile(), doc.getInt("page") - 1, rect2D, "SignatureField1", config.getBoolean("toIncludeSignature"), config.getString("reason"), config.getString("location"), config.getString("contact")); // Sign the PDF

		Debug.println("PDF signing completed successfully.");


		if (toValidate) {
			Debug.println("Validation requested. Validating signed PDF...");
			// Validate the signed PDF
			validatePDF(signedFile.toFile(), toValidate);
			Debug.println("Validation completed.");
		}

		return signedFile;
	}


	/**
	 * Embeds a timestamp into the signed PDF.
	 *
	 * @param signedFile      The signed PDF file.
	 * @param tsaUrl          The URL of the timestamp authority.
	 * @param tsaUsername     The username for the TSA.
	 * @param tsaPassword     The password for the TSA.
	 * @param originalFileName The original file name for naming the temporary file.
	 * @return The path to the timestamped file.
	 * @throws IOException        If an I/O error occurs.
	 * @throws URISyntaxException If the TSA URL is invalid.
	 */
	private Path embedTimestamp(File signedFile, String tsaUrl, String tsaUsername, String tsaPassword, String originalFileName) throws IOException, URISyntaxException {
		Path tempSignedETS = createTempFile("signed_windowstore_ETS_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

		BTEmbedTimeStamp et = new BTEmbedTimeStamp(tsaUrl, tsaUsername, tsaPassword); // Create instance of timestamp embedding with TSA details
		et.embedTimeStamp(signedFile, tempSignedETS.toFile()); // Embed timestamp into the signed file

		return tempSignedETS;

	}

	/**
	 * Adds validation information (LT) to the timestamped PDF.
	 *
	 * @param timestampedFile  The PDF file with the timestamp.
	 * @param originalFileName The original file name for naming the temporary file.
	 * @return The path to the file with validation information.
	 * @throws IOException If an I/O error occurs.
	 */
	private Path addValidationInformation(File timestampedFile, String originalFileName) throws IOException {
		Path tempSignedLT = createTempFile("signed_windowstore_LT_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

		BTAddValidationInformationLT av = new BTAddValidationInformationLT(); // Instantiate validation information processor
		av.validateSignature(timestampedFile, tempSignedLT.toFile()); // Validate signature and add validation information

		return tempSignedLT;
		
	}

	private static Path safeResolve(Path base, String rawName) {
		if (rawName == null || rawName.isEmpty()) {
			throw new IllegalArgumentException("Filename cannot be null/empty");
		}

		// Remove trailing dots and spaces
		String clean = rawName.replaceAll("[\\s.]+$", "");

		// Replace illegal Windows characters: \ / : * ? " < > |
		clean = clean.replaceAll("[<>:\"/\\\\|?*]", "_");

		// If clean is empty after sanitization
		if (clean.isEmpty()) {
			clean = "_";
		}

		return base.resolve(clean);
	}



	/**
	 * Copies the final signed PDF to the output directory.
	 *
	 * @param sourceFile     The file to copy.
	 * @param outputPdfPath  The path to the output PDF file.
	 * @param originalExtension The original file extension.
	 * @throws IOException If an I/O error occurs.
	 */

	private static void copyAndCleanFiles(JSONObject config, File sourceFile, String outputPdfPath, String originalFileName, String originalExtension, boolean toDeleteFiles) throws IOException {
		File outFile = new File(outputPdfPath);
	    Path outPath = outFile.toPath();
	    Path destPath;

	    // Whether the output is a folder is decided at copy time; in that case the input's base
	    // name is used, without its extension.
	    if (Files.isDirectory(outPath)) {
	        // It's a directory -> build safe path from the original filename
			destPath = safeResolve(outPath, originalFileName);
	    } else {
	        // It's a file -> use it as is
	        destPath = outPath;
	    }

		// Ensure the correct output path has .pdf extension
		Path correctedOutputPdfPath = ensurePdfExtension(destPath, originalExtension);
	
		try {
			// Copy the file and replace if already exists
			Files.copy(sourceFile.toPath(), correctedOutputPdfPath, StandardCopyOption.REPLACE_EXISTING);
			Debug.println("Signed and validated file at: " + correctedOutputPdfPath);
		} catch (IOException e) {
			Debug.error("Error while copying the file: " + e.getMessage());
			throw e; // Rethrow the exception to indicate failure
		}
		
		
		// Clean up temporary files
		if (toDeleteFiles) {
			if (!sourceFile.delete()) {
				Debug.error("Failed to delete source file: " + sourceFile);
			}
		}
	}


	/**
	 * Creates a temporary file with the specified prefix and suffix.
	 *
	 * @param prefix The prefix for the temporary file name.
	 * @param suffix The suffix (extension) for the temporary file.
	 * @return The path to the created temporary file.
	 * @throws IOException If an I/O error occurs.
	 */
	private Path createTempFile(String prefix, String suffix) throws IOException {
		return Files.createTempFile(_tempDir, prefix, suffix);
	}

	/**
	 * Every encrypted config file depends on these exact bytes.
	 */
	private static final byte[] commonSalt = "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
	
	private static byte[] deriveKeyFromFileName(String filePath) throws Exception {
		// The secret is the path of the file
		// Use a common, fixed salt for all encryptions
		// Combine filePath and salt, then hash them to create the encryption key
		byte[] fileNameBytes = filePath.getBytes(StandardCharsets.UTF_8);
		// Changing the concatenation order, the UTF-8 encoding, the salt or the round count
		// changes every derived key, and existing encrypted config files will no longer decrypt.
		byte[] keyMaterial = new byte[fileNameBytes.length + commonSalt.length];
		System.arraycopy(fileNameBytes, 0, keyMaterial, 0, fileNameBytes.length);
		System.arraycopy(commonSalt, 0, keyMaterial, fileNameBytes.length, commonSalt.length);
		
		// Hash the combined key material using SHA-256
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] key = sha256.digest(keyMaterial);
		// The key is SHA-256 over the path bytes followed by the salt, then re-hashed 378 more
		// times, so 379 digests in all. Only the first 16 of the 32 bytes are kept, for AES-128.
		// The exact path string from the command line is part of the key, so the same file opened
		// through a relative instead of an absolute path yields a different key.
		for (int i = 0; i < 378; i++) { key = sha256.digest(key); } // additional hashing rounds
		// Return the first 16 bytes for AES-128
		return Arrays.copyOf(key, 16);
	}

	public static String decryptConfigFile(String encryptedFilePath) throws Exception {
		// Read the encrypted file
		byte[] fileContent = Files.readAllBytes(Paths.get(encryptedFilePath));

		// Retrieve the decryption key based on the file name
		byte[] key = deriveKeyFromFileName(encryptedFilePath);

		// Extract the IV (first 16 bytes of the file)
		byte[] iv = new byte[16];
		// The file layout is a 16-byte IV followed by the ciphertext. A file shorter than 16 bytes
		// makes this copy throw an IndexOutOfBoundsException.
		System.arraycopy(fileContent, 0, iv, 0, 16);

		// Extract the encrypted data (the rest of the file content after the IV)
		byte[] encryptedData = new byte[fileContent.length - 16];
		// The ciphertext length must be a multiple of 16 for CBC, or doFinal throws an
		// IllegalBlockSizeException. A wrong key usually shows up as a BadPaddingException.
		System.arraycopy(fileContent, 16, encryptedData, 0, encryptedData.length);

		// Create the secret key and IV parameters
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		// Create a cipher for AES decryption
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		// Initialize the cipher in decryption mode
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

		// Decrypt the data
		byte[] decryptedData = cipher.doFinal(encryptedData);

		// Convert decrypted bytes into a string
		return new String(decryptedData, StandardCharsets.UTF_8);
	}

	// Network timeout and proxy configuration
	private static void applyNetworkTimeoutsAndProxy() {
		Debug.println("Applying network timeout and proxy settings...");
		// The LDAP and sun.net values are in milliseconds, so 5000 means 5 s. The OCSP and CRL
		// values below are in seconds: 5 s to connect and 15 s to read a CRL.
		System.setProperty("com.sun.jndi.ldap.connect.timeout", "5000");
		System.setProperty("com.sun.jndi.ldap.read.timeout", "5000");
		System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
		System.setProperty("sun.net.client.defaultReadTimeout", "5000");
		System.setProperty("com.sun.security.ocsp.timeout", "5");
		System.setProperty("com.sun.security.crl.timeout", "5");
		System.setProperty("com.sun.security.crl.readtimeout", "15");

		// Respect system proxy configuration if available
		System.setProperty("java.net.useSystemProxies", "true");
	}

}
