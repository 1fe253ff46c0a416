/*
 * Supplies the Informix pieces for the shared JDBC reader and writer: the driver class, a URL from
 * the host and the _PORT (default 9088) and _DATABASE directives, user, password and DELIMIDENT
 * properties, and type translation in both directions. remapCustomColumnType turns a json column
 * into LONGVARCHAR, and jdbcTypeToMetafile names types by checking the driver's type name before
 * the JDBC code. specializeCreateTableType widens "datetime" for table creation, and two overrides
 * give constant default date and time strings.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Types;
import java.util.Properties;

class InformixBackendHelper extends JdbcBackendHelper {

  InformixBackendHelper(JdbcLogger defLogger, JdbcBackendHelper.Direction direction) {
    super(defLogger, direction);
  }

  @Override
  public String geometryTypeAttr() {
    return "infx_type";
  }

  @Override
  public String geometryTypeNone() {
    return "infx_none";
  }

  @Override
  public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session) {
    connection = session.decodeFromFMEParsableText(connection);
    String port = JdbcCommon.getStringDirective(mappingFile, "_PORT", "9088");
    String databaseName = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_DATABASE", "");
    return "jdbc:informix-sqli://" + connection + ":" + port + "/" + databaseName;
  }

  @Override
  public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
    Properties props = new Properties();
    String user = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
    String password = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
    // User and password are set even when empty.
    props.setProperty("user", user);
    props.setProperty("password", password);

    // Always set DELIMIDENT property to enable quoted column names
    props.setProperty("DELIMIDENT", "Y");

    return props;
  }

  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    return "com.informix.jdbc.IfxDriver";
  }

  /**
   * Only the type name "json" is remapped; any other column keeps its reported code.
   */
  @Override
  public int remapCustomColumnType(int sqlType, String sqlTypeName) {

    // json columns are treated as long character data
    if (sqlTypeName.equals("json")) {
      return Types.LONGVARCHAR;
    }
    
    return sqlType;
  }

  @Override
  public String jdbcTypeToMetafile(int sqlType, String sqlTypeName, int size, int size1, int size2) throws JdbcBackendHelper.FallbackMetafileTypeException {
    // These name checks run before the switch, so they override the JDBC code: "bson" or any name
    // containing "st_", such as "st_point", falls back to "byte", and any name containing
    // "interval" to "text".
    if (sqlTypeName.equals("bson") || sqlTypeName.contains("st_")) {
      throw new JdbcBackendHelper.FallbackMetafileTypeException("byte");
    }

    if (sqlTypeName.contains("interval")) {
      throw new FallbackMetafileTypeException("text");
    }
    
    switch (sqlType) {
      case Types.SMALLINT: return "smallint";
      case Types.DECIMAL: {
        // money shares the DECIMAL code and is told apart by name, e.g. sizes 16 and 2 give
        // "money(16,2)".
        if (sqlTypeName.equals("money")) return "money("+size1+","+size2+")";
        
        // A size2 of exactly 255 is not written out; the fallback "decimal(64,32)" is handed back
        // instead.
        if (size2 == 255)
          throw new FallbackMetafileTypeException("decimal(64,32)");
        return "decimal("+size1+","+size2+")";
      }
      case Types.INTEGER: {
        // serial shares INTEGER with integer, while serial8 and bigserial share BIGINT and both
        // become "bigserial".
        if (sqlTypeName.equals("serial")) return "serial";
        return "integer";
      }
      case Types.BIGINT: {
        if (sqlTypeName.equals("bigserial") || sqlTypeName.equals("serial8"))
          return "bigserial";
        return "bigint";
      }
      case Types.CHAR: {
        if (sqlTypeName.equals("nchar")) return "nchar(" + size + ")";
        return "char("+size+")";
      }
      case Types.DATE: return "date";
      // TIME and TIMESTAMP both become "datetime", which specializeCreateTableType expands to
      // "datetime YEAR to FRACTION".
      case Types.TIMESTAMP:
      case Types.TIME: return "datetime";

      case Types.BOOLEAN: return "boolean";

      // DOUBLE maps to "float" and REAL to "smallfloat", so the names differ from the JDBC ones.
      case Types.DOUBLE: return "float";

      case Types.REAL: return "smallfloat";

      case Types.VARCHAR: {
        if (sqlTypeName.equals("nvarchar")) return "nvarchar("+size+")";
        return "varchar("+size+")";
      }

      case Types.LONGVARCHAR: {
        // lvarchar keeps its size, e.g. "lvarchar(2048)"; other long character columns become
        // "text".
        if (sqlTypeName.equals("lvarchar")) return "lvarchar("+size+")";
        return "text";
      }

      case Types.LONGVARBINARY: return "byte";

      // binary18 and json keep their own names; any other JAVA_OBJECT type becomes "binaryvar".
      case Types.JAVA_OBJECT: {
        if (sqlTypeName.equals("binary18") || sqlTypeName.equals("json")) return sqlTypeName;
        return "binaryvar";
      }
      case Types.BLOB: return "blob";
      case Types.CLOB: {
        return "clob";
      }
    }

    // no idea, fall back to something 'generic'
    throw new FallbackMetafileTypeException("text");
  }

  @Override
  public String specializeCreateTableType(String column_name, String metafile_type, IFMEFeature feature) {
    // Only the exact name "datetime" gains its qualifier; everything else passes unchanged.
    if (metafile_type.equals("datetime"))
      return "datetime YEAR to FRACTION";

    return metafile_type;
  }

  /**
   * Return constant default date and time strings for timestamps, in eight- and six-digit form.
   */
  @Override
  public String defaultDateForTimestamp() throws Exception {
    return "17000101";
  }

  @Override
  public String defaultTimeForTimestamp() throws Exception {
    return "000000";
  }
}
