/*
 * Builds the DB2 JDBC URL and login properties from mapping-file directives. Explicitly specified
 * connection settings take priority in both methods. Otherwise the URL is assembled from host,
 * port and database, and the properties carry only the user and password.
 */
package COM.elrolix.fme.jdbc.db2;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class Db2ConnectionSettingsBuilder implements IConnectionSettingsBuilder
{
	private final JdbcMappingFileReader mappingFileReader_;

	public Db2ConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader)
	{
		this.mappingFileReader_ = mappingFileReader;
	}

	@Override
	public String connectionString(String host, IFMEMappingFile mappingFile, IFMESession session)
	{
		// With explicit connection settings the host argument is not used at all.
		if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
		{
			return mappingFileReader_.getConnectionString(mappingFile, session);
		}
		host = session.decodeFromFMEParsableText(host).trim();
		String portNum = mappingFileReader_.getStringDirective(mappingFile, "_PORT", "");
		String dbName = mappingFileReader_.getWwjdStringDirective(mappingFile, session,
			"_DATABASE", "");
		return "jdbc:db2://" + host + ":" + portNum + "/" + dbName;
	}

	@Override
	public Properties connectionProperties(String host, IFMEMappingFile mappingFile,
		IFMESession session)
	{
		Properties props = new Properties();
		// Explicit settings replace the user and password entries entirely rather than being
		// merged with them.
		if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
		{
			mappingFileReader_.addConnectionProperties(mappingFile, session, props);
			return props;
		}
		
		// Missing directives still set both keys, with empty strings as values.
		props.setProperty("user", mappingFileReader_.getWwjdStringDirective(
			mappingFile, session, "_USER_NAME", ""));
		props.setProperty("password", mappingFileReader_.getWwjdStringDirective(
			mappingFile, session, "_PASSWORD", ""));
		return props;
	}
}
