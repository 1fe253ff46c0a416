/*
 * Wraps one Apache HttpClient bound to a single FME Server host, with basic credentials loaded
 * before any request is sent. The constructor parses the host string through HttpURLParser and
 * builds an HttpHost from its scheme, host and port. It registers the user and password for that
 * host and port, and it seeds a per-connection context whose auth cache already holds a basic
 * scheme for the host. executeRequest always sends to that host with that shared context, so
 * callers pass only a relative request path. Failures reach callers as
 * FMEServerConnectionException rather than as raw I/O exceptions.
 */
package COM.elrolix.fme.fmeconfig.connection;

import COM.elrolix.fme.fmeconfig.IFMEConfigConstants;
import COM.elrolix.fme.fmeconfig.exception.FMEServerConnectionException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * HTTP connection implementation, using Apache HttpClient.
 */
public class HttpConnection implements IFMEConfigConstants {

	private final HttpClient httpClient_;
	/**
	 * Shared by every request. It carries the credentials and the auth cache, so the basic scheme
	 * goes out with the first request instead of waiting for a 401 challenge.
	 */
	private final HttpClientContext localContext_;
	/**
	 * Every request is sent to this host. It keeps only scheme, host and port, so any path in the
	 * parsed URL is dropped, and request paths are taken as given.
	 */
	private final HttpHost host_;

	private final String kHttps = "https";

	/**
	 * Creates a new HTTP connection.
	 *
	 * @param hostname Full URL of the FME Server host.
	 * @param user
	 * @param password
	 * @param verifySSL If true, will verify SSL certificates
	 * @throws FMEServerConnectionException
	 */
	HttpConnection(String hostname, String user, String password, boolean verifySSL) throws FMEServerConnectionException {

		URL url;
		try {
			url = HttpURLParser.parse(hostname);
		} catch (MalformedURLException e) {
			// Reports the raw input rather than the parser's message, so the user sees the text
			// they entered.
			throw new FMEServerConnectionException(kMsgInvalidURLFormat, hostname);
		}

		// The port is always set here, because the parser fills in 80 or 443 when none is given.
		// That lets the AuthScope below match an exact port.
		this.host_ = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
		boolean isHttps = kHttps.equals(url.getProtocol());

		HttpClientBuilder builder = HttpClientBuilder.create();

		final CredentialsProvider basicAuth = new BasicCredentialsProvider();
		// The credentials are scoped to this host and port only.
		basicAuth.setCredentials(
				new AuthScope(host_.getHostName(), host_.getPort()),
				new UsernamePasswordCredentials(user, password));
		builder.setDefaultCredentialsProvider(basicAuth);

		// Applies only to https. For plain http the verifySSL flag has no effect.
		if (isHttps && !verifySSL) {
			setSSLCertificatesDisabledSocketFactory(builder);
		}

		localContext_ = HttpClientContext.create();
		localContext_.setCredentialsProvider(basicAuth);

		final AuthCache authCache = new BasicAuthCache();
		// Registering a BasicScheme for the host ahead of time makes the client send the
		// Authorization header with the first request.
		authCache.put(host_, new BasicScheme());
		localContext_.setAuthCache(authCache);

		// Built last, so the socket factory that may have been set above is included.
		httpClient_ = builder.build();
	}

	/**
	 * Executes a request on the connected host and returns an HTTP response.
	 *
	 * @param request
	 * @return HTTP response. Caller is responsible for consuming the response entity.
	 * @throws FMEServerConnectionException
	 */
	public HttpResponse executeRequest(HttpRequest request) throws FMEServerConnectionException {
		try {
			// The shared context is passed every time so the auth cache stays in effect for all
			// calls.
			return httpClient_.execute(host_, request, localContext_);
		} catch (SSLPeerUnverifiedException e) {
			// This catch must come before IOException, since SSLPeerUnverifiedException is a
			// subclass of it. It gives a distinct certificate message that names the host.
			throw new FMEServerConnectionException(kMsgSSLCertificateUnverified, host_.toString());
		} catch (IOException e) {
			throw new FMEServerConnectionException(kMsgServerNotAccessible, e.getMessage());
		}
	}

	public void setSSLCertificatesDisabledSocketFactory(HttpClientBuilder builder) {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			X509TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			HostnameVerifier verifier = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			ctx.init(null, new TrustManager[]{tm}, null);
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(ctx, verifier));
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		// Gives scheme, host and explicit port. ServerConnection logs this text when it connects.
		return host_.toURI();
	}
}
