/*
 * Adapts the generic JDBC backend to SAP Sybase ASE. It builds a jdbc:sybase:Tds connection URL
 * and user and password properties from mapping directives, and it names the Sybase JDBC driver
 * class. It maps JDBC column types read from the database to metafile type names, then maps those
 * names back to ASE DDL types when tables are created. Unsigned and double types are renamed on
 * the way in and restored on the way out, so the two type methods must stay in step.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Types;
import java.util.Properties;

class SapSybaseAseBackendHelper
    extends JdbcBackendHelper
{

    SapSybaseAseBackendHelper(
        JdbcLogger logger,
        Direction direction
    )
    {
        super(logger, direction);
    }

    public String
    geometryTypeAttr()
    {
        return "sapase_type";
    }

    public String
    geometryTypeNone()
    {
        return "sapase_none";
    }

    /**
     * Example: host db1, no _PORT directive and _DATABASE sales give
     * jdbc:sybase:Tds:db1:5000/sales; with no database the URL ends in a bare slash. The host is
     * decoded from FME parsable text first, while the port comes from getStringDirective rather
     * than the getWwjdStringDirective used for the database.
     */
    public String
    connectionString(
        String host,
        IFMEMappingFile mapping,
        IFMESession session
    )
    {
        host = session.decodeFromFMEParsableText(host);
        String port =
            JdbcCommon.getStringDirective(
                mapping,
                "_PORT",
                "5000"
            );
        String db = JdbcCommon.getWwjdStringDirective(mapping, session, "_DATABASE", "");
        StringBuilder connectionString = new StringBuilder();
        connectionString.append("jdbc:sybase:Tds:");
        connectionString.append(host);
        connectionString.append(":");
        connectionString.append(port);
        connectionString.append("/");
        connectionString.append(db);
        return connectionString.toString();
    }

    public Properties
    connectionProperties(
        String connectionString,
        IFMEMappingFile mapping,
        IFMESession session
    )
        throws Exception
    {
        // User and password default to empty strings when their directives are absent.
        Properties properties = new Properties();
        properties.setProperty(
            "user",
            JdbcCommon.getWwjdStringDirective(
                mapping,
                session,
                "_USER_NAME",
                ""
            )
        );
        properties.setProperty(
            "password",
            JdbcCommon.getWwjdStringDirective(
                mapping,
                session,
                "_PASSWORD",
                ""
            )
        );
        return properties;
    }

    public String
    driverClassName(
        IFMEMappingFile mapping,
        IFMESession session
    )
    {
        return "com.sybase.jdbc4.jdbc.SybDriver";
    }

    /**
     * Several branches split one JDBC type by its vendor type name. For example, VARCHAR named
     * univarchar with length 40 gives univarchar(40), while other names give varchar(40), and
     * money and smallmoney keep their names instead of becoming decimal(p,s). Any JDBC type not
     * listed throws FallbackMetafileTypeException carrying text.
     */
    public String
    jdbcTypeToMetafile(
        int jdbcType,
        String jdbcTypeName,
        int length,
        int precision,
        int scale
    )
        throws FallbackMetafileTypeException
    {
        switch (jdbcType)
        {
            // Unsigned names get underscores here; specializeCreateTableType turns them back into
            // the spaced DDL names.
            case Types.BIGINT: return jdbcTypeName.equals("unsigned bigint") ? "unsigned_bigint" : "bigint";
            case Types.BINARY: return "binary(" + length + ")";
            case Types.BIT: return "bit";
            case Types.CHAR: return jdbcTypeName.equals("unichar") ? "unichar(" + length + ")" : "char(" + length + ")";

            case Types.DATE: return "date";
            case Types.DECIMAL: return jdbcTypeName.equals("money") || jdbcTypeName.equals("smallmoney") ? jdbcTypeName : "decimal(" + precision + "," + scale + ")";
            case Types.DOUBLE: return "double";
            case Types.INTEGER: return jdbcTypeName.equals("unsigned int") ? "unsigned_int" : "int";
            case Types.LONGVARCHAR: return jdbcTypeName.equals("unitext") ? jdbcTypeName : "text";

            case Types.LONGVARBINARY: return "image";
            case Types.NCHAR: return "nchar(" + length + ")";
            case Types.NUMERIC: return "numeric(" + precision + "," + scale + ")";
            case Types.NVARCHAR: return "nvarchar(" + length + ")";

            case Types.REAL: return "real";

            // Reuse jdbcTypeName for the varchar and datetime variants
            case Types.VARCHAR: return jdbcTypeName.equals("univarchar") ? "univarchar(" + length + ")" : "varchar(" + length + ")";
            // smalldatetime and bigdatetime are kept as they are; any other TIMESTAMP type name
            // becomes datetime.
            case Types.TIMESTAMP: return jdbcTypeName.equals("smalldatetime") || jdbcTypeName.equals("bigdatetime") ? jdbcTypeName : "datetime";

            case Types.TIME: return jdbcTypeName.equals("bigtime") ? jdbcTypeName : "time";

            case Types.SMALLINT: return jdbcTypeName.equals("unsigned smallint") ? "unsigned_smallint" : "smallint";
            case Types.TINYINT: return "tinyint";
            case Types.VARBINARY: return "varbinary(" + length + ")";
            default:
                throw new FallbackMetafileTypeException("text");
        }
    }

    /**
     * Reverses the renaming in jdbcTypeToMetafile, so unsigned_int becomes unsigned int, and it
     * turns double into double precision. Every other metafile type passes through unchanged.
     */
    public String
    specializeCreateTableType(
        String qualifiedAttrName,
        String metafileType,
        IFMEFeature feature
    )
    {
        if (metafileType.equals("double"))
            return "double precision";
        if (metafileType.equals("unsigned_bigint"))
            return "unsigned bigint";
        if (metafileType.equals("unsigned_int"))
            return "unsigned int";
        if (metafileType.equals("unsigned_smallint"))
            return "unsigned smallint";
        return metafileType;
    }

}
