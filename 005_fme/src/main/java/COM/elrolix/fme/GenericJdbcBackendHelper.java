/*
 * Serves any JDBC source named by a full "jdbc:" URL, taking the driver class from the
 * _JAVA_DRIVER_CLASS directive and extra driver properties from _CONNECTION_PROPERTIES.
 * createHelper inspects the URL prefix and returns the Teradata or Firebird subclass when one
 * matches, otherwise this class. jdbcTypeToMetafile maps standard JDBC codes to portable type
 * names, and specializeCreateTableType spells "double" out for table creation.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Types;
import java.util.Properties;

class GenericJdbcBackendHelper extends JdbcBackendHelper {

  public static GenericJdbcBackendHelper createHelper(String connection, JdbcLogger logger, JdbcBackendHelper.Direction direction) {
    if (connection.startsWith("jdbc:teradata:")) {
      return new TeradataBackendHelper(logger, direction);
    }

    if (connection.startsWith("jdbc:firebirdsql:")) {
      return new FirebirdBackendHelper(logger, direction);
    }
    
    return new GenericJdbcBackendHelper(logger, direction);
  }

  GenericJdbcBackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction direction) {
    super(logger, direction);
  }

  @Override
  public String geometryTypeAttr() {
    return "jdbc_type";
  }

  @Override
  public String geometryTypeNone() {
    return "jdbc_none";
  }

  @Override
  public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session)
      throws Exception
  {
    // The URL is decoded from FME parsable text and trimmed, so surrounding spaces don't defeat
    // the prefix check.
    connection = session.decodeFromFMEParsableText(connection);
    connection = connection.trim();

    // A value without the "jdbc:" prefix is logged as message 930045 with the offending text, then
    // rejected with a plain Exception that carries no message.
    if (!connection.startsWith("jdbc:")) {
      logger_.logMessage(930045, 2, connection);
      throw new Exception();
    }
    return connection;
  }

  @Override
  public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
    Properties props = new Properties();
    String user = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
    // Unlike the fixed-backend helpers, user and password are set only when non-empty, so the
    // driver sees no such keys when they are blank.
    if (user.length() > 0) {
      props.setProperty("user", user);
    }

    String password = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
    if (password.length() > 0) {
      props.setProperty("password", password);
    }

    // Properties come as alternating key and value parts split on "|": "ssl|true|timeout|30" sets
    // ssl=true and timeout=30, a trailing key with no value ("a|1|b") is dropped, and an empty
    // directive gives one part so the loop never runs. Each part is decoded after splitting, and a
    // repeated key, including user or password set above, overwrites the earlier value.
    String cp = JdbcCommon.getStringDirective(mappingFile, "_CONNECTION_PROPERTIES", "");
    String[] cp_parts = cp.split("\\|");
    int i = 0;
    while (i+1 < cp_parts.length) {
      String key = cp_parts[i++];
      String value = cp_parts[i++];
      key = session.decodeFromFMEParsableText(key);
      value = session.decodeFromFMEParsableText(value);
      props.setProperty(key, value);
    }

    return props;
  }

  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    // An empty string comes back when the directive is missing.
    return JdbcCommon.getWwjdStringDirective(mappingFile, session, "_JAVA_DRIVER_CLASS", "");
  }

  @Override
  public String jdbcTypeToMetafile(int sqlType, String sqlTypeName, int size, int size1, int size2) throws JdbcBackendHelper.FallbackMetafileTypeException
  {
    // Some drivers report a size of zero for all character columns. In these cases, we translate
    // that to a default of 200 characters.
    if (size == 0) size = 200;

    switch (sqlType) {

    case Types.SMALLINT:
      return "smallint";
    case Types.DECIMAL:
      return "decimal("+size1+","+size2+")";

    case Types.NUMERIC:
      return "numeric("+size1+","+size2+")";

    case Types.INTEGER:
      return "integer";

    case Types.BIGINT:
      return "bigint";
    case Types.DATE:
      return "date";
    case Types.TIME:
      return "time";
    case Types.TIMESTAMP:
      return "timestamp";

    // BOOLEAN and BIT map to the same name, "bit".
    case Types.BOOLEAN:
      return "bit";

    case Types.BIT:
      return "bit";
    case Types.REAL:
      return "real";

    case Types.FLOAT:
    case Types.DOUBLE:
      return "double";

    case Types.CHAR:
      return "char("+size+")";
    case Types.NCHAR:
      return "nchar("+size+")";
    case Types.VARCHAR:
      return "varchar("+size+")";
    case Types.NVARCHAR:
      return "nvarchar("+size+")";
    case Types.LONGVARCHAR:
      return "clob";
    case Types.NCLOB:
      return "nclob";
    // LONGNVARCHAR gets a fixed nvarchar(1000000) rather than a width from the driver.
    case Types.LONGNVARCHAR:
      return "nvarchar(1000000)";

    case Types.BINARY:
      return "binary("+size+")";
    case Types.BLOB:
      return "blob";
    case Types.CLOB:
      return "clob";

    case Types.VARBINARY:
      return "varbinary("+size+")";
    // Long binary, STRUCT and OTHER columns all become "blob".
    case Types.LONGVARBINARY:
      return "blob";
    case Types.STRUCT:
    case Types.OTHER:
      return "blob";

    case Types.TINYINT:
      return "tinyint";
    }

    // no idea, fall back to something 'generic'
    throw new JdbcBackendHelper.FallbackMetafileTypeException("clob");
  }

  /**
   * Only the exact name "double" is rewritten; every other metafile type, sized or not, goes
   * through unchanged.
   */
  @Override
  public String specializeCreateTableType(String column_name, String metafile_type, IFMEFeature feature) {
    // Use the full SQL name for double
    if (metafile_type.equals("double"))
      return "double precision";

    return metafile_type;
  }
}
