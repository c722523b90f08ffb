package bt.signer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;

public class PdfImageDumper {

	public PdfImageDumper(PdfImageProcessor processor) {
		throw new UnsupportedOperationException("issue #5");
	}

	public List<PdfImageProcessor.ImageDataDump> getImages(String pdfPath, Path tempDir) throws IOException {
		throw new UnsupportedOperationException("issue #5");
	}

	public JSONArray getImagesAsArray(List<PdfImageProcessor.ImageDataDump> imageDataDumps, String inputPdfPath) {
		throw new UnsupportedOperationException("issue #5");
	}
}
