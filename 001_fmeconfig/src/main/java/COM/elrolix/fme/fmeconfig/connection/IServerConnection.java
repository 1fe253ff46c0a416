/*
 * Defines what callers use against the server's configuration migration API, whatever API version
 * the server speaks. getContentFilter lists category names, and exportPackage takes a list of such
 * names as its filter. The four version accessors are described as values reported by the server.
 * In the shown implementations they all read from the accessor that getProperties returns.
 * importPackage takes a package zip and a mode string that is passed on to the server.
 */
package COM.elrolix.fme.fmeconfig.connection;

import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.io.File;
import java.util.List;

/**
 * Used to access the FME Server configuration migration API.
 */
public interface IServerConnection {
	/**
	 * Returns a list of valid import/export Category names.
	 *
	 * @return A list of {@link COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants} category names.
	 */
	public List<String> getContentFilter() throws FMEException;

	/**
	 * Returns properties from the FME Configuration API in the form of a {@link IFMEPropertyAccessor}.
	 * Where the server does not report properties, a default set is built.
	 *
	 * @return a {@link IFMEPropertyAccessor}
	 * @throws FMEException
	 */
	public IFMEPropertyAccessor getProperties() throws FMEException;

	/**
	 * Exports and parses an FME Configuration Package.
	 *
	 * @param filter List of category names to filter exported data.
	 * @return {@link IFMEConfigurationPackage}
	 */
	public IFMEConfigurationPackage exportPackage(List<String> filter) throws FMEException;

	/**
	 * Imports an FME Configuration Package.
	 *
	 * @param pkgFile package .zip file
	 * @param mode Import mode passed to the server.
	 */
	public void importPackage(File pkgFile, String mode) throws FMEException;

	/**
	 * Returns the configuration format version reported by the server.
	 * @return Format version.
	 */
	public String getFormatVersion() throws FMEException;

	/**
	 * Returns the version of FME Server.
	 *
	 * @return Server version.
	 */
	public String getServerVersion() throws FMEException;

	/**
	 * Returns a string representing the Schema version.
	 *
	 * @return Schema version.
	 */
	public String getSchemaVersion() throws FMEException;

	/**
	 * Returns a string representing the API version.
	 *
	 * @return API version.
	 */
	public String getApiVersion() throws FMEException;

	/**
	 * Redeclared here so implementations describe the connection. ServerConnection returns the
	 * host URI of its HttpConnection.
	 */
	public String toString();
}
