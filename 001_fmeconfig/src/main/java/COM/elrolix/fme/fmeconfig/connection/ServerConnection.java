/*
 * Shared base for the versioned migration connections: it probes the server, picks a
 * version-specific subclass, and supplies request builders and response readers. getConnection
 * sends three GETs in order over one HttpConnection: the REST root, the migration root, then the
 * properties resource. The outcome picks ServerConnectionV2, ServerConnectionV1 or an
 * unsupported-version error. Subclasses build requests with the build*Request helpers and send
 * them through the execute* helpers. Those helpers check the status code, then read the body as a
 * string, an XML document or a file. The version getters all go through getProperties, which a
 * subclass may override to fill properties_ lazily.
 */
package COM.elrolix.fme.fmeconfig.connection;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.IFMEConfigConstants;
import COM.elrolix.fme.fmeconfig.Logger;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fme.fmeconfig.exception.FMEServerException;
import COM.elrolix.fme.fmeconfig.exception.FMEServerSecurityException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * Base class for connections to the FME Server configuration migration API.
 */
public abstract class ServerConnection implements IFMEConfigConstants, IServerConnection, IFMEConfigurationConstants {

	protected static final String kURLSeparator = "/";
	protected static final String kURLRest = "/fmerest";
	protected static final String kURLMig = kURLRest + "/configuration/migration";
	protected static final String kURLProperties = kURLMig + "/properties";
	protected static final String kURLFormatXML = ".xml";
	protected static final String kPackageElement = "package";
	/**
	 * XPath to the error text in a server error body, read by extractServerException.
	 */
	protected static final String kXPathException = "/serviceResponse/statusInfo/message";

	protected final Logger logger_;
	protected final FMEConfigurationHelper helper_;
	protected final HttpConnection client_;
	/**
	 * Not final, because ServerConnectionV1 receives null here and fills it on the first
	 * getProperties call.
	 */
	protected IFMEPropertyAccessor properties_;

	/**
	 * isReader narrows which API versions are accepted. A reader accepts only 2.0, while a
	 * non-reader accepts 2.0 or 3.0. Any other version reported by the properties resource raises
	 * kMsgServerVersionNotSupported.
	 */
	public static IServerConnection getConnection(FMEConfigurationHelper helper, Logger logger, boolean isReader) throws FMEException {

		HttpConnection httpClient = new HttpConnection(helper.dataset, helper.user, helper.password, helper.verifySSL);
		logger.logInfo(kMsgConnectingToServerInfo, httpClient.toString());

		// test server
		HttpResponse response = httpClient.executeRequest(buildGetRequest(kURLRest));
		// A rejected status here propagates as thrown by checkReturnCode.
		checkReturnCode(response);
		// Consuming the unused body releases the connection before the next probe is sent on the
		// same client.
		consumeQuietly(response.getEntity());

		// test plugin
		response = httpClient.executeRequest(buildGetRequest(kURLMig));
		// A 400, 404 or 500 on the migration root is reported as an unsupported server version
		// rather than as a server error.
		try {
			checkReturnCode(response);

		} catch (FMEServerException e) {
			// Configuration migration plugin is not available
			throw new FMEException(kMsgServerVersionNotSupported);
		}
		consumeQuietly(response.getEntity());

		// If checkReturnCode throws an FMEServerException here, the server is treated as version
		// 1. The properties are passed as null, and V1 builds them from its capabilities resource.
		try {
			// test default API version
			response = httpClient.executeRequest(buildGetRequest(kURLProperties));
			checkReturnCode(response);
			IFMEPropertyAccessor properties = extractProperties(response);

			String apiVersion = properties.getProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION");
			// Example: a writer against a server reporting 3.0 gets V2, while a reader against the
			// same server reaches the unsupported-version throw.
			if (!isReader && ("3.0".equals(apiVersion) || "2.0".equals(apiVersion))) {
				return new ServerConnectionV2(helper, logger, httpClient, properties);
			}
			else if (isReader && "2.0".equals(apiVersion)) {
				return new ServerConnectionV2(helper, logger, httpClient, properties);
			}
			throw new FMEException(kMsgServerVersionNotSupported);

		} catch (FMEServerException e) {
			// Properties request failed: fall back to the version 1 API
			return new ServerConnectionV1(helper, logger, httpClient, null);
		}
	}

	protected ServerConnection(FMEConfigurationHelper helper, Logger logger, HttpConnection client, IFMEPropertyAccessor properties) {
		logger_ = logger;
		helper_ = helper;
		client_ = client;
		properties_ = properties;
	}

	public String toString() {
		return client_.toString();
	}

	/* (non-Javadoc)
	 * @see IServerConnection#getProperties()
	 */
	public IFMEPropertyAccessor getProperties() throws FMEException {
		// Returns the field as stored. The version getters below call this method rather than
		// reading the field, so they also get a subclass's lazily built properties.
		return properties_;
	}

	/* (non-Javadoc)
	 * @see IServerConnection#getFormatVersion()
	 */
	public String getFormatVersion() throws FMEException {
		return getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_FORMAT_VERSION");
	}

	/* (non-Javadoc)
	 * @see IServerConnection#getServerVersion()
	 */
	public String getServerVersion() throws FMEException {
		return getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION");
	}

	/* (non-Javadoc)
	 * @see IServerConnection#getSchemaVersion()
	 */
	public String getSchemaVersion() throws FMEException {
		return getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION");
	}

	/* (non-Javadoc)
	 * @see IServerConnection#getApiVersion()
	 */
	public String getApiVersion() throws FMEException {
		return getProperties().getProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION");
	}

	protected static HttpPost buildPostRequest(String request) {
		return buildPostRequest(request, null);
	}

	/**
	 * Every request URL is the base plus /.xml, for example
	 * /fmerest/configuration/migration/export/.xml, with any parameters appended by addParams.
	 */
	protected static HttpPost buildPostRequest(String request, String[] params) {
		return new HttpPost(addParams(request + kURLSeparator + kURLFormatXML, params));
	}

	protected static HttpPut buildPutRequest(String request) {
		return buildPutRequest(request, null);
	}

	protected static HttpPut buildPutRequest(String request, String[] params) {
		return new HttpPut(addParams(request + kURLSeparator + kURLFormatXML, params));
	}

	protected static HttpGet buildGetRequest(String request) {
		return buildGetRequest(request, null);
	}

	protected static HttpGet buildGetRequest(String request, String[] params) {
		return new HttpGet(addParams(request + kURLSeparator + kURLFormatXML, params));
	}

	/**
	 * params holds alternating key and value entries. A null, empty or odd-length array adds
	 * nothing. Example: {"k1","v1","k2","v2"} on /x/.xml gives /x/.xml?k1=v1&k2=v2. The loop
	 * leaves a trailing &, which the substring call removes.
	 */
	protected static String addParams(String url, String[] params) {
		if (params != null && params.length != 0 && params.length % 2 == 0) {
			url += "?";
			for (int i = 0 ; i < params.length ; i += 2) {
				url += params[i] + "=" + params[i + 1] + "&";
			}
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Only these five codes throw. Every other status returns normally and the caller goes on to
	 * read the body.
	 */
	protected static void checkReturnCode(HttpResponse response) throws FMEException {
		int statusCode = response.getStatusLine().getStatusCode();
		switch (statusCode) {
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_UNAUTHORIZED:
				// Reading the error text consumes the response body before the exception is
				// thrown.
				throw new FMEServerSecurityException(kMsgServerUnauthorized, extractServerException(response));
			case HttpStatus.SC_BAD_REQUEST:
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				throw new FMEServerException(kMsgServerError, extractServerException(response));
		}
	}

	/**
	 * Returns the message text from an XML error body. When the body cannot be read or parsed, or
	 * lacks that element, it returns an empty string rather than throwing.
	 */
	protected static String extractServerException(HttpResponse response) throws FMEException {
		String exceptionText = "";

		Document document;
		try {
			document = receiveXML(response);
		} catch (FMEException e) {
			// body is not a readable XML service response
			return exceptionText;
		}

		Node node = document.selectSingleNode(kXPathException);
		if (node != null) {
			exceptionText = node.getText();
		}
		return exceptionText;
	}

	protected static IFMEPropertyAccessor extractProperties(HttpResponse response) throws FMEException {
		Document doc = receiveXML(response);
		return FMEConfigurationPackageFactory.buildProperties(doc.getRootElement());
	}

	/**
	 * The execute* helpers share one order: send, check the status, then read. A rejected status
	 * throws before the body is read as payload.
	 */
	protected String executeReceiveString(HttpRequest request) throws FMEException {
		HttpResponse response = client_.executeRequest(request);
		checkReturnCode(response);
		return receiveString(response);
	}

	protected static String receiveString(HttpResponse response) throws FMEException {
		InputStream stream = null;
		try {
			stream = response.getEntity().getContent();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return IOUtils.toString(stream, "UTF-8");

		} catch (IOException e) {
			throw new FMEException(kMsgServerUnableReceiveResponse, e.getMessage());
		} finally {
			// Closing in finally releases the stream even when reading it fails.
			IOUtils.closeQuietly(stream);
		}
	}

	protected Document executeReceiveXML(HttpRequest request) throws FMEException {
		HttpResponse response = client_.executeRequest(request);
		checkReturnCode(response);
		return receiveXML(response);
	}

	protected static Document receiveXML(HttpResponse response) throws FMEException {
		try {
			// The whole body is buffered into a string before it is parsed.
			return DocumentHelper.parseText(receiveString(response));

		} catch (DocumentException e) {
			throw new FMEException(kMsgServerInvalidXMLReceived, e.getMessage());
		}
	}

	protected File executeReceiveFile(HttpRequest request, File file) throws FMEException {
		HttpResponse response = client_.executeRequest(request);
		checkReturnCode(response);
		receiveFile(response, file);
		// Returns the same File that was passed in, now holding the response body.
		return file;
	}

	protected static void receiveFile(HttpResponse response, File file) throws FMEException {
		OutputStream oStream = null;
		InputStream iStream = null;
		try {
			// The file is opened before the body stream, so it is created or truncated even if
			// getting the content then fails.
			oStream = new FileOutputStream(file);
			iStream = response.getEntity().getContent();
			IOUtils.copy(iStream, oStream);

		} catch (IOException e) {
			throw new FMEException(kMsgServerUnableReceiveResponse, e.getMessage());
		} finally {
			IOUtils.closeQuietly(oStream);
			IOUtils.closeQuietly(iStream);
		}
	}

	/**
	 * Used only between the probe requests in getConnection, whose bodies are not needed.
	 */
	private static void consumeQuietly(HttpEntity entity) {
		try {
			EntityUtils.consume(entity);
		} catch (IOException e) {
		}
	}

	protected StringEntity buildXmlStringEntity(String content) throws FMEException {
		try {
			return new StringEntity(content, "application/xml", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new FMEException(kMsgUTF8EncodingNotSupported);
		}
	}
}
