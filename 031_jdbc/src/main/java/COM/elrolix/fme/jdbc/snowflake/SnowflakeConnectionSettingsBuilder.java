/*
 * Builds the Snowflake JDBC URL and connection properties from a SnowflakeMappingFileModel. The
 * backend helper also reads that model back through getMappingFileModel to check the connected
 * database and schema. When the model holds specified connection settings, both methods return
 * those settings as given and skip everything else.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.OAuthV2ConnectionHelper;

import java.util.Locale;
import java.util.Properties;

public class SnowflakeConnectionSettingsBuilder implements IConnectionSettingsBuilder {

    private final SnowflakeMappingFileModel mappingFileModel_;

    public SnowflakeMappingFileModel getMappingFileModel() {
        return mappingFileModel_;
    }

    public SnowflakeConnectionSettingsBuilder(SnowflakeMappingFileModel mappingFileModel) {
        mappingFileModel_ = mappingFileModel;
    }

    @Override
    public String connectionString(String clientId, IFMEMappingFile mappingFile, IFMESession session) {
        if (mappingFileModel_.isSpecifiedConnectionSettings_()) {
            return mappingFileModel_.getSpecifiedConnectionString_();
        }
        String accountName = clientId;
        String jdbcPrefix = "jdbc:snowflake://";
        String clientIdLc = clientId.toLowerCase(Locale.ROOT);
        String jdbcConnectionString = null;
        if (clientIdLc.endsWith(".snowflakecomputing.com/")) {
            jdbcConnectionString = jdbcPrefix + clientId;
        } else if (clientIdLc.endsWith(".snowflakecomputing.com")) {
            jdbcConnectionString = jdbcPrefix + clientId + "/";
        } else {
            jdbcConnectionString = jdbcPrefix + accountName + ".snowflakecomputing.com/";
        }
        return jdbcConnectionString;
    }

    @Override
    public Properties connectionProperties(final String userName, final IFMEMappingFile mappingFile, final IFMESession session) {
        if (mappingFileModel_.isSpecifiedConnectionSettings_()) {
            return mappingFileModel_.getSpecifiedConnectionProperties_();
        }
        Properties snowflakeProperties = new Properties();

        if (mappingFileModel_.getAuthenticationMethod_().equals("OAUTH")) {
            try {
                String oAuthConnectionUrl =  mappingFileModel_.getOauthConnection_();
                OAuthV2ConnectionHelper oAuthHelper = new OAuthV2ConnectionHelper(session);
                String accessToken = oAuthHelper.getValidAccessToken(oAuthConnectionUrl);
                snowflakeProperties.setProperty("authenticator", "oauth");
                snowflakeProperties.setProperty("token", accessToken);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            snowflakeProperties.setProperty("user", mappingFileModel_.getUserName_());
            snowflakeProperties.setProperty("password", mappingFileModel_.getPassword_());
        }
        // Database, warehouse, schema and role are wrapped in double quotes, so Snowflake receives
        // them as quoted, case-sensitive identifiers.
        snowflakeProperties.setProperty("db", "\"" + mappingFileModel_.getDatabase_() + "\"");
        snowflakeProperties.setProperty("warehouse", "\"" + mappingFileModel_.getWarehouse_() + "\"");
        snowflakeProperties.setProperty("schema", "\"" + mappingFileModel_.getSchema_() + "\"");
        String role = mappingFileModel_.getRole_();
        if (!role.isEmpty()) {
            snowflakeProperties.setProperty("role", "\"" + role + "\""); // add role only if explicitly specified
        }
        // to force SF Geography internal format in wkb
        snowflakeProperties.setProperty("GEOGRAPHY_OUTPUT_FORMAT", "WKB");
        // identifies the client application to Snowflake
        snowflakeProperties.setProperty("application", "SafeSoftwareFME");
        return snowflakeProperties;
    }
}
