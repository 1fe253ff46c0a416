/*
 * Builds the Teradata JDBC URL and login properties for a connection from mapping-file directives
 * read through a shared reader. When the mapping file specifies connection settings, both methods
 * defer entirely to the reader; otherwise the URL is assembled from host, port and database, and
 * the properties from user name and password directives.
 */
package COM.elrolix.fme.jdbc.teradata;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class TeradataConnectionSettingsBuilder implements IConnectionSettingsBuilder {
    private final JdbcMappingFileReader mappingFileReader_;

    public TeradataConnectionSettingsBuilder(JdbcMappingFileReader readerRef) {
        this.mappingFileReader_ = readerRef;
    }

    @Override
    public String connectionString(String userDatabase, IFMEMappingFile mapFile, IFMESession session) {

        // Explicit connection settings take precedence, so the host, port and database below are
        // ignored.
        if (this.mappingFileReader_.isSpecifiedConnectionSettings(mapFile)) {
            return this.mappingFileReader_.getConnectionString(mapFile, session);
        }

        String serverName = this.mappingFileReader_.getTrimmedWwjdStringDirective(mapFile, session, "_HOST", "");

        StringBuilder url = new StringBuilder("jdbc:teradata://");
        url.append(serverName).append("/CHARSET=UTF8");

        String serverPort = this.mappingFileReader_.getStringDirective(mapFile, "_PORT", "");
        // An empty port leaves out the DBS_PORT parameter.
        if (serverPort.length() > 0)
            url.append(",DBS_PORT=").append(serverPort);

        String database = session.decodeFromFMEParsableText(userDatabase);
        // An empty decoded name leaves out DATABASE.
        if (database.length() > 0) {
            url.append(",DATABASE=").append(database);
        }

        return url.toString();
    }

    @Override
    public Properties connectionProperties(String userDatabase, IFMEMappingFile mapFile, IFMESession session) {
        Properties props = new Properties();

        if (this.mappingFileReader_.isSpecifiedConnectionSettings(mapFile)) {
            this.mappingFileReader_.addConnectionProperties(mapFile, session, props);
        } else {
            // Missing directives default to empty strings, so both keys are always set.
            props.setProperty("user", this.mappingFileReader_.getWwjdStringDirective(mapFile, session, "_USER_NAME", ""));
            props.setProperty("password", this.mappingFileReader_.getWwjdStringDirective(mapFile, session, "_PASSWORD", ""));
        }

        return props;
    }
}
