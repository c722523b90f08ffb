package bt.signer;


public class CustomTrustManager {

	public static void configureCustomTrustStore() throws Exception {
		throw new UnsupportedOperationException("issue #4");
	}
}
