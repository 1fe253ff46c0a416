/*
 * Returns a new TLS SSLContext on each call; the flag only decides which trust managers it is
 * initialised with. Passing null to init makes the JDK use its default key managers, trust
 * managers and random source.
 */
package COM.elrolix.fme.factory.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context for secure WebSocket connections: the JDK's default trust when
 * certificates are verified, else a trust manager that accepts every certificate.
 */
public class SSLContextFactory {

	public static SSLContext getContext(boolean verifyCertificates) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		if (verifyCertificates) {
			ctx.init(null, null, null);
		} else {
			// Both check methods return without throwing and the issuer list is empty, so no chain
			// is ever rejected.
			X509TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			// The key managers and the random source still come from the JDK defaults; only the
			// trust side is replaced.
			ctx.init(null, new TrustManager[]{tm}, null);
		}
		return ctx;
	}
}
