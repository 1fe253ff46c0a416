/*
 * Supplies the Denodo-specific parts of the generic JDBC backend: the geometry type attribute
 * names, the driver class, and the translation of column type names into schema type strings.
 * Connection string and properties are passed through unchanged to the injected settings builder,
 * so this class holds no connection logic of its own. Result sets are read and features bound
 * through the shared ResultSetReader and FeatureBinder.
 */
package COM.elrolix.fme.jdbc.denodo;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.IConnectionSettingsBuilder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.util.Properties;

class DenodoBackendHelper extends JdbcBackendHelper
{
    /**
     * Source of both the connection string and the connection properties; set once in the
     * constructor.
     */
    private final IConnectionSettingsBuilder connectionSettingsBuilder_;

    /* ----------------------------------------------------------------------- */

    DenodoBackendHelper(JdbcLogger jdbcLogger, Direction direction, IFMESession session, IConnectionSettingsBuilder connectionSettingsBuilder)
    {
        super(jdbcLogger, direction, session, null, new ResultSetReader(jdbcLogger), new FeatureBinder(jdbcLogger));

        connectionSettingsBuilder_ = connectionSettingsBuilder;
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String geometryTypeAttr()
    {
        return "denodo_type";
    }

    @Override
    public String geometryTypeNone()
    {
        return "denodo_none";
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String connectionString(String host, IFMEMappingFile mappingFile, IFMESession session) throws Exception
    {
        return connectionSettingsBuilder_.connectionString(host, mappingFile, session);
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile mappingFile, IFMESession session) throws Exception
    {
        return connectionSettingsBuilder_.connectionProperties(host, mappingFile, session);
    }

    /* ----------------------------------------------------------------------- */

    @Override
    public String driverClassName(IFMEMappingFile mappingFile, IFMESession session)
    {
        return "com.denodo.vdp.jdbc.Driver";
    }
    
    /* ----------------------------------------------------------------------- */

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata columnMetadata) throws FallbackMetafileTypeException
    {
        // Type names whose schema name differs from the lowercased JDBC name are mapped first,
        // matching the exact uppercase spelling; for example, TIMESTAMP_WITH_TIMEZONE becomes
        // date.
        switch (columnMetadata.getTypeName_())
        {
            case "BIGINT": return "long";
            case "INTEGER": return "int";
            case "SQLXML": return "xml";
            case "TIMESTAMP_WITH_TIMEZONE": return "date";
            case "VARCHAR": return "text";
            default: // Gets applied to the others, for which the JdbcTypeName
                     // matches that of the FME Type except for the case.
                break;
        }

        // Remaining names are lowercased, so DOUBLE becomes double; a lowercase bigint misses the
        // first switch and, not being listed below, falls back to text.
        String fmeType = columnMetadata.getTypeName_().toLowerCase();

        switch (fmeType)
        {
            case "boolean":
            case "blob":
            case "double":
            case "float":
            case "xml":
            case "int":
            case "long":
            case "date":
            case "money":
            case "text":
                return fmeType;
            case "decimal":
                int precision = columnMetadata.getPrecision_();
                int scale = columnMetadata.getScale_();

                // Precision and scale are appended only when one of them is non-zero: precision 10
                // and scale 2 give decimal(10,2), while 0 and 0 leave plain decimal.
                if (precision != 0 || scale != 0)
                    fmeType = "decimal(" + precision + "," + scale + ")";

                return fmeType;
            default:
                // Any unlisted name, for example ARRAY, is signalled through the exception, which
                // carries text as the type to use instead.
                throw new FallbackMetafileTypeException("text");
        }
    }
}
