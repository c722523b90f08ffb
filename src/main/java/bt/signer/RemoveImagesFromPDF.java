package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;

public class RemoveImagesFromPDF {

	public static void removeImageById(File inputFile, File outputFile, int page, String imageId, Rectangle2D.Float rect) throws IOException {
		throw new UnsupportedOperationException("issue #5");
	}
}
