/*
 * Adapts the generic JDBC backend to Snowflake. It names the driver and hands connection URL and
 * properties to SnowflakeConnectionSettingsBuilder. It maps JDBC column types to metafile type
 * strings and converts geometry between FME objects and the WKB held in GEOGRAPHY columns. On the
 * write side, bindValues binds every parameter as a string through SnowflakeFeatureBinder, while
 * createFeatureBundler switches to SnowflakeBulkFeatureBundler for bulk-loaded inserts.
 * verifyConnection should run before readTableList, because it stores the session's current
 * database, which readTableList then uses as its catalog filter.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.CachedParameterMetadata;
import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.FeatureBundler;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.jdbc.SQLStatementCreator;
import COM.elrolix.fme.jdbc.TableSchema;
import COM.elrolix.fme.jdbc.TranslationFailureException;
import COM.elrolix.fme.jdbc.WriterFeatureType;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEGeometryTools;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMELine;
import COM.elrolix.fmeobjects.IFMEMultiArea;
import COM.elrolix.fmeobjects.IFMEMultiCurve;
import COM.elrolix.fmeobjects.IFMEMultiPoint;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMEPoint;
import COM.elrolix.fmeobjects.IFMEPolygon;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SnowflakeBackendHelper extends JdbcBackendHelper {
    /**
     * Values reported for the snowflake_type attribute; NONE also covers null geometry and
     * anything geometryType does not recognise.
     */
    private static final String NONE = "snowflake_none";
    private static final String POINT = "snowflake_point";
    private static final String LINESTRING = "snowflake_linestring";
    private static final String POLYGON = "snowflake_polygon";
    private static final String MULTIPOINT = "snowflake_multipoint";
    private static final String MULTILINESTRING = "snowflake_multilinestring";
    private static final String MULTIPOLYGON = "snowflake_multipolygon";
    private static final String GEOMETRY_COLLECTION = "snowflake_geometrycollection";

    /**
     * Shared source of the connection URL, the properties and the mapping file model that
     * verifyConnection checks the session against.
     */
    private final SnowflakeConnectionSettingsBuilder connectionSettingsBuilder_;
    /**
     * Set by verifyConnection from current_database(); until then it is null, and readTableList
     * then passes a null catalog, which JDBC treats as no catalog filter.
     */
    private String currentDatabase_;

    SnowflakeBackendHelper(JdbcLogger logger,
                           Direction direction,
                           IFMESession session,
                           CoordSysResolver coordSysResolver,
                           ResultSetReader reader,
                           FeatureBinder binder,
                           SnowflakeConnectionSettingsBuilder connectionSettingsBuilder)
    {
        super(logger, direction, session, coordSysResolver, reader, binder);
        connectionSettingsBuilder_ = connectionSettingsBuilder;
    }

    @Override
    public WriterFeatureType createWriterFeatureType() {
        return new SnowflakeWriterFeatureType();
    }

    @Override
    public String geometryTypeAttr() { return "snowflake_type"; }

    @Override
    public String geometryTypeNone() { return NONE; }

    @Override
    public String connectionString(final String clientId, final IFMEMappingFile mappingFile, final IFMESession session) {
        return connectionSettingsBuilder_.connectionString(clientId, mappingFile, session);
    }

    @Override
    public Properties connectionProperties(final String userName, final IFMEMappingFile mappingFile, final IFMESession session) {
        return connectionSettingsBuilder_.connectionProperties(userName, mappingFile, session);
    }

    @Override
    public String driverClassName(IFMEMappingFile mappingFile, IFMESession session) {
        return "net.snowflake.client.jdbc.SnowflakeDriver";
    }

    @Override
    public boolean columnIsSpatial(String columnTypeName) {
        // Only GEOGRAPHY columns count as spatial, compared case-insensitively.
        return "GEOGRAPHY".equalsIgnoreCase(columnTypeName);
    }

    @Override
    protected boolean columnIsWritable(ResultSetMetaData metaData, int column) {
        // Reports every column as writable, whatever the metadata says.
        return true;
    }

    /**
     * Returns the metafile type directly when it is an exact match; otherwise throws
     * FallbackMetafileTypeException carrying the nearest type. For example a VARCHAR of display
     * size 16 gives varchar(16), a VARIANT gives variant, and ARRAY or OBJECT fall back to
     * varchar.
     */
    @Override
    public String jdbcTypeToMetafile(ColumnMetadata colMetadata) throws FallbackMetafileTypeException {
        switch(colMetadata.getType_()) {
            case Types.CHAR:
            case Types.VARCHAR:
                String type = colMetadata.getTypeName_();
                switch(type) {
                    case "VARIANT": return "variant";
                    case "ARRAY":
                    case "OBJECT": throw new FallbackMetafileTypeException("varchar");
                }
                return "varchar(" + colMetadata.getDisplaySize_() + ")";

            // BIGINT and DECIMAL map directly from precision and scale, e.g. precision 38 and
            // scale 2 give number(38,2).
            case Types.BIGINT:
            case Types.DECIMAL:
                return "number(" + colMetadata.getPrecision_() + "," + colMetadata.getScale_() + ")";

            // These build the same number(p,s) string but only as a fallback; because
            // remapCustomColumnType turns a NUMBER type name into NUMERIC, plain NUMBER columns
            // end up here.
            case Types.NUMERIC:
            case Types.SMALLINT:
            case Types.INTEGER:
                throw new FallbackMetafileTypeException("number(" + colMetadata.getPrecision_() + ","
                        + colMetadata.getScale_() + ")");

            case Types.BINARY:
            case Types.VARBINARY:
                return "binary(" + colMetadata.getPrecision_() + ")";

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "float";

            case Types.DATE: return "date";
            case Types.TIME: return "time";
            case Types.BOOLEAN: return "boolean";
            // Only a type name of TIMESTAMPNTZ is an exact match; any other timestamp type name
            // still maps to timestamp_ntz, but as a fallback.
            case Types.TIMESTAMP: {
                String typeName = colMetadata.getTypeName_();
                if (!"TIMESTAMPNTZ".equalsIgnoreCase(typeName))
                    throw new FallbackMetafileTypeException("timestamp_ntz");
                return "timestamp_ntz";
            }
        }

        // Any JDBC type not listed above falls back to varchar.
        throw new FallbackMetafileTypeException("varchar");
    }

    /**
     * Binds one parameter per entry of paramMetadataList and walks fmeAttrs in step, so parameter
     * i (1-based, as JDBC requires) gets the i-th attribute name. fmeAttrs must therefore hold at
     * least that many names, or the iterator throws.
     */
    @Override
    public void bindValues(List<String> fmeAttrs,
                           IFMEFeature feature,
                           PreparedStatement statement,
                           TableSchema schema,
                           List<CachedParameterMetadata> paramMetadataList) throws Exception {

        Iterator<String> colIt = fmeAttrs.iterator();

        for (int i = 1; i <= paramMetadataList.size(); ++i) {
            String colName = colIt.next();
            ColumnMetadata colMetadata = schema.getMetadata(colName);

            // For spatial columns the spatial attribute is created on the feature first, so the
            // fetch below reads that column only after this call.
            if (isSpatialWritingSupported() && colMetadata.isSpatial_()) {
                createSpatialAttribute(feature, colName, colMetadata.getTypeName_());
            }

            // Every value, whatever its column type, is turned into a string by
            // SnowflakeFeatureBinder from the column's type, precision, scale, sign and type name,
            // and is then bound with setString.
            String value = ((SnowflakeFeatureBinder) featureBinder_)
                    .fetchAttributeAsString(colName, feature,
                                            colMetadata.getType_(),
                                            colMetadata.getPrecision_(),
                                            colMetadata.getScale_(),
                                            colMetadata.isSigned_(),
                                            colMetadata.getTypeName_());

            statement.setString(i, value);
        }
    }

    @Override
    protected GeometryWithCoordSys createGeometryFromBytes(IFMESession session, byte[] wkb, String columnType, String geometryName) throws Exception {
        FMEGeometryTools geoTools = (FMEGeometryTools) session.getGeometryTools();
        // Decodes the WKB that the GEOGRAPHY_OUTPUT_FORMAT connection property requests; the
        // result is always tagged LL-WGS84, and columnType is not consulted.
        IFMEGeometry geometry = geoTools.importGeometryFromOGCWKB(wkb, false, null);
        geometry.setName(geometryName);

        return new GeometryWithCoordSys(geometry, "LL-WGS84");
    }

    @Override
    public String geometryType(IFMEGeometry geometry) {
        // Tests run in this order and the first match wins, so a geometry that is both a multi
        // type and an aggregate gets the multi type; anything matching none of them maps to NONE.
        if (geometry instanceof IFMENull) return NONE;
        if (geometry instanceof IFMEPoint) return POINT;
        if (geometry instanceof IFMEMultiPoint) return MULTIPOINT;
        if (geometry instanceof IFMELine) return LINESTRING;
        if (geometry instanceof IFMEMultiCurve) return MULTILINESTRING;
        if (geometry instanceof IFMEPolygon) return POLYGON;
        if (geometry instanceof IFMEMultiArea) return MULTIPOLYGON;
        if (geometry instanceof IFMEAggregate) return GEOMETRY_COLLECTION;
        return NONE;
    }

    @Override
    protected String[] getSchemaGeometryTypes() {
        // All eight snowflake_type values, in the same order that geometryType tests them.
        return new String[] { NONE, POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON, GEOMETRY_COLLECTION };
    }

    @Override
    protected String[] getMetadataGeometryTypes() {
        return new String[] {
                "fme_no_geom",
                "fme_point",
                "fme_line",
                "fme_area",
                "fme_collection"
        };
    }

    @Override
    public int remapCustomColumnType(int type, String typeName) {
        // NUMBER columns are reported as NUMERIC, which jdbcTypeToMetafile then treats as a
        // fallback; other type names go through the base mapping.
        if ("NUMBER".equalsIgnoreCase(typeName)) return Types.NUMERIC;
        return super.remapCustomColumnType(type, typeName);
    }

    @Override
    public FeatureBundler createFeatureBundler(WriterFeatureType writerFeatureType,
                                               SQLStatementCreator sqlCreator) throws TranslationFailureException
    {
        SnowflakeWriterFeatureType snowflakeWft = (SnowflakeWriterFeatureType) writerFeatureType;
        // Bulk loading is used only when it is enabled and the operation is INSERT; every other
        // case uses the base bundler.
        if (snowflakeWft.isUseBulkLoading_() && (writerFeatureType.featureOperation_ == WriterFeatureType.FeatureOperation.INSERT)) {
            List<ColumnMetadata> ignorableColumns = new ArrayList<>();
            List<ColumnMetadata> tableColumns = new ArrayList<>();

            // Fills tableColumns with the columns to write; only that list is handed to the bulk
            // bundler.
            populateColumnsToWrite(writerFeatureType, ignorableColumns, tableColumns);

            return new SnowflakeBulkFeatureBundler(jdbcConnection_,
                                                   (SnowflakeWriterFeatureType) writerFeatureType,
                                                   tableColumns,
                                                   (SnowflakeFeatureBinder) featureBinder_,
                                                   logger_,
                                                   this);
        }

        return super.createFeatureBundler(writerFeatureType, sqlCreator);
    }

    @Override
    public void verifyConnection() {
        SnowflakeMappingFileModel fileModel = connectionSettingsBuilder_.getMappingFileModel();
        boolean useConnectionSettings = fileModel.isSpecifiedConnectionSettings_();
        try (Statement stmt = jdbcConnection_.createStatement()) {
            stmt.setQueryTimeout(queryTimeout_);
            stmt.execute("SELECT current_schema(), current_database()");
            ResultSet resultSet = stmt.getResultSet();
            if (!resultSet.next())
                throw new IllegalStateException("Unable to verify current schema and / or database");
            String currentSchema = resultSet.getString(1);
            currentDatabase_ = resultSet.getString(2);
            // Ensure the session's current database and schema match the connection settings
            verifyConnPropValue("database", useConnectionSettings ? "" : fileModel.getDatabase_(), currentDatabase_);
            verifyConnPropValue("schema", useConnectionSettings ? "" : fileModel.getSchema_(), currentSchema);
            logger_.logMessage(932984, 0, currentDatabase_, currentSchema);

        } catch (SQLException e) {
            throw new IllegalStateException("Unable to verify current schema and / or database", e);
        }
    }
    /**
     * An empty expectedValue skips the comparison, so only a null current value fails. For
     * example, expected SALES with current SALES passes, current DEV fails with a mismatch
     * message, and a null current value fails and adds the access hint only when an expected value
     * is known.
     */
    private void verifyConnPropValue(String propName, String expectedValue, String currentValue) {
        String accessHintFormat = "Make sure that %s '%s' specified in connection settings exists and is accessible by the user";
        String errorMsg = null;
        if (currentValue == null) {
            errorMsg = "Connection established with no current " + propName + ". ";
            if (!expectedValue.isEmpty()) {
                errorMsg += String.format(accessHintFormat, propName, expectedValue);
            }
            throw new IllegalStateException(errorMsg);
        } else if (!expectedValue.isEmpty() && !expectedValue.equals(currentValue)) {
            errorMsg = String.format("Current %s '%s' does not match the %s specified in connection settings '%s'. ", propName, currentValue, propName, expectedValue);
            errorMsg += String.format(accessHintFormat, propName, expectedValue);
            throw new IllegalStateException(errorMsg);
        }
    }

    @Override
    public void readTableList(List<String> fullyQualifiedNames) throws Exception {
        // Lists every table the driver reports in the current database, or in any database when
        // currentDatabase_ is null, and adds each as schema.table. Columns 2 and 3 of getTables
        // are the JDBC schema name and table name.
        try (ResultSet tables = jdbcConnection_.getMetaData().getTables(currentDatabase_, null, null, null)) {
            while (tables.next()) {
                String schemaName = tables.getString(2), tableName = tables.getString(3);
                fullyQualifiedNames.add(String.format("%s.%s", schemaName, tableName));
            }
        }
    }
}
