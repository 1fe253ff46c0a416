/*
 * Builds the java.util.Properties for a SQL Server JDBC connection from the dataset name and
 * mapping-file directives. It sets the database name, application name, authentication mode,
 * credentials, application intent and statement pooling, in that order.
 * MssqlConnectionPropsBuilder adds encryption and failover keys on top of this set.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

class MssqlBaseConnectionPropsBuilder {
    public Properties connectionProperties(
            String datasetName, IFMEMappingFile format, IFMESession session) throws Exception {
        Properties properties = new Properties();
        final String kSentinel = "FME_SENTINEL_DATASET_FOR_DATABASE_LISTING";
        String databaseName = datasetName;
        // The sentinel dataset name leaves out the database key entirely.
        if (!databaseName.equals(kSentinel)) {
            properties.setProperty("database", databaseName);
        }
        properties.setProperty("applicationName", "Safe Software FME");

        Boolean useSspi = false;
        // A missing or unreadable _USE_SSPI directive is swallowed and leaves the default of
        // false, so integratedSecurity is false.
        try {
            useSspi = format.fetchBoolean("_USE_SSPI");
        }
        catch (Exception e) {}
        properties.setProperty("integratedSecurity", useSspi.toString());
        // Credentials are set only without integrated security, and each one only when non-empty;
        // the password is read with the session, unlike the user name.
        if (!useSspi) {
            String userNameDirective = JdbcCommon.getStringDirective(format, "_USER_NAME", "");
            if (userNameDirective.length() > 0) {
                properties.setProperty("user", userNameDirective);
            }

            String passwordDirective = JdbcCommon.getWwjdStringDirective(format, session, "_PASSWORD", "");
            if (passwordDirective.length() > 0) {
                properties.setProperty("password", passwordDirective);
            }
        }

        String applicationIntentDirective = JdbcCommon.getStringDirective(format, "_APPLICATION_INTENT", "");
        if(!applicationIntentDirective.isEmpty()) {
            properties.setProperty("applicationIntent", applicationIntentDirective);
        }

        // Keep statement pooling enabled with a small cache
        properties.setProperty("disableStatementPooling", "false");
        properties.setProperty("statementPoolingCacheSize", "10");

        return properties;
    }
}
