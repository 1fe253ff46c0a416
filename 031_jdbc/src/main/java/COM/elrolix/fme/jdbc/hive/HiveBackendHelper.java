/*
 * Adapts the generic JDBC backend to Hive's JDBC driver. It builds a jdbc:hive2 URL and
 * user/password properties from mapping-file directives and names the driver class. It also
 * translates column types in both directions. remapCustomColumnType first turns columns that the
 * driver reports as maps, intervals, structs or arrays into VARCHAR. jdbcTypeToMetafile then turns
 * JDBC type codes into Hive type strings and signals a string fallback for anything it cannot
 * name. Identifier quoting reads the metadata of the base class's jdbcConnection_ when that
 * connection is open.
 */
package COM.elrolix.fme.jdbc.hive;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

public class HiveBackendHelper extends JdbcBackendHelper {

    // Type names the Hive driver reports for columns that have no matching JDBC type constant.
    static private final String TYPE_INTERVAL_DAY_TIME = "interval_day_time";
    static private final String TYPE_INTERVAL_YEAR_MONTH = "interval_year_month";
    static private final String TYPE_MAP = "map";

    public HiveBackendHelper(JdbcLogger loggerInstance, Direction dir, IFMESession session) {
        // Hive rows are read through a Hive-specific result set reader, while written features are
        // bound with the shared FeatureBinder.
        super(loggerInstance, dir, session, null, new HiveResultSetReader(loggerInstance), new FeatureBinder(loggerInstance));
    }

    @Override
    public String geometryTypeAttr() {
        return "hive_type";
    }

    @Override
    public String geometryTypeNone() {
        return "hive_none";
    }

    @Override
    public String connectionString(String host, IFMEMappingFile mapFile, IFMESession session) throws Exception {
        host = session.decodeFromFMEParsableText(host).trim();
        int port = JdbcCommon.getIntDirective(mapFile, "_PORT", 10000);
        return "jdbc:hive2://" + host + ":" + port;
    }

    @Override
    protected boolean columnIsWritable(ResultSetMetaData md, int colnIx) {
        // We have no way to know if a column is writable in Hive.
        // Always insert.
        return true;
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile mapFile, IFMESession session) throws Exception {
        // Only user and password are supplied, taken from the _USER_NAME and _PASSWORD directives
        // through the base class helper.
        Properties props = new Properties();
        setPropertyFromMappingFile(mapFile, session, props, "user", "_USER_NAME");
        setPropertyFromMappingFile(mapFile, session, props, "password", "_PASSWORD");
        return props;
    }

    @Override
    public String driverClassName(IFMEMappingFile mapFile, IFMESession session) {
        return "org.apache.hive.jdbc.HiveDriver";
    }

    @Override
    public int remapCustomColumnType(int driver_type, String colTypeName) {
        // Maps, intervals, structs and arrays are read as strings.
        switch (driver_type) {
        // A JAVA_OBJECT is remapped only when its type name is map, compared ignoring case; any
        // other JAVA_OBJECT leaves the switch and keeps its driver type.
        case Types.JAVA_OBJECT:
            if (TYPE_MAP.equalsIgnoreCase(colTypeName)) {
                return Types.VARCHAR; // see jdbcTypeToMetafile
            }
            break;
        case Types.OTHER:
            // Interval names are matched exactly, so only these lowercase forms become VARCHAR;
            // any other OTHER column keeps its type.
            switch (colTypeName) {
                case TYPE_INTERVAL_YEAR_MONTH:
                case TYPE_INTERVAL_DAY_TIME:
                    return Types.VARCHAR; // see jdbcTypeToMetafile
            }
            break;
        case Types.STRUCT:
            return Types.VARCHAR; // see jdbcTypeToMetafile
        case Types.ARRAY:
            return Types.VARCHAR; // see jdbcTypeToMetafile
        default:
            break;
        }
        return driver_type;
    }

    @Override
    public String correctColumnName(String colName) {
        // Names may be qualified as {prefix}.{name}; only the part after the first dot is kept.
        int idx = colName.indexOf('.');
        if (idx >= colName.length()) {
            // Something is wrong with the column name. Returning it as it was.
            return colName;
        }

        // indexOf gives -1 when there is no dot, so the substring then starts at 0 and returns the
        // whole name: "t.id" gives "id", "id" stays "id", and "a.b.c" gives "b.c".
        return colName.substring(idx + 1);
    }

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata md) throws FallbackMetafileTypeException {
        String type = null;

        // Each JDBC type code maps to a Hive DDL type name; sized character types take their
        // length from the display size, so a CHAR of display size 10 becomes char(10).
        switch(md.getType_()) {
        case (Types.BOOLEAN):
            type = "boolean";
            break;
        case (Types.TINYINT):
            type = "tinyint";
            break;
        case (Types.SMALLINT):
            type = "smallint";
            break;
        case (Types.INTEGER):
            type = "int";
            break;
        case (Types.BIGINT):
            type = "bigint";
            break;
        case (Types.FLOAT):
            type = "float";
            break;
        case (Types.DOUBLE):
            type = "double";
            break;
        case (Types.BINARY):
            type = "binary";
            break;
        case (Types.CHAR):
            type = "char"
                    + "("
                    + md.getDisplaySize_()
                    + ")";
            break;
        case (Types.VARCHAR):
            // Hive's unbounded string type also arrives as VARCHAR and is told apart only by its
            // type name; other VARCHARs become varchar(n), e.g. varchar(255).
            if ("string".equals(md.getTypeName_())) {
                type = "string";
            } else {
                type = "varchar"
                        + "("
                        + md.getDisplaySize_()
                        + ")";
            }
            break;
        case (Types.DATE):
            type = "date";
            break;
        case (Types.TIMESTAMP):
            type = "timestamp";
            break;
        // Both decimal codes produce Hive's decimal type, so precision 10 and scale 2 give
        // decimal(10,2).
        case (Types.DECIMAL):
        case (Types.NUMERIC):
            type = "decimal("                  // precision and scale are not used except in DECIMAL and NUMERIC
                    + md.getPrecision_()
                    + ","
                    + md.getScale_()
                    + ")";
            break;
        case (Types.ARRAY):
            type = "array";
            break;
        case (Types.STRUCT):
            type = "struct";
            break;
        // A JAVA_OBJECT whose type name is not map falls through into the OTHER case and then into
        // default; every path from there ends in a FallbackMetafileTypeException asking for
        // string.
        case (Types.JAVA_OBJECT):
            if (TYPE_MAP.equalsIgnoreCase(md.getTypeName_())) {
                type = "map";
                break;
            }
        case (Types.OTHER):
            if (TYPE_INTERVAL_DAY_TIME.equalsIgnoreCase(md.getTypeName_())
                    || TYPE_INTERVAL_YEAR_MONTH.equalsIgnoreCase(md.getTypeName_())) {
                throw new FallbackMetafileTypeException("string");
            }
        default:
            throw new FallbackMetafileTypeException("string");
        }
        return type;
    }

    @Override
    public String escapeAndQuoteIdentifier(String name) throws SQLException {
        String quote = "`";
        // Without an open connection the backtick is used; otherwise the driver's own quote string
        // wraps the name, which is inserted unchanged, so col becomes `col` with a backtick quote.
        if (jdbcConnection_ != null && !jdbcConnection_.isClosed()) {
            quote = jdbcConnection_.getMetaData().getIdentifierQuoteString();
        }
        return quote + name + quote;
    }

    // Autocommit is never set for Hive.
    @Override
    public void setAutoCommit(Connection conn, boolean isOn) { }

    @Override
    public Statement createStatement(int vectorSize) throws SQLException {
        Statement stmt = jdbcConnection_.createStatement();
        // vectorSize is ignored.
        return stmt;
    }

}
