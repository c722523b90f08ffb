package bt.signer;

public class PdfImageProcessor {

	public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) {
		throw new UnsupportedOperationException("issue #5");
	}

	public static class ImageDataDump {
	}
}
