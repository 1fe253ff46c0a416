/*
 * Turns mapping-file directives into a JDBC URL and connection Properties for HANA, as shared
 * helpers that subclasses build on. When the mapping file asks for specified connection settings,
 * the URL and properties come straight from the mapping-file reader instead.
 */
package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

abstract class SapHanaBaseConnectionSettingsBuilder {
    protected final JdbcMappingFileReader mappingFileReader_;

    protected SapHanaBaseConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader) {
        this.mappingFileReader_ = mappingFileReader;
    }

    protected Properties getBaseConnectionProperties(IFMEMappingFile map,
                                                     IFMESession session) {
        Properties conProps = new Properties();

        // databaseName is set only when the directive is non-empty, while user and password are
        // always set and default to empty strings.
        String database = mappingFileReader_.getWwjdStringDirective(map, session, "_DATABASE", "");
        if (!database.isEmpty()) {
            conProps.setProperty("databaseName", database);
        }
        conProps.setProperty("user", mappingFileReader_.getWwjdStringDirective(map, session, "_USER_NAME", ""));
        conProps.setProperty("password", mappingFileReader_.getWwjdStringDirective(map, session, "_PASSWORD", ""));

        return conProps;
    }

    protected Properties getSpecifiedConnectionProperties(IFMEMappingFile map,
                                                          IFMESession session) {
        Properties conProps = new Properties();
        mappingFileReader_.addConnectionProperties(map, session, conProps);

        return conProps;
    }

    protected String getConnectionString(String host, IFMEMappingFile map, IFMESession session) {
        //Use the specified connection string if the user has requested specified connection settings
        if (mappingFileReader_.isSpecifiedConnectionSettings(map)) {
            return mappingFileReader_.getConnectionString(map, session);
        }

        String cleanHost = session.decodeFromFMEParsableText(host).trim();
        int port = mappingFileReader_.getIntDirective(map, "_PORT", 30015);
        return "jdbc:sap://" + cleanHost + ":" + port;
    }
}
