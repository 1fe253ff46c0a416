/*
 * Supplies the JDBC connection string and properties. When the mapping-file model holds specified
 * connection settings, they are returned as stored. Otherwise the values are composed from the
 * model's account, credentials, database, warehouse and schema. The model is fixed at construction
 * and read on each call.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

public class SnowflakeConnectionSettingsBuilder implements IConnectionSettingsBuilder {
  private final SnowflakeMappingFileModel mappingFileModel_;

  public SnowflakeConnectionSettingsBuilder(SnowflakeMappingFileModel mappingFileModel_) {
    this.mappingFileModel_ = mappingFileModel_;
  }

  @Override
  public String connectionString(String account, IFMEMappingFile mappingFile, IFMESession session) {
    if (mappingFileModel_.isSpecifiedConnectionSettings_()) {
      return mappingFileModel_.getSpecifiedConnectionString_();
    } else {
      return "jdbc:snowflake://" + account + ".snowflakecomputing.com/";
    }
  }

  @Override
  public Properties connectionProperties(String geometryColumnName, IFMEMappingFile mappingFile, IFMESession session) {
    if (mappingFileModel_.isSpecifiedConnectionSettings_()) {
      return mappingFileModel_.getSpecifiedConnectionProperties_();
    } else {
      // Properties rejects null values, so a missing user name or password throws
      // NullPointerException here.
      Properties props = new Properties();
      props.setProperty("user", mappingFileModel_.getUserName_());
      props.setProperty("password", mappingFileModel_.getPassword_());

      //Take identifiers as-is, do not convert to uppercase.
      props.setProperty("db", "\"" + mappingFileModel_.getDatabase_() + "\"");
      // A warehouse named Wh1 is sent with its quotes, as "Wh1", and the schema is handled the
      // same way.
      props.setProperty("warehouse", "\"" + mappingFileModel_.getWarehouse_() + "\"");
      props.setProperty("schema", "\"" + mappingFileModel_.getSchema_() + "\"");

      props.setProperty("application", "YOUR_APPLICATION_ID");

      return props;
    }
  }

}
