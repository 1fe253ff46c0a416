/*
 * Gathers Snowflake connection settings from a mapping file into a SnowflakeMappingFileModel.
 * Every value is read through the shared JdbcMappingFileReader for the given session. Missing text
 * directives fall back to an empty string, and the authentication method falls back to BASIC. The
 * model carries the individual fields, the explicit connection string and properties, and a flag
 * telling whether explicit connection settings were specified.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class SnowflakeMappingFileReader {

  private final JdbcMappingFileReader jdbcMappingFileReader_;

  public SnowflakeMappingFileReader(JdbcMappingFileReader jdbcMappingFileReader) {
    jdbcMappingFileReader_ = jdbcMappingFileReader;
  }

  /**
   * Builds a fresh model on every call; nothing is cached between calls.
   */
  public SnowflakeMappingFileModel getMappingFileModel(
      IFMEMappingFile mappingFile, IFMESession session) {
    // addConnectionProperties fills this object in place before the builder runs, so the model
    // receives the populated set.
    Properties specifiedConnectionProperties = new Properties();
    jdbcMappingFileReader_.addConnectionProperties(
        mappingFile, session, specifiedConnectionProperties);
    return SnowflakeMappingFileModel.builder()
        .userName_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_USER_NAME", ""))
        .password_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_PASSWORD", ""))
        .database_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_DATABASE", ""))
        .warehouse_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_WAREHOUSE", ""))
        .schema_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_SCHEMA", ""))
        .role_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_ROLE", ""))
        .specifiedConnectionSettings_(
            jdbcMappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
        .specifiedConnectionString_(
            jdbcMappingFileReader_.getConnectionString(mappingFile, session))
        .specifiedConnectionProperties_(specifiedConnectionProperties)
        .authenticationMethod_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_AUTHENTICATION_METHOD", "BASIC"))
        .oauthConnection_(
            jdbcMappingFileReader_.getFMEParsableTextStringDirective(
                mappingFile, session, "_OAUTHCONNECTION", ""))
        .build();
  }
}
