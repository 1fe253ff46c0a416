/*
 * Immutable holder for the Snowflake connection settings read from a mapping file; Lombok supplies
 * getters, equals/hashCode/toString, a package-private all-args constructor and the builder
 * SnowflakeMappingFileReader fills.
 */
package COM.elrolix.fme.jdbc.snowflake;

import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
class SnowflakeMappingFileModel {

  private final String userName_;
  
  private final String password_;
  
  private final String database_;
  
  private final String warehouse_;
  
  private final String schema_;
  
  private final boolean specifiedConnectionSettings_;
  
  private final String specifiedConnectionString_;
  
  /**
   * Final only fixes the reference, so entries in this Properties can still change after build.
   */
  private final Properties specifiedConnectionProperties_;

}
