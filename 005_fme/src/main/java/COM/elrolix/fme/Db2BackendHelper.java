/*
 * Supplies the DB2 pieces used by the shared JDBC reader and writer: the driver class, a URL built
 * from the host text plus the _PORT and _DATABASE directives, user and password properties, and
 * translations between JDBC column types and DB2 type names. jdbcTypeToMetafile names a column's
 * type, and specializeCreateTableType turns the two underscore names back into DB2's spaced
 * spelling when a table is created.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Types;
import java.util.Properties;

class Db2BackendHelper extends JdbcBackendHelper {

  Db2BackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction direction) {
    super(logger, direction);
  }

  @Override
  public String geometryTypeAttr() {
    return "db2_type";
  }

  @Override
  public String geometryTypeNone() {
    return "db2_none";
  }

  @Override
  public String connectionString(String connection, IFMEMappingFile mappingFile, IFMESession session) {
    connection = session.decodeFromFMEParsableText(connection);
    String port = JdbcCommon.getStringDirective(mappingFile, "_PORT", "");
    String databaseName = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_DATABASE", "");
    return "jdbc:db2://" + connection + ":" + port + "/" + databaseName;
  }

  @Override
  public Properties connectionProperties(String connection, IFMEMappingFile mappingFile, IFMESession session) throws Exception {
    Properties props = new Properties();
    String user = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_USER_NAME", "");
    String password = JdbcCommon.getWwjdStringDirective(mappingFile, session, "_PASSWORD", "");
    // Both properties are always set, as empty strings when the directives are missing.
    props.setProperty("user", user);
    props.setProperty("password", password);
    return props;
  }

  @Override
  public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
    return "com.ibm.db2.jcc.DB2Driver";
  }

  @Override
  public String jdbcTypeToMetafile(int sqlType, String sqlTypeName, int size, int size1, int size2) throws JdbcBackendHelper.FallbackMetafileTypeException {
    // The JDBC code picks the branch; for CHAR, VARCHAR, LONGVARCHAR and CLOB the driver's type
    // name then separates the graphic and double-byte variants that share those codes.
    switch (sqlType) {

    case Types.SMALLINT:
      return "smallint";
    case Types.INTEGER:
      return "integer";
    case Types.BIGINT:
      return "bigint";
    case Types.DECIMAL:
      // size1 and size2 fill the two decimal arguments, e.g. 10 and 2 give "decimal(10,2)", while
      // the character types use size instead.
      return "decimal("+size1+","+size2+")";

    case Types.TIMESTAMP:
      return "timestamp";

    case Types.DATE:
      return "date";
    case Types.TIME:
      return "time";

    case Types.REAL:
      return "real";
    case Types.DOUBLE:
      return "double";
    case Types.CHAR:
      if (sqlTypeName.equals("GRAPHIC"))
        return "graphic("+size+")";
      return "char("+size+")";
    case Types.VARCHAR:
      if (sqlTypeName.equals("VARGRAPHIC"))
        return "vargraphic("+size+")";
      return "varchar("+size+")";
    case Types.LONGVARCHAR:
      if (sqlTypeName.equals("LONG VARGRAPHIC"))
        return "long_vargraphic";
      return "long_varchar";

    // Large objects take their length from size1, e.g. a size1 of 1048576 gives "blob(1048576)".
    case Types.BLOB:
      return "blob("+size1+")";
    case Types.CLOB:
      if (sqlTypeName.equals("DBCLOB"))
        return "dbclob("+size1+")";
      return "clob("+size1+")";

    case Types.SQLXML:
      return "xml";
    // Any unlisted code leaves the switch and reaches the fallback below.
    default:
      break;
    }

    // Fall back to a safe data type
    throw new JdbcBackendHelper.FallbackMetafileTypeException("long_varchar");
  }

  @Override
  public String specializeCreateTableType(String column_name, String metafile_type, IFMEFeature feature) {
    // The DB2 names of the two metafile types below are written with a space.

    if (metafile_type.equals("long_varchar"))
      return "long varchar";

    if (metafile_type.equals("long_vargraphic"))
      return "long vargraphic";

    // Every other type name, including sized ones like "varchar(20)", is used as is.
    return metafile_type;
  }
}
