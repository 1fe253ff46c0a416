/*
 * Builds the JDBC URL and login properties for a Hive connection. In both methods, explicit
 * connection settings from the mapping file reader take precedence. Otherwise a jdbc:hive2 URL is
 * made from the decoded host and an integer port, with no database part.
 */
package COM.elrolix.fme.jdbc.hive;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class HiveConnectionSettingsBuilder implements IConnectionSettingsBuilder
{
    private final JdbcMappingFileReader mappingFileReader_;

    /* ----------------------------------------------------------------------- */

    public HiveConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader)
    {
        mappingFileReader_ = mappingFileReader;
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String connectionString(String host, IFMEMappingFile mappingFile, IFMESession session)
    {
        if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
            return mappingFileReader_.getConnectionString(mappingFile, session);

        // The host is decoded and trimmed but not checked against any pattern, unlike in the
        // Denodo builder.
        String dataSource = session.decodeFromFMEParsableText(host).trim();

        int port = mappingFileReader_.getIntDirective(mappingFile, "_PORT", 10000);

        return "jdbc:hive2://" + dataSource + ":" + port;
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile mappingFile, IFMESession session)
    {
        Properties props = new Properties();

        // On this path only the reader's own properties are returned; user and password are not
        // added on top.
        if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
        {
            mappingFileReader_.addConnectionProperties(mappingFile, session, props);
            return props;
        }

        // User and password are always set, empty when not given
        props.setProperty("user", mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_USER_NAME", ""));
        props.setProperty("password", mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_PASSWORD", ""));

        return props;
    }
}
