/*
 * Turns a user-entered server address into a java.net.URL whose scheme and port are always set. A
 * single regex splits the text into an optional scheme, the host, an optional port and an optional
 * path. Missing parts get defaults, so HttpConnection can build an exact host and port from the
 * result.
 */
package COM.elrolix.fme.fmeconfig.connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an HTTP URL.
 */
public class HttpURLParser {
	private static final String kHttp = "http";
	private static final String kHttps = "https";
	private static final int kHttpDefaultPort = 80;
	private static final int kHttpsDefaultPort = 443;

	// This pattern matches most HTTP URLs.
	// It specifically supports:
    //     Optional protocol.
    //     IPv6 addresses in square brackets.
    //     Host names that contain numbers.
    //     A trailing slash after the path.
    // It specifically does NOT support:
    //     User:password
    // It makes no attempt to validate host names or IP addresses.
	private static final Pattern urlPattern = Pattern.compile("^[\\s]*(?:(https?)://)?([^/:]+|\\[[^\\[]+])(?::([0-9]+))?((?:/[^/]+?)+)*/?[\\s]*$");

	/**
	 * Parses an HTTP URL.
	 * @param url
	 */
	public static URL parse(String url) throws MalformedURLException {
		// matches() needs the whole string to fit the pattern, which itself absorbs leading and
		// trailing whitespace.
		Matcher matcher = urlPattern.matcher(url);

		if (!matcher.matches()) {
			throw new MalformedURLException("Unable to parse URL " + url);
		}

		String schemeString = matcher.group(1);

		String scheme = (schemeString == null) ? kHttp : schemeString;
		String host = matcher.group(2);

		// The default port follows the scheme: https gives 443, and anything else gives 80.
		int port = scheme.equals(kHttps) ? kHttpsDefaultPort : kHttpDefaultPort;
		String portString = matcher.group(3);
		if (portString != null) {
			port = Integer.valueOf(portString);
			if ((schemeString == null) && port == kHttpsDefaultPort) {
				scheme = kHttps;
			}
		}

		String path = matcher.group(4);
		// The path is empty when none is given. A trailing slash is matched outside group 4, so
		// server/fmerest/ yields the path /fmerest.
		path = (path == null) ? "" : path;

		return new URL(scheme, host, port, path);
	}
}
