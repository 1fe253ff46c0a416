/*
 * Talks to servers that answer the properties request with an error, using the capabilities
 * resource for both categories and version data. Exports take two phases. A POST to the export
 * resource returns a package description whose items reference files. fetchAllFiles then downloads
 * each file by its URI into a local file, walking child items recursively. The server supplies no
 * properties, so getProperties builds them on first use and caches them in properties_. Every
 * import call fails with an FMEException.
 */
package COM.elrolix.fme.fmeconfig.connection;

import COM.elrolix.fme.fmeconfig.FMEConfigurationHelper;
import COM.elrolix.fme.fmeconfig.Logger;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Connection for the version 1 configuration migration API.
 */
public class ServerConnectionV1 extends ServerConnection {

	private static final String kURLExport = kURLMig + "/export";
	private static final String kURLExportFile = kURLMig + "/exportfile";
	private static final String kURLGetCapabilities = kURLMig + "/capabilities";
	private static final String kURLParamKeyDetailLevel = "opt_detaillevel";

	private static final String kDetailLevelInfinite = "-1";

	private static final String kDataVersionElement = "dataversion";

	public ServerConnectionV1(FMEConfigurationHelper helper, Logger logger, HttpConnection client, IFMEPropertyAccessor properties) {
		super(helper, logger, client, properties);
	}

	/**
	 * Category names are the top-level items of the package element in the capabilities document.
	 * Nested items are not listed.
	 */
	public List<String> getContentFilter() throws FMEException {
		Document doc = executeReceiveXML(buildGetRequest(kURLGetCapabilities));
		Node pkgNode = doc.getRootElement().selectSingleNode(kPackageElement);
		// getProperties may itself fetch capabilities a second time while properties_ is still
		// null.
		IFMEConfigurationPackage pkg = FMEConfigurationPackageFactory.buildPackage(pkgNode, getProperties());
		List<String> categories = new ArrayList<String>(5);
		for(IFMEConfigurationItem item : pkg.getItems())
			categories.add(item.getName());
		return categories;
	}

	public IFMEConfigurationPackage exportPackage(List<String> filter) throws FMEException {
		// Add request parameters
		HttpPost request = buildPostRequest(kURLExport, new String[] { kURLParamKeyDetailLevel, kDetailLevelInfinite });
		// Add package filter
		FMEConfigurationPackage filterPkg = new FMEConfigurationPackage(getProperties());
		// Each requested category becomes an item named "categories" whose value is that category.
		// An empty list sends a package with no items.
		for (String category : filter)
			filterPkg.addItem(new FMEConfigurationItem("categories", category));
		HttpEntity content = buildXmlStringEntity(FMEConfigurationPackageFactory.serializePackage(filterPkg));
		request.setEntity(content);
		// Execute request
		Document doc = executeReceiveXML(request);
		// Parse package
		Node pkgNode = doc.getRootElement().selectSingleNode(kPackageElement);
		// Files listed in the response are not local yet. The loop below downloads them and
		// attaches each one to its item.
		IFMEConfigurationPackage pkg = FMEConfigurationPackageFactory.buildPackage(pkgNode, getProperties());
		for (IFMEConfigurationItem item : pkg.getItems())
			fetchAllFiles(item);
		return pkg;
	}

	public void importPackage(File pkgFile, String mode) throws FMEException {
		// Every call fails with kMsgServer2013NotSupported.
		throw new FMEException(kMsgServer2013NotSupported);
	}

	/**
	 * Depth-first: an item's own files are fetched before its children's. A failed download throws
	 * and leaves files already downloaded in place.
	 */
	private void fetchAllFiles(IFMEConfigurationItem item) throws FMEException {
		// Fetch files
		for (IFMEConfigurationItemFile itemFile : item.getFiles()) {
			File file = helper_.getUniqueFile(itemFile.getName());
			// The item's URI is appended to the exportfile path, and buildGetRequest then adds
			// /.xml. For example, the URI /a gives
			// /fmerest/configuration/migration/exportfile/a/.xml.
			executeReceiveFile(buildGetRequest(kURLExportFile + itemFile.getURI()), file);
			itemFile.setFile(file);
		}
		// Fetch children files
		for (IFMEConfigurationItem child : item.getItems()) {
			fetchAllFiles(child);
		}
	}

	// Returns the data version, or "0" if the element is missing
	private String extractServerVersion(Node root) {
		Node versionNode = root.selectSingleNode(kDataVersionElement);
		if (versionNode == null)
			return "0";
		// getStringValue returns the text of the node and all of its descendants.
		return versionNode.getStringValue();
	}

	@Override
	public IFMEPropertyAccessor getProperties() throws FMEException {

		// Runs once per connection. Later calls return the cached accessor without sending a
		// request.
		if (properties_ == null) {
			// Get capabilities
			Document doc = executeReceiveXML(buildGetRequest(kURLGetCapabilities));

			// Define default properties for V1
			properties_ = new FMEPropertyAccessor();
			// The API version is the client's own constant, not a value from the server.
			properties_.setProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION", kAPIVersion);
			properties_.setProperty("CONFIG_MIGRATION", "CONFIG_FORMAT_VERSION", "1.0");
			properties_.setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION", "1.0");
			// Only the server version comes from the server. Format and schema are fixed at 1.0.
			properties_.setProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION", extractServerVersion(doc.getRootElement()));
		}
		return properties_;
	}
}
