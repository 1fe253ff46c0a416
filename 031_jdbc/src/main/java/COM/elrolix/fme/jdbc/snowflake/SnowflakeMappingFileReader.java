/*
 * Reads Snowflake connection directives from a mapping file into a SnowflakeMappingFileModel.
 * Every lookup goes through the injected JdbcMappingFileReader. The account fields come from
 * prefixed string directives, and the specified-connection fields come from its generic connection
 * helpers.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SnowflakeMappingFileReader {

    private final JdbcMappingFileReader jdbcMappingFileReader_;

    /**
     * Reads every directive in one pass and builds the model. The same reader_ and session_ are
     * passed to each lookup, so all values come from one mapping file.
     */
    public SnowflakeMappingFileModel getMappingFileModel(IFMEMappingFile reader_, IFMESession session_) {
        // addConnectionProperties fills this object in place, and the model keeps a reference to
        // that same object.
        Properties properties = new Properties();
        jdbcMappingFileReader_.addConnectionProperties(reader_, session_, properties);

        // Missing string directives become "", except the authentication method, which defaults to
        // "BASIC".
        return SnowflakeMappingFileModel.builder()
            .userName_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_USER_NAME", ""))
            .password_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_PASSWORD", ""))
            .database_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_DATABASE", ""))
            .warehouse_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_WAREHOUSE", ""))
            .schema_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_SCHEMA", ""))
            .role_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_ROLE", ""))
            .specifiedConnectionSettings_(jdbcMappingFileReader_.isSpecifiedConnectionSettings(reader_))
            .specifiedConnectionString_(jdbcMappingFileReader_.getConnectionString(reader_, session_))
            .specifiedConnectionProperties_(properties)
            .authenticationMethod_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_AUTHENTICATION_METHOD", "BASIC"))
            .oauthConnection_(jdbcMappingFileReader_.getWwjdStringDirective(reader_, session_, "_OAUTHCONNECTION", ""))
            .build();
    }

}
