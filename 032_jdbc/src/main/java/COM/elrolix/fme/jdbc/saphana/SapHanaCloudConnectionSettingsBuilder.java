package COM.elrolix.fme.jdbc.saphana;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Set up specific connection properties expected in a SAP Cloud service
 */
class SapHanaCloudConnectionSettingsBuilder extends SapHanaBaseConnectionSettingsBuilder implements IConnectionSettingsBuilder {

    SapHanaCloudConnectionSettingsBuilder(JdbcMappingFileReader mappingFileReader) {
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
            // Specified settings return only the user's properties, so no encryption properties
            // are added on this path.
            return super.getSpecifiedConnectionProperties(map, session);
        }

        Properties conProps = super.getBaseConnectionProperties(map, session);

        // Outside specified settings, the cloud service always gets encryption and certificate
        // validation, with no directive to turn them off.
        conProps.setProperty("encrypt", "true");
        conProps.setProperty("validateCertificate", "true");

        return conProps;
    }

}
