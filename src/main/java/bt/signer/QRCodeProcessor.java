package bt.signer;


public class QRCodeProcessor {
}
