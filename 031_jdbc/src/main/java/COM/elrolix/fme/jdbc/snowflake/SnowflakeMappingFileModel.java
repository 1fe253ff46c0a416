/*
 * Immutable, builder-created holder for the Snowflake connection values read from a mapping file.
 * @NonFinal leaves the class open to subclassing even though @Value makes the fields final.
 */
package COM.elrolix.fme.jdbc.snowflake;

import java.util.Properties;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Builder
@Value
@NonFinal
class SnowflakeMappingFileModel {

    String userName_;

    String password_;

    String database_;

    String warehouse_;

    String schema_;

    String role_;

    boolean specifiedConnectionSettings_;

    String specifiedConnectionString_;

    Properties specifiedConnectionProperties_;

    String authenticationMethod_;

    String oauthConnection_;
}
