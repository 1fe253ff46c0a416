/*
 * Adapts the generic JDBC backend to Hive: it reports the geometry attribute names and driver
 * class, and passes connection settings through to the injected builder. remapCustomColumnType
 * turns interval, struct, array and map columns into VARCHAR. jdbcTypeToMetafile turns JDBC type
 * codes into Hive schema type strings, falling back to string. Column names lose any table prefix,
 * identifiers are quoted with the live connection's quote string, and autocommit and query timeout
 * requests are ignored.
 */
package COM.elrolix.fme.jdbc.hive;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/** Backend helper for Hive SQL databases. */
public class HiveBackendHelper extends JdbcBackendHelper
{
    private final IConnectionSettingsBuilder connectionSettingsBuilder_;

    public HiveBackendHelper(JdbcLogger jdbcLogger, Direction direction, IFMESession session, IConnectionSettingsBuilder connectionSettingsBuilder)
    {
        // Hive result sets are read through HiveResultSetReader rather than the shared
        // ResultSetReader.
        super(jdbcLogger, direction, session, null, new HiveResultSetReader(jdbcLogger), new FeatureBinder(jdbcLogger));

        connectionSettingsBuilder_ = connectionSettingsBuilder;
    }

    /* ----------------------------------------------------------------------- */

    private static final String TYPE_INTERVAL_DAY_TIME = "interval_day_time";
    private static final String TYPE_INTERVAL_YEAR_MONTH = "interval_year_month";
    /**
     * map is compared ignoring case in both mapping methods; the interval names are compared
     * ignoring case in jdbcTypeToMetafile but matched by exact spelling in the remap switch.
     */
    private static final String TYPE_MAP = "map";


    /* ----------------------------------------------------------------------- */

    @Override
    public String geometryTypeAttr()
    {
        return "hive_type";
    }

    @Override
    public String geometryTypeNone()
    {
        return "hive_none";
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String connectionString(String host, IFMEMappingFile mappingFile, IFMESession session)
    {
        return connectionSettingsBuilder_.connectionString(host, mappingFile, session);
    }

    @Override
    protected boolean columnIsWritable(ResultSetMetaData resultSetMetaData, int columnIndex)
    {
        // Every column is treated as writable
        return true;
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile mappingFile, IFMESession session)
    {
        return connectionSettingsBuilder_.connectionProperties(host, mappingFile, session);
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String driverClassName(IFMEMappingFile mappingFile, IFMESession session)
    {
        return "org.apache.hive.jdbc.HiveDriver";
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public int remapCustomColumnType(int jdbcType, String typeName)
    {
        switch (jdbcType)
        {
            // OTHER columns become VARCHAR only for the two interval names; any other name breaks
            // out and keeps type code 1111.
            case Types.OTHER: // 1111
                switch (typeName)
                {
                    // Interval types are handled as varchar
                    case TYPE_INTERVAL_DAY_TIME:
                    case TYPE_INTERVAL_YEAR_MONTH:
                        return Types.VARCHAR;

                    default:
                        break;
                }
                break;
            case Types.STRUCT: // 2002
            case Types.ARRAY: // 2003
                return Types.VARCHAR;
            case Types.JAVA_OBJECT: // 2000
                // A JAVA_OBJECT is remapped only when its type name is map in any case, so MAP
                // gives VARCHAR.
                return TYPE_MAP.equalsIgnoreCase(typeName) ? Types.VARCHAR : jdbcType;
        }
        return jdbcType;
    }

    @Override
    public String correctColumnName(String columnName)
    {
        // Strips a "tableName." prefix from the column name, if any.
        int periodIndex = columnName.indexOf('.');

        if (periodIndex >= (columnName.length()))
            return columnName;

        // indexOf returns -1 when there is no period, so substring(0) returns the name unchanged;
        // only the first period counts, so db.t.col becomes t.col.
        return columnName.substring(periodIndex + 1);
    }

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata columnMetadata) throws FallbackMetafileTypeException
    {
        // Types are chosen by JDBC type code, unlike the Denodo mapping, which works on type
        // names; sized types take their size from the metadata, so CHAR with display size 10 gives
        // char(10).
        switch (columnMetadata.getType_())
        {
            case Types.BIGINT:
                return "bigint";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.DECIMAL:
            case Types.NUMERIC:
                // DECIMAL and NUMERIC always print precision and scale, so 0 and 0 give
                // decimal(0,0).
                return "decimal(" + columnMetadata.getPrecision_() + "," + columnMetadata.getScale_() + ")";
            case Types.CHAR:
                return "char(" + columnMetadata.getDisplaySize_() + ")";
            case Types.BINARY:
                return "binary";
            case Types.VARCHAR:
                // A type name of "string" is kept without a length
                if ("string".equals(columnMetadata.getTypeName_()))
                    return "string";
                return "varchar(" + columnMetadata.getDisplaySize_() + ")";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.DATE:
                return "date";
            case Types.BOOLEAN:
                return "boolean";
            case Types.INTEGER:
                return "int";
            case Types.FLOAT:
                return "float";
            case Types.DOUBLE:
                return "double";
            case Types.JAVA_OBJECT: // 2000
                // A JAVA_OBJECT not named map falls through to the interval check and, matching
                // neither interval name, ends at the string fallback.
                if (TYPE_MAP.equalsIgnoreCase(columnMetadata.getTypeName_()))
                    return "map";
                // Fallthrough
            case Types.OTHER: // 1111
                if (TYPE_INTERVAL_DAY_TIME.equalsIgnoreCase(columnMetadata.getTypeName_()) ||
                    TYPE_INTERVAL_YEAR_MONTH.equalsIgnoreCase(columnMetadata.getTypeName_()))
                {
                    // Report as string
                    throw new FallbackMetafileTypeException("string");
                }
                break;
            case Types.ARRAY: // 2003
                return "array";
            case Types.STRUCT: // 2002
                return "struct";
        }

        // Every type code not returned above, including unmatched OTHER and JAVA_OBJECT columns,
        // is signalled by the exception carrying string.
        throw new FallbackMetafileTypeException("string");
    }

    @Override
    public String escapeAndQuoteIdentifier(String primitiveIdentifier) throws SQLException
    {
        // With an open connection, the driver's identifier quote string is used; with no
        // connection or a closed one, a backtick is assumed, so column id gives `id`.
        String quoteChar = (jdbcConnection_ != null && !jdbcConnection_.isClosed()) ? jdbcConnection_.getMetaData().getIdentifierQuoteString() : "`";
        return quoteChar + primitiveIdentifier + quoteChar;
    }

    @Override
    public void setAutoCommit(Connection jdbcConnection, boolean autoCommitEnabled)
    {
        // Autocommit changes are ignored for Hive
    }

    /**
     * Creates a plain statement on the inherited connection, which must already be set, because
     * there is no null check here.
     */
    @Override
    public Statement createStatement(int queryTimeout) throws SQLException
    {
        // The requested query timeout is ignored
        return jdbcConnection_.createStatement();
    }
}
