/*
 * Collects Snowflake connection settings from an FME mapping file and session into one
 * SnowflakeMappingFileModel. Every lookup goes to the JdbcMappingFileReader passed to the
 * constructor, and each call to getMappingFileModel builds a new model.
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

  public SnowflakeMappingFileModel getMappingFileModel(IFMEMappingFile mappingFile, IFMESession session) {

    // A new Properties is made on each call and handed to addConnectionProperties before the
    // builder runs, so whatever that call adds ends up in the model, and models never share it.
    Properties specifiedConnectionProperties = new Properties();
    jdbcMappingFileReader_.addConnectionProperties(mappingFile, session, specifiedConnectionProperties);

    // The five string fields are read by their directive suffixes, each with "" passed as the last
    // argument. The flag and connection string come from the same JdbcMappingFileReader.
    return SnowflakeMappingFileModel.builder()
                       .userName_(jdbcMappingFileReader_.getWwjdStringDirective(mappingFile, session, "_USER_NAME", ""))
                       .password_(jdbcMappingFileReader_.getWwjdStringDirective(mappingFile, session, "_PASSWORD", ""))
                       .database_(jdbcMappingFileReader_.getWwjdStringDirective(mappingFile, session, "_DATABASE", ""))
                       .warehouse_(jdbcMappingFileReader_.getWwjdStringDirective(mappingFile, session, "_WAREHOUSE", ""))
                       .schema_(jdbcMappingFileReader_.getWwjdStringDirective(mappingFile, session, "_SCHEMA", ""))
                       .specifiedConnectionSettings_(jdbcMappingFileReader_.isSpecifiedConnectionSettings(mappingFile))
                       .specifiedConnectionString_(jdbcMappingFileReader_.getConnectionString(mappingFile, session))
                       .specifiedConnectionProperties_(specifiedConnectionProperties)
                       .build();
  }

}
