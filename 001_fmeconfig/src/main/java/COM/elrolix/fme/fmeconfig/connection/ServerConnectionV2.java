/*
 * Talks to servers whose properties resource reports a version 2.0 or 3.0 API. The properties
 * arrive through the constructor, so no lazy loading is needed. Exports send the requested
 * categories as a filter wrapped in an xml element. The response body is saved to the helper's
 * package file and opened as a zip into the helper's temp folder. Imports upload a zip with PUT
 * and an import mode query parameter, and category names come from the filter resource.
 */
package COM.elrolix.fme.fmeconfig.connection;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.Logger;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Connection for the version 2 configuration migration API.
 */
public class ServerConnectionV2 extends ServerConnection {

	private static final String kURLImportPackage = kURLMig + "/import";
	private static final String kURLExportPackage = kURLMig + "/export";
	private static final String kURLContentFilter = kURLMig + "/filter";
	/**
	 * Root element of the export request body. The serialized filter is placed inside it.
	 */
	private static final String kXmlWrapperElement = "xml";
	private static final String kFilterElement = "filter";
	private static final String kImportModeParam = "import_mode";

	public ServerConnectionV2(FMEConfigurationHelper helper, Logger logger, HttpConnection client, IFMEPropertyAccessor properties) {
		super(helper, logger, client, properties);
	}

	public List<String> getContentFilter() throws FMEException {
		Document doc = executeReceiveXML(buildGetRequest(kURLContentFilter));
		// Reads the filter element under the response root. Only its direct children become
		// category names.
		IFMEConfigurationFilter filter = FMEConfigurationPackageFactory.buildFilter(doc.getRootElement().selectSingleNode(kFilterElement));
		List<String> categories = new ArrayList<String>(5);
		for (IFMEConfigurationFilter categoryFilter : filter.getChildren())
			categories.add(categoryFilter.getName());
		return categories;
	}

	@Override
	public IFMEConfigurationPackage exportPackage(List<String> filters) throws FMEException {
		// Build request
		HttpPost request = buildPostRequest(kURLExportPackage);

		// Add filter
		IFMEConfigurationFilter filter = getFilter(filters);
		// The body is a new document whose xml root wraps the serialized filter.
		Element root = DocumentHelper.createElement(kXmlWrapperElement);
		Document doc = DocumentHelper.createDocument(root);
		root.add(FMEConfigurationPackageFactory.serializeFilterElement(filter));
		HttpEntity content = buildXmlStringEntity(doc.asXML());
		request.setEntity(content);

		// The download writes over whatever is already at this path, because receiveFile truncates
		// the file it opens.
		File pkgFile = helper_.getPackageFile();
		// Execute request
		executeReceiveFile(request, pkgFile);

		// Parse package
		try {
			// Factory failures are rewrapped, so callers deal only with FMEException.
			return FMEConfigurationPackageFactory.fromZip(pkgFile, helper_.getTempFolder().getAbsolutePath());
		} catch (FMEConfigurationException e) {
			throw new FMEException(kMsgUnableToOpenPackage, e.getMessage());
		}
	}

	@Override
	public void importPackage(File pkgFile, String mode) throws FMEException {

		// build request
		HttpPut request = buildPutRequest(kURLImportPackage, new String[] {kImportModeParam, mode});
		// The zip file is sent as the PUT body, and mode becomes the import_mode query parameter.
		// The response text is read and then discarded, so only the status check decides success.
		HttpEntity packageFile = new FileEntity(pkgFile, "application/zip");
		request.setEntity(packageFile);

		// execute request
		executeReceiveString(request);
	}

	private IFMEConfigurationFilter getFilter(List<String> filters) {
		// Each category name is added beneath a filter named root. An empty list gives a root with
		// no children.
		IFMEConfigurationFilter filter = new FMEConfigurationFilter("root");
		for (String filterStr : filters)
			filter.add(filterStr);
		return filter;
	}
}
