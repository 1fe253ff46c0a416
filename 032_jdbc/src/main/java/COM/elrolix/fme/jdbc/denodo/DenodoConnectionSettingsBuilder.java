/*
 * Builds the JDBC URL and login properties for a Denodo connection. Both methods first ask the
 * mapping file reader whether connection settings were given explicitly and, if so, hand back its
 * values untouched. Otherwise they assemble a jdbc:vdb URL from host, port and database
 * directives, and a user and password pair.
 */
package COM.elrolix.fme.jdbc.denodo;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;
import java.util.regex.Pattern;

public class DenodoConnectionSettingsBuilder implements IConnectionSettingsBuilder
{
    private final JdbcMappingFileReader mappingFileReader_;

    /* ----------------------------------------------------------------------- */

    public DenodoConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader)
    {
        mappingFileReader_ = mappingFileReader;
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String connectionString(String host, IFMEMappingFile mappingFile, IFMESession session)
    {
        if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
            return mappingFileReader_.getConnectionString(mappingFile, session);

        // The host is decoded from FME parsable text and trimmed before the check, so surrounding
        // spaces do not fail the pattern.
        String dataSource = session.decodeFromFMEParsableText(host).trim();
        if (!isValidHostname(dataSource))
            throw new IllegalArgumentException("Invalid connection host: " + dataSource);

        String port = mappingFileReader_.getStringDirective(mappingFile, "_PORT", "9999");
        String databaseName = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_DATABASE", "");

        return "jdbc:vdb://" + dataSource + ":" + port + "/" + databaseName;
    }

    private boolean isValidHostname(String hostname)
    {
        // The name must start and end with a letter or digit, with only letters, digits, hyphens
        // and dots between; a single character such as a passes, while -db, host_1 or anything
        // with a colon is rejected.
        String pattern = "[a-zA-Z0-9]([-a-zA-Z0-9.]*[a-zA-Z0-9])?";
        return Pattern.matches(pattern, hostname);
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile mappingFile, IFMESession session)
    {
        Properties props = new Properties();

        if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
        {
            mappingFileReader_.addConnectionProperties(mappingFile, session, props);
            return props;
        }

        String username = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
        props.setProperty("user", username);
        String password = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
        props.setProperty("password", password);

        return props;
    }
}
