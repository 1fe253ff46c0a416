package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

/**
 * Builds the SQL Server driver properties. The dataset name is used as the database name.
 */
class MssqlConnectionPropsBuilder {
    public Properties connectionProperties(String datasetName, IFMEMappingFile mappingFile, IFMESession session)
    throws Exception {

        Properties props = new Properties();
        props.setProperty("database", datasetName);
        props.setProperty("applicationName", "Safe Software FME");

        Boolean useSspi = false;
        try {
            useSspi = mappingFile.fetchBoolean("_USE_SSPI");
        } catch (Exception ex1) {
            // Keep the default of false if the directive can't be read.
        }
        props.setProperty("integratedSecurity", useSspi.toString());

        // With SSPI the user name and password are never sent. Without it, empty values are left
        // unset.
        if (!useSspi) {
            String user = JdbcCommon.getStringDirective(mappingFile, "_USER_NAME", "");
            if (user.length() > 0) {
                props.setProperty("user", user);
            }

            String password = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
            if (password.length() > 0) {
                props.setProperty("password", password);
            }
        }

        // As with _USE_SSPI, an unreadable directive leaves encryption off. encrypt and
        // trustServerCertificate are always opposite: false and true when off, true and false when
        // on.
        Boolean encryptConnection = false;
        try {
            encryptConnection = mappingFile.fetchBoolean("_ENCRYPT_CONNECTION");
        } catch (Exception ignore) {
        }

        // SQL server driver specific property for determining if the connection is encrypted
        props.setProperty("encrypt", encryptConnection.toString());

        // The server certificate is only trusted without validation when the connection is not encrypted.
        props.setProperty("trustServerCertificate", Boolean.valueOf(!encryptConnection).toString());

        return props;
    }
}
