package bt.signer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class QRCodeProcessor {

	// Images whose shorter side is below this many pixels are upscaled by an integer factor
	private static final int MIN_SIDE = 400;
	// ... but never beyond this many pixels on the longer side
	private static final int MAX_SIDE = 4000;
	// White quiet zone added around the image, in pixels
	private static final int MARGIN = 16;

	/**
	 * Only QR codes are looked for; TRY_HARDER trades speed for finding codes in harder images.
	 */
	private static final Map<DecodeHintType, Object> HINTS = Map.of(
			DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE),
			DecodeHintType.TRY_HARDER, Boolean.TRUE);

	/**
	 * Decodes a QR code from an image.
	 *
	 * @param image The image, possibly transparent.
	 * @return The QR code text, or null if the image holds no readable QR code.
	 */
	public String decode(BufferedImage image) {
		// For a 100x80 image, ceil(400/80) = 5 and 4000/100 = 40, so the scale is 5 and the image
		// becomes 500x400. A 20000x1 image gives 4000/20000 = 0, and the outer max keeps the scale
		// at 1.
		int scale = Math.max(1, Math.min((int) Math.ceil(MIN_SIDE / (double) Math.min(image.getWidth(), image.getHeight())),
				MAX_SIDE / Math.max(image.getWidth(), image.getHeight())));
		int width = image.getWidth() * scale;
		int height = image.getHeight() * scale;

		// Draw on a white RGB canvas so transparent pixels become white
		BufferedImage canvas = new BufferedImage(width + 2 * MARGIN, height + 2 * MARGIN, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		g.drawImage(image, MARGIN, MARGIN, width, height, null);
		g.dispose();

		try {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(canvas)));
			// The reader reports every failure, whether the code is unreadable or absent, as
			// NotFoundException.
			return new MultiFormatReader().decode(bitmap, HINTS).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
