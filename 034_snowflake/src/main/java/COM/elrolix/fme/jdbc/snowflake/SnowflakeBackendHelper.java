/*
 * Supplies the Snowflake-specific parts of a generic JDBC backend: the driver and connection
 * settings, the mapping from JDBC column types to metafile types, geometry type naming,
 * string-based parameter binding, and the choice between bulk and row-by-row reading and writing.
 * verifyConnection queries the session's current database and schema and stores the database,
 * which readTableList later uses to narrow the table listing, so verification must run first. For
 * bulk unloading it hands out a record provider whose CSVRecordReader calls back into this helper
 * for spatial detection, type remapping and attribute storage.
 */
package COM.elrolix.fme.jdbc.snowflake;

import COM.elrolix.fme.jdbc.CachedParameterMetadata;
import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.CoordSysResolver;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.FeatureBundler;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.JdbcReader;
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
     * Values written to the geometry type attribute named by geometryTypeAttr; NONE also covers
     * null and unrecognised geometries.
     */
    private static final String NONE = "snowflake_none";
    private static final String POINT = "snowflake_point";
    private static final String LINESTRING = "snowflake_linestring";
    private static final String POLYGON = "snowflake_polygon";
    private static final String MULTIPOINT = "snowflake_multipoint";
    private static final String MULTILINESTRING = "snowflake_multilinestring";
    private static final String MULTIPOLYGON = "snowflake_multipolygon";
    private static final String GEOMETRY_COLLECTION = "snowflake_geometrycollection";

    private final SnowflakeConnectionSettingsBuilder connectionSettingsBuilder_;
    /**
     * Set only by verifyConnection, and null before that has run.
     */
    private String currentDatabase_;

    SnowflakeBackendHelper(
        JdbcLogger logger,
        Direction direction,
        IFMESession session,
        CoordSysResolver coordSysResolver,
        ResultSetReader resultSetReader,
        FeatureBinder featureBinder,
        SnowflakeConnectionSettingsBuilder connectionSettingsBuilder
    ) {
        super(logger, direction, session, coordSysResolver, resultSetReader, featureBinder);
        this.connectionSettingsBuilder_ = connectionSettingsBuilder;
    }

    @Override
    public WriterFeatureType createWriterFeatureType() {
        return new SnowflakeWriterFeatureType();
    }

    @Override
    public String geometryTypeAttr() {
        return "snowflake_type";
    }

    @Override
    public String geometryTypeNone() {
        return NONE;
    }

    @Override
    public String connectionString(String connectionKeyword, IFMEMappingFile metaFile, IFMESession session) {
        return this.connectionSettingsBuilder_.connectionString(connectionKeyword, metaFile, session);
    }

    @Override
    public Properties connectionProperties(String connKeyword, IFMEMappingFile metaFile, IFMESession session) {
        return this.connectionSettingsBuilder_.connectionProperties(connKeyword, metaFile, session);
    }

    @Override
    public String driverClassName(IFMEMappingFile metafile, IFMESession session) {
        return "net.snowflake.client.jdbc.SnowflakeDriver";
    }

    @Override
    public boolean columnIsSpatial(String columnTypeName) {
        // Only GEOGRAPHY columns, compared case-insensitively, count as spatial; a column whose
        // type name is GEOMETRY does not.
        return "GEOGRAPHY".equalsIgnoreCase(columnTypeName);
    }

    @Override
    protected boolean columnIsWritable(ResultSetMetaData metadata, int col) {
        // All columns are treated as writable
        return true;
    }

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata columnMetadata) throws FallbackMetafileTypeException {
        // Maps the JDBC type code of a column to the Snowflake metafile type
        int jdbcType = columnMetadata.getType_();
        switch (jdbcType) {
            case Types.BOOLEAN:
                return "boolean";
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Worked example: a BIGINT column with precision 38 and scale 0 returns
                // "number(38,0)". An INTEGER column with precision 10 and scale 0 instead throws
                // FallbackMetafileTypeException carrying "number(10,0)".
                String baseType = "number(" + columnMetadata.getPrecision_() + "," + columnMetadata.getScale_() + ")";
                // Only BIGINT and DECIMAL map directly; the other numeric types fall back
                if (jdbcType != Types.BIGINT && jdbcType != Types.DECIMAL) {
                    throw new FallbackMetafileTypeException(baseType);
                }
                return baseType;
            case Types.CHAR:
            case Types.VARCHAR:
                // Character columns are split by Snowflake type name; a plain VARCHAR with display
                // size 16 returns "varchar(16)". The switch requires getTypeName_ to be non-null,
                // since switching on a null String throws NullPointerException.
                switch (columnMetadata.getTypeName_()) {
                    case "VARIANT":
                        return "variant";
                    case "OBJECT":
                        // OBJECT values are read as plain strings
                        throw new FallbackMetafileTypeException("varchar");
                    case "ARRAY":
                        // ARRAY values are read as plain strings
                        throw new FallbackMetafileTypeException("varchar");
                    default:
                        return "varchar(" + columnMetadata.getDisplaySize_() + ")";
                }
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "float";
            case Types.BINARY:
            case Types.VARBINARY:
                // The binary length comes from the precision reported for the column.
                return "binary(" + columnMetadata.getPrecision_() + ")";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                // Only the TIMESTAMPNTZ type name maps directly. Any other timestamp type still
                // suggests timestamp_ntz, but through the fallback exception.
                if ("TIMESTAMPNTZ".equalsIgnoreCase(columnMetadata.getTypeName_())) {
                    return "timestamp_ntz";
                }
                throw new FallbackMetafileTypeException("timestamp_ntz");
            default:
                throw new FallbackMetafileTypeException("varchar");
        }
    }

    @Override
    public void bindValues(List<String> attrNames, IFMEFeature feature,
                           PreparedStatement stmt, TableSchema tableSchema, List<CachedParameterMetadata> pmdForReuse
    ) throws Exception {
        int col = 1;
        Iterator<String> attributes = attrNames.iterator();
        // Parameter indexes are 1-based. The loop runs once per cached parameter and takes the
        // next attribute name each time, so attrNames must hold at least as many names as
        // pmdForReuse has entries, or Iterator.next throws NoSuchElementException.
        for (; col <= pmdForReuse.size(); col++) {
            String attributeName = attributes.next();
            ColumnMetadata columnMetadata = tableSchema.getMetadata(attributeName);
            // For spatial columns, when spatial writing is supported, createSpatialAttribute runs
            // on the feature before the value is fetched as a string.
            if (isSpatialWritingSupported() && columnMetadata.isSpatial_()) {
                this.createSpatialAttribute(feature, attributeName, columnMetadata.getTypeName_());
            }
            // The cast requires the binder given to the constructor to be a
            // SnowflakeFeatureBinder. The column's type, precision, scale, signedness and type
            // name steer how the attribute is rendered as text.
            String attributeAsString = ((SnowflakeFeatureBinder)featureBinder_)
                .fetchAttributeAsString(attributeName, feature, columnMetadata.getType_(),
                                        columnMetadata.getPrecision_(), columnMetadata.getScale_(),
                                        columnMetadata.isSigned_(), columnMetadata.getTypeName_());

            // All values are bound as strings
            stmt.setString(col, attributeAsString);
        }
    }

    @Override
    protected GeometryWithCoordSys createGeometryFromBytes(
        IFMESession session, byte[] geometryBytes, String coordSysName, String geometryTypeName
    ) throws Exception {
        FMEGeometryTools geometryTools = (FMEGeometryTools) session.getGeometryTools();
        // The bytes are parsed as OGC well-known binary, and the geometry is named with the
        // supplied geometry type name.
        IFMEGeometry geometry = geometryTools.importGeometryFromOGCWKB(geometryBytes, false, null);
        geometry.setName(geometryTypeName);
        // Geography values are always returned in WGS 84
        return new GeometryWithCoordSys(geometry, "LL-WGS84");
    }

    @Override
    public String geometryType(IFMEGeometry geometry) {
        // The tests run in this order and the first match wins, so the aggregate test is reached
        // only after the point, line, polygon and multi-part tests fail. Anything else, including
        // a null geometry reference, maps to NONE.
        if (geometry instanceof IFMENull) {
            return NONE;
        } else if (geometry instanceof IFMEPoint) {
            return POINT;
        } else if (geometry instanceof IFMEMultiPoint) {
            return MULTIPOINT;
        } else if (geometry instanceof IFMELine) {
            return LINESTRING;
        } else if (geometry instanceof IFMEMultiCurve) {
            return MULTILINESTRING;
        } else if (geometry instanceof IFMEPolygon) {
            return POLYGON;
        } else if (geometry instanceof IFMEMultiArea) {
            return MULTIPOLYGON;
        } else if (geometry instanceof IFMEAggregate) {
            return GEOMETRY_COLLECTION;
        } else {
            return NONE;
        }
    }

    @Override
    protected String[] getSchemaGeometryTypes() {
        // Lists all eight Snowflake geometry type values that geometryType can return.
        return new String[]{
                NONE,
                POINT,
                MULTIPOINT,
                LINESTRING,
                MULTILINESTRING,
                POLYGON,
                MULTIPOLYGON,
                GEOMETRY_COLLECTION,
        };
    }

    @Override
    protected String[] getMetadataGeometryTypes() {
        // Generic FME geometry categories, five in all, kept separate from the Snowflake names
        // above.
        return new String[]{
                "fme_no_geom",
                "fme_point",
                "fme_line",
                "fme_area",
                "fme_collection",
        };
    }

    @Override
    public int remapCustomColumnType(int specialColumnType, String columnTypeName) {
        // Example: a column whose type name is "number" is treated as Types.NUMERIC whatever code
        // the driver reported, so CSVRecordReader parses it with readDecimal into a BigDecimal.
        // Other names defer to the base class.
        if ("NUMBER".equalsIgnoreCase(columnTypeName)) {
            return Types.NUMERIC;
        }
        return  super.remapCustomColumnType(specialColumnType, columnTypeName);
    }

    @Override
    public FeatureBundler createFeatureBundler(WriterFeatureType writerFeatureType, SQLStatementCreator sqlCreator)
        throws TranslationFailureException {
        SnowflakeWriterFeatureType featureType = (SnowflakeWriterFeatureType)writerFeatureType;
        // Bulk loading applies only to INSERT on a feature type with bulk loading switched on.
        // Updates, deletes and non-bulk inserts use the base class bundler with the SQL creator.
        if (featureType.isUseBulkLoading_() && writerFeatureType.featureOperation_ == WriterFeatureType.FeatureOperation.INSERT) {
            final List<ColumnMetadata> geometryColumns = new ArrayList<>();
            final List<ColumnMetadata> stgJsonColumns = new ArrayList<>();
            // populateColumnsToWrite fills the two lists from the feature type, and the staging
            // JSON column list is what the bulk bundler receives.
            populateColumnsToWrite(writerFeatureType, geometryColumns, stgJsonColumns);

            return new SnowflakeBulkFeatureBundler(
                this.jdbcConnection_, featureType, stgJsonColumns, (SnowflakeFeatureBinder)this.featureBinder_,
                this.logger_, this
            );
        }
        return super.createFeatureBundler(writerFeatureType, sqlCreator);
    }



    @Override
    public void verifyConnection() {
        // Reads the session's current schema and database with the configured query timeout and
        // checks them against the mapping file. When connection settings were specified, the
        // expected values are passed as empty strings, so only the check for a missing current
        // database or schema applies. SQL failures and an empty result both end in
        // IllegalStateException.
        SnowflakeMappingFileModel mappingFileModel = this.connectionSettingsBuilder_.getMappingFileModel();
        boolean specifiedConnectionSettings = mappingFileModel.isSpecifiedConnectionSettings_();

        try (Statement statement = this.jdbcConnection_.createStatement()) {
            statement.setQueryTimeout(this.queryTimeout_);

            statement.execute("SELECT current_schema(), current_database()");

            ResultSet resultSet = statement.getResultSet();
            if (resultSet.next()) {
                String schema = resultSet.getString(1);
                // Stored for readTableList, which passes it as the catalog filter.
                this.currentDatabase_ = resultSet.getString(2);

                this.verifyConnPropValue("database", specifiedConnectionSettings ? "" : mappingFileModel.getDatabase_(), this.currentDatabase_);
                this.verifyConnPropValue("schema", specifiedConnectionSettings ? "" : mappingFileModel.getSchema_(), schema);
                this.logger_.logMessage(932984, 0, this.currentDatabase_, schema);
            } else {
                throw new IllegalStateException("Unable to verify current schema and / or database");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to verify current schema and / or database", e);
        }
    }

    /**
     * A null verified value always fails; the suffix asking the user to check the setting is added
     * only when an expected value was given. A non-empty expected value must equal the verified
     * one exactly, with letter case counted. For example, expecting database SALES while the
     * session reports PROD throws "Current database 'PROD' does not match the database specified
     * in connection settings 'SALES'." followed by the suffix.
     */
    private void verifyConnPropValue(String connPropName, String connPropValue, String verifiedConnPropValue) {
        String messageSuffix = String.format(
            "Make sure that %s '%s' specified in connection settings exists and is accessible by the user",
            connPropName, connPropValue
        );

        if (verifiedConnPropValue == null) {
            String messagePrefix = "Connection established with no current " + connPropName +". ";
            messagePrefix = connPropValue.isEmpty() ? messagePrefix : messagePrefix + messageSuffix;
            throw new IllegalStateException(messagePrefix);
        }

        if (!connPropValue.isEmpty() && !connPropValue.equals(verifiedConnPropValue)) {
            String format = "Current %s '%s' does not match the %s specified in connection settings '%s'. ";
            throw new IllegalStateException(
                String.format(format, connPropName, verifiedConnPropValue, connPropName, connPropValue)
                    + messageSuffix
            );
        }
    }

    @Override
    public void readTableList(List<String> accumulator) throws Exception {
        // The catalog is the database found by verifyConnection; if that has not run, a null
        // catalog by JDBC convention does not narrow the search. The schema, name pattern and type
        // arguments are all null, so every table in the catalog is listed.
        try (ResultSet tables = this.jdbcConnection_.getMetaData().getTables(this.currentDatabase_, null, null, null)) {
            while (tables.next()) {
                // getTables columns: 2 = schema name, 3 = table name
                String schemaName = tables.getString(2);
                String tableName = tables.getString(3);

                // Names are qualified as schema.table, for example PUBLIC.ORDERS.
                accumulator.add(String.format("%s.%s", schemaName, tableName));
            }
        }
    }

    @Override
    public SnowflakeBulkRecordProvider getBulkRecordProvider(TableSchema tableSchema, String sql, String featureTypeName) {
        // The CSVRecordReader is given this helper, so each bulk-unloaded row is read back through
        // this class's spatial, remapping and storage methods.
        return new SnowflakeBulkRecordProvider(
                this.jdbcConnection_, sql, this.logger_, this.queryTimeout_,
                new CSVRecordReader(tableSchema, this, this.logger_, featureTypeName)
        );
    }

    @Override
    public JdbcReader.FeatureType createReaderFeatureType() {
        return new SnowflakeReaderFeatureType();
    }

    @Override
    public boolean isBulkReadingRequested(JdbcReader.FeatureType featureType) {
        // No feature type means bulk unloading is off. A feature type from another backend is
        // rejected instead of being treated as off.
        if (featureType == null) {
            return false;
        }
        if (!(featureType instanceof SnowflakeReaderFeatureType)) {
            throw new IllegalStateException("Non-Snowflake feature type is used with Snowflake Reader");
        }
        return ((SnowflakeReaderFeatureType) featureType).isUseBulkUnloading_();
    }
}
