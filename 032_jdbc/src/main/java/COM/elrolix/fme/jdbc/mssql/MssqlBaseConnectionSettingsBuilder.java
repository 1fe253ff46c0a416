/*
 * Builds the SQL Server JDBC URL and the shared connection properties from mapping file
 * directives. A connection name ending in _2 selects a mode with its own directives, which may
 * include explicit connection settings. Any other name selects shared mode, where the server
 * directive is reused and the connection name serves as the database. Subclasses implement
 * connectionProperties by calling baseConnectionProperties or getSpecifiedConnectionProperties.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcMappingFileReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

abstract class MssqlBaseConnectionSettingsBuilder implements IConnectionSettingsBuilder {
  /**
   * In shared mode this connection name means no database is selected, so no database property is
   * set.
   */
  private static final String FME_SENTINEL_DATASET_FOR_DATABASE_LISTING = "FME_SENTINEL_DATASET_FOR_DATABASE_LISTING";
  private static final char ADO_PORT_SEPARATOR = ',';
  private static final char JDBC_PORT_SEPARATOR = ':';
  private final boolean sharesConnectionWithADO_;
  protected final JdbcMappingFileReader mappingFileReader_;

  protected MssqlBaseConnectionSettingsBuilder(String connectionName, JdbcMappingFileReader mappingFileReader) {
    // The mode is fixed once from the name: mydb_2 uses its own directives, while mydb is shared.
    boolean usesOwnDirectives = connectionName.endsWith("_2");
    sharesConnectionWithADO_ = !usesOwnDirectives;
    mappingFileReader_ = mappingFileReader;
  }

  @Override
  public String connectionString(String connectionName, IFMEMappingFile mappingFile, IFMESession session) {
    String serverName;
    if (sharesConnectionWithADO_) {
      // Shared mode turns the comma port separator into a colon, so host,5000 becomes host:5000.
      String server_wi = mappingFileReader_.getTrimmedWwjdStringDirective(mappingFile, session, "_SERVER", "");
      serverName = server_wi.replace(ADO_PORT_SEPARATOR, JDBC_PORT_SEPARATOR);
    } else if (mappingFileReader_.isSpecifiedConnectionSettings(mappingFile)) {
      return mappingFileReader_.getConnectionString(mappingFile, session);
    } else {
      // Otherwise the connection name itself is used as the server.
      serverName = connectionName;
    }
    return "jdbc:sqlserver://" + serverName;
  }

  protected Properties baseConnectionProperties(String connectionName, IFMEMappingFile mappingFile, IFMESession session) {
    Properties props = new Properties();

    if (sharesConnectionWithADO_) {
      String dbname = connectionName;
      if (!dbname.equals(FME_SENTINEL_DATASET_FOR_DATABASE_LISTING)) {
        props.setProperty("database", dbname);
      }
    } else {
      // An empty database directive leaves the property unset, so the server's default applies.
      String dbname = mappingFileReader_.getTrimmedWwjdStringDirective(mappingFile, session, "_DATABASE", "");
      if (!dbname.isEmpty()) {
        props.setProperty("database", dbname);
      }
    }

    props.setProperty("applicationName", "Safe Software FME");

    // A missing or unreadable _USE_SSPI directive leaves integrated security off.
    boolean useSspi = false;
    try {
      useSspi = mappingFile.fetchBoolean("_USE_SSPI");
    } catch (Exception e) {
    }
    props.setProperty("integratedSecurity", Boolean.toString(useSspi));

    // User and password are sent only without integrated security, and each one only when it is
    // non-empty.
    if (!useSspi) {
      String username = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
      if (username.length() > 0) {
        props.setProperty("user", username);
      }

      String password = mappingFileReader_.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
      if (password.length() > 0) {
        props.setProperty("password", password);
      }
    }

    String applicationIntent = mappingFileReader_.getStringDirective(mappingFile, "_APPLICATION_INTENT", "");
    if (!applicationIntent.isEmpty()) {
      props.setProperty("applicationIntent", applicationIntent);
    }

    props.setProperty("disableStatementPooling", "false");
    props.setProperty("statementPoolingCacheSize", "10");

    return props;
  }

  /**
   * Used with explicit connection settings: only the reader's properties are returned, with none
   * of the base defaults.
   */
  protected Properties getSpecifiedConnectionProperties(IFMEMappingFile mappingFile, IFMESession session) {
    Properties props = new Properties();

    mappingFileReader_.addConnectionProperties(mappingFile, session, props);

    return props;
  }
}
