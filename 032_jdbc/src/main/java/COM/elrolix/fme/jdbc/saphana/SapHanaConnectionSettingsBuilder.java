package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Set up specific connection properties expected for most SAP HANA clusters
 */
class SapHanaConnectionSettingsBuilder extends SapHanaBaseConnectionSettingsBuilder implements IConnectionSettingsBuilder {

    SapHanaConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader) {
        super(mappingFileReader);
    }

    @Override
    public String connectionString(String host, IFMEMappingFile map, IFMESession session) {
        //Use superclass base implementation
        return super.getConnectionString(host, map, session);
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile map, IFMESession session) {
        //Use the specified connection properties if the user has requested specified connection settings
        if (mappingFileReader_.isSpecifiedConnectionSettings(map)) {
            return super.getSpecifiedConnectionProperties(map, session);
        }

        Properties conProps = super.getBaseConnectionProperties(map, session);

        // Any exception from fetchBoolean leaves this at false, so the connection is unencrypted.
        Boolean encryptConnection = false;
        try {
            encryptConnection = map.fetchBoolean("_ENCRYPT_CONNECTION");
        }
        catch (Exception  e) {
            // keep the default of no encryption
        }
        // Both properties follow one flag, so certificates are validated exactly when the
        // connection is encrypted. True gives "true" for both.
        conProps.setProperty("encrypt", encryptConnection.toString());
        conProps.setProperty("validateCertificate", encryptConnection.toString());

        return conProps;
    }
}
