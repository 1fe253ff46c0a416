/*
 * Builds the Teradata JDBC URL and connection properties from mapping-file directives. When
 * explicit connection settings are present, both come from the mapping-file reader's generic
 * handling. Otherwise the URL is assembled from the _HOST directive, and the properties from the
 * user name, password, port and database name.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class TeradataConnectionSettingsBuilder implements IConnectionSettingsBuilder {
	private final JdbcMappingFileReader mappingFileReader_;

	public TeradataConnectionSettingsBuilder(JdbcMappingFileReader reader) {

		mappingFileReader_ = reader;
	}

	@Override
	public String connectionString(String busPropDirectiveName, IFMEMappingFile mf, IFMESession session) {
		if (mappingFileReader_.isSpecifiedConnectionSettings(mf)) {
			return mappingFileReader_.getConnectionString(mf, session);
		} else {
			String trimmedUrl = mappingFileReader_.getTrimmedWwjdStringDirective(mf, session, "_HOST", "");
			return "jdbc:teradata://" + trimmedUrl + "/CHARSET=UTF8";
		}
	}

	@Override
	public Properties connectionProperties(String busPropDirectiveName, IFMEMappingFile mf, IFMESession session) {
		Properties pty = new Properties();

		// user and password
		if (mappingFileReader_.isSpecifiedConnectionSettings(mf)) {
			mappingFileReader_.addConnectionProperties(mf, session, pty);
		} else {
			pty.setProperty("user", mappingFileReader_.getWwjdStringDirective(mf, session, "_USER_NAME", ""));
			pty.setProperty("password", mappingFileReader_.getWwjdStringDirective(mf, session, "_PASSWORD", ""));

			String port = mappingFileReader_.getStringDirective(mf, "_PORT", "");
			// Port and database are set only when non-empty, so absent values add no property. The
			// database name is the decoded bus property directive name.
			if (port.length() > 0) {
				pty.setProperty("dbs_port", port);
			}

			// database name
			String dbName = session.decodeFromFMEParsableText(busPropDirectiveName);
			if (dbName.length() > 0) {
				pty.setProperty("database", dbName);
			}
		}
		return pty;
	}
}
