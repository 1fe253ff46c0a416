package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMESession;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import lombok.NonNull;

/**
 * Base class for per-backend implementations that describes the backend, e.g.
 * column metadata, feature types, value reading and writing.
 */
public abstract class JdbcBackendHelper {

    static public class GeometryWithCoordSys {

        @NonNull
        private final IFMEGeometry geometry;
        @NonNull
        private final String coordSys;

        public GeometryWithCoordSys(@NonNull IFMEGeometry geometry, @NonNull String coordSys) {
            this.geometry = geometry;
            this.coordSys = coordSys;
        }

        @NonNull
        public IFMEGeometry getGeometry() {
            return geometry;
        }

        @NonNull
        public String getCoordSys() {
            return coordSys;
        }
    }

    /**
     * Carries the type name for which no direct metafile mapping was chosen.
     */
    static public class FallbackMetafileTypeException extends Exception {
        public FallbackMetafileTypeException(String typeName) {
            typeName_ = typeName;
        }

        public String typeName_;
    }

    // Reader or writer?
    public enum Direction {
        READER,
        WRITER
    }

    /**
     * Passed to the feature bundler as its batch size.
     */
    protected static final int MAX_BATCH_SIZE = 1000;

    protected final IFMESession session_;
    protected JdbcLogger logger_;

    // Used to limit logging for every time a default coordsys is used.
    static protected final int MAX_LOG_COUNT_USING_DEFAULT_SRID = 5;

    protected Direction direction_;

    /**
     * Default query timeout in seconds, used until setConnection supplies one.
     */
    protected int queryTimeout_ = 30;

    protected Connection jdbcConnection_;

    protected final CoordSysResolver coordSysResolver;

    private final ResultSetReader resultSetReader_;
    protected final FeatureBinder featureBinder_;

    protected JdbcBackendHelper(JdbcLogger logger,
                                Direction direction,
                                IFMESession sess,
                                CoordSysResolver coordSysResolver,
                                ResultSetReader resultSetReader,
                                FeatureBinder featureBinder) {
        this.logger_ = logger;
        direction_ = direction;
        session_ = sess;
        this.coordSysResolver = coordSysResolver;
        resultSetReader_ = resultSetReader;
        featureBinder_ = featureBinder;
    }

    public void setConnection(Connection conn, int queryTimeout) {
        jdbcConnection_ = conn;
        queryTimeout_ = queryTimeout;
    }

    // -- Abstract methods (handle in subclass) --
    public abstract String geometryTypeAttr();

    public abstract String geometryTypeNone();

    // -- Methods that have a default but might be overridden by subclass. --

    public String geometryType(IFMEGeometry ifmeGeometry) { return geometryTypeNone(); }

    public abstract String connectionString(String name,
                                            IFMEMappingFile params, IFMESession session) throws Exception;

    public abstract Properties connectionProperties(String name,
            IFMEMappingFile params, IFMESession session) throws Exception;

    protected void setPropertyFromMappingFile(IFMEMappingFile params, IFMESession session,
            Properties props, String propertyName, String keyword) {
        String tmp = JdbcCommon.getWwjdStringDirective(params, session, keyword, "");
        // An empty directive leaves the property unset, so the driver default applies.
        if (!tmp.isEmpty()) {
            props.setProperty(propertyName, tmp);
        }
    }

    /** Get JDBC driver class */
    public abstract String driverClassName(IFMEMappingFile params, IFMESession session);

    public WriterFeatureType createWriterFeatureType() {
        return new WriterFeatureType();
    }

    /** Hook for fixing up reported JDBC types. Defaults to the given type. */
    public int remapCustomColumnType(int jdbcType, String jdbcTypeName) {
        return jdbcType;
    }

    // -- Type mapping

    /**
     * Map a JDBC type to a metafile type.
     */
    public abstract String jdbcTypeToMetafile(ColumnMetadata metaData)
            throws JdbcBackendHelper.FallbackMetafileTypeException;

    /** Does this DB require a commit after a DDL statement? */
    public boolean requiresCommitAfterDdl() { return false; }

    // -- For all types of SQL writing

    /**
     * Get the SQL prefix for the table creation.
     * For example: CREATE TABLE
     */
    public String createTablePrefix(WriterFeatureType feature_type) {
        return "CREATE TABLE";
    }


    /**
     * Helps to specialize the appropriate staging database and table.
     * @param tableNameLower table name in lower-case
     * @param staging staging attribute ("TABLE", "TEMP TABLE SESSION", "TEMP TABLE TRANSACTION", "VIEW" etc.)
     * @param feature current feature
     * @return defaults to given <code>staging</code>
     */
    public String specializeCreateTableType(String tableNameLower, String staging, IFMEFeature feature) { return staging; }

    /**
     * Abstracted function to support the various portions of Constraint translation.
     * @param constraintName what you're looking for
     * @return backend specific string for the given constraintName
     * @throws Exception if the constraintName is not known
     */
    public String getIndexCreationString(String constraintName) throws Exception {
        switch(constraintName) {
            case "PrimaryKey":
                return "PRIMARY KEY";
            case "Unique":
                return "UNIQUE";
            case "NotNull":
                return "NOT NULL";
            case "UniqueNotNull":
                return "UNIQUE NOT NULL";
            case "Null":
                return "NULL";
            default:
                // Any constraint name not listed throws an Exception that has no message.
                throw new Exception();
        }
    }


    /** Placeholder/template where geometry would go in the table creation statement. */
    public String getGeometryCreationCommand() { return "?"; }

    /** Gets the list of geometry columns */

    public ArrayList<String> getSpatialColNamesFromSchema(TableSchema tableSchema) {
        ArrayList<String> list = new ArrayList<>();

        for (var column : tableSchema.getColumns()) {
            if (columnIsSpatial(column.getTypeName_())) {
                list.add(column.getName_());
            }
        }

        return list;
    }

    /** Get the select-list fragment to retrieve the given geometry attribute as a geometry. */
    public String spatialColumnSelect(String colName) throws SQLException {
        return escapeAndQuoteIdentifier(colName);
    }

    /** Surrounds safeName with the connection's identifier quote string,
     * or with double quotes when there is no open connection.
     */
    public String escapeAndQuoteIdentifier(String safeName) throws SQLException {
        String quoteString = "\"";
        // With no open connection, double quotes are used. Otherwise the driver's identifier quote
        // string is used as given, so "roads" becomes "\"roads\"" when the driver reports a double
        // quote.
        if (null != jdbcConnection_
               && !jdbcConnection_.isClosed()) {
            DatabaseMetaData md = jdbcConnection_.getMetaData();
            quoteString = md.getIdentifierQuoteString();
        }

        return quoteString + safeName + quoteString;
    }

    public boolean columnIsSpatial(String columnTypeName) { return false; }

    /**
     * Implementations can use the second parameter to decide if the type
     * name (retrieved from metadata) contains a spatial type.
     */
    public boolean readerColumnIsSpatial (String columnTypeName, String userDefinedSchemaName) {
        return columnIsSpatial(columnTypeName);
    }

    // Used in reader only.
    public boolean isFeatureIdentifierSupported() { return true; }

    /**
     * Should the extent metadata query be run for this connection?
     * @return true if the query should be run
     */
    public boolean isExtentMetadataSupported() { return false; }

    /**
     * Generate the query to collect extent metadata taking into account any catalog/schema present.
     * @return the formatted query as a string
     */
    public String getExtentsQuery(String name, String catalog, String schemaName, Connection connection)
                                      throws Exception { throw new Exception("Extent metadata not supported for this format"); }

    // The methods below return arrays because some readers return a single geometry type per row,
    // whereas others return multiple geometry types per row.
    protected String[] getSchemaGeometryTypes() {
        return new String[] { geometryTypeNone() };
    }

    protected String[] getMetadataGeometryTypes() {
        return new String[] { "fme_no_geom" };
    }

    private void setGeometryTypeAttrs(IFMEFeature feature, String[] geometryTypes) {
        for (int i=0; i<geometryTypes.length; i++) {
            // This writes indexed attributes such as fme_geometry{0} and fme_geometry{1}, one for
            // each entry of the array.
            feature.setStringAttribute(String.format("fme_geometry{%d}", i), geometryTypes[i]);
        }
    }

    public void setSchemaGeometryTypeAttrs(IFMEFeature feature) {
        setGeometryTypeAttrs(feature, getSchemaGeometryTypes());
    }

    public void setMetadataGeometryTypeAttrs(IFMEFeature feature) {
        setGeometryTypeAttrs(feature, getMetadataGeometryTypes());
    }

    /**
     * Does the driver support an optimized "WHERE ST_ENVELOPE INTERSECTS" clause?
     * By default, they do not.
     * @return false unless overridden
     */
    public boolean isEnvelopeIntersectsSupported() { return false; }

    // Build the "WHERE ST_ENVELOPE INTERSECTS" clause with the right callouts for the driver.
    public String buildSpatialEnvelopeClause(String name, String attr, String columnTypeName,
                int geometryColumnIndex,
                JdbcReader.Envelope envelope, ArrayList<String> columnBindOrder) throws Exception {
        throw new Exception("buildSpatialEnvelopeClause not implemented");
    }

    // --- Methods implemented for Writer cases ---

    public static enum ConnectionType {
        DATABASE_NAMED_CONNECTION,
        WEB_CONNECTION
    }
    /** Can this reader or writer read or write spatial details to this destination? */
    public boolean isSpatialWritingSupported() { return false; }

    /** Can this reader or writer read or write the number of entries created? */
    public boolean isNumEntriesSupported() { return true; }

    /**
     * Used in writer only.
     * Add the definition of a spatial column to the given buffer for this RDBMS.
     */
    public String createEntryForGeomCol(String colName, String colType) throws Exception {
        throw new Exception("createEntryForGeomCol not implemented");
    }

    /**
     * Logs, up to maxLogCount times, that a default SRID is used for the given coordinate system.
     */
    protected void limitedLogUsingDefaultSrid(int srid, String coordSysName, int maxLogCount) {
        // The limit is per message id, so all calls share one count no matter which srid or
        // coordinate system is passed.
        logger_.logLimitedMessage(930049, 1,
                                    maxLogCount, srid, coordSysName);
    }

    /**
     * Serialize the geometry into bytes for assigning to WKB columns.
     *
     * @param beforeTranslationCoordSys The original coordinate system from the feature.
     * @return the bytes
     * @throws Exception
     */
    public byte[] serializeGeometry(IFMEGeometry geometry, String beforeTranslationCoordSys, String columnTypeName)
            throws Exception {
        throw new Exception("serializeGeometry not implemented");
    }

    protected void logErrorReadingColumn(ResultSet rset, int i, Exception ex) {
        // Column metadata for readable formatting.
        String tableName = "Unknown";
        String columnLabel = "Unknown";
        String jdbcColType = "Unknown";
        String jdbcColTypeName = "Unknown";

        ResultSetMetaData md = null;
        try { md = rset.getMetaData(); } catch (Exception ignored) { }
        if (null != md) {
            // Each lookup is guarded separately, so one failing call keeps the details that are
            // already known. The message is limited to 10 occurrences.
            try { tableName = md.getTableName(i); } catch (Exception ignored) { }
            try { columnLabel = md.getColumnLabel(i); } catch (Exception ignored) { }
            try { jdbcColType = JDBCType.valueOf(md.getColumnType(i)).getName(); } catch (Exception ignored) { }
            try { jdbcColTypeName = md.getColumnTypeName(i); } catch (Exception ignored) { }

        }

        logger_.logLimitedMessage(930002, 1,
                10, tableName,
                columnLabel, jdbcColType, jdbcColTypeName, ex.getMessage());
    }

    /**
     * Name to use for putting spatial info onto FME features as geometry.
     * Defaults to the original column name.
     *
     * @param origColName Original column name.
     */
    protected String getFormattedGeometryName(String origColName) {
        return origColName;
    }

    public ConnectionType getConnectionType() { return ConnectionType.DATABASE_NAMED_CONNECTION; }

    /**
     * Called when a connection fails.
     */
    public void logConnectionError(Throwable ex, IFMEMappingFile params, String namedConnection) {
        // The named-connection message is only logged when no password directive is present, the
        // connection type is a database named connection, and a connection name was given.
        if (JdbcCommon.getStringDirective(params, "_PASSWORD", null) == null &&
                getConnectionType().equals(ConnectionType.DATABASE_NAMED_CONNECTION) &&
                !namedConnection.isEmpty()) {
            logger_.logMessage(930046, 1, namedConnection);
        }

    }

    /**
     * Called when a read fails.  If desired, rethrow the original exception.
     * The default implementation does that.
     */
    public void handleReadException(Exception e) throws Exception {
        throw e;
    }


    public void readTableList(List<String> tables) throws Exception {
        // Fetch the table list and add each table, prefixed by its schema if present.
        try (ResultSet tableInfo = jdbcConnection_.getMetaData().getTables(null,
                null, null, null)) {
            while (tableInfo.next()) {
                // Columns 2 and 3 of getTables are TABLE_SCHEM and TABLE_NAME. Schema "public"
                // with table "roads" gives "public.roads", and a null or empty schema gives just
                // "roads". The catalog is not included.
                String schema = tableInfo.getString(2);
                String tableName = "";
                if (null != schema && !schema.isEmpty()) {
                    tableName += schema + ".";
                }
                tableName += tableInfo.getString(3);

                tables.add(tableName);
            }
        }
    }

    /**
     * Get the schema information for a table.
     */
    public TableSchema getTableSchema(String tableName, int queryTimeout)
        throws java.sql.SQLException, TableProbablyDoesntExistException {

        TableSchema tableSchema = new TableSchema();

        final String stmt = getSchemaScanSQL(tableName);

        ResultSet rs = null;
        try {
            // Run the statement. Nothing is retrieved, but the metadata is filled in.
            try (Statement sh = createStatement(queryTimeout)) {
                // Any failure to run the probe query is reported as a missing table, whatever the
                // driver's actual cause was.
                try {
                    rs = sh.executeQuery(stmt);
                } catch (SQLException ex) {
                    throw new TableProbablyDoesntExistException(ex);
                }
                ResultSetMetaData metadata = rs.getMetaData();

                // Grab the column names.
                // Important to start from "1" because that means start from first column
                // in jdbc.
                for (int i = 1; i <= metadata.getColumnCount(); ++i) {
                    ColumnMetadata.Builder metadataBuilder = createColumnMetadata(metadata, i);
                    tableSchema.add(metadataBuilder.build());
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return tableSchema;
    }

    public ColumnMetadata.Builder createColumnMetadata(ResultSetMetaData metadata, int i) throws
        SQLException {
        String name = "";
        // Fall back to the column name when the label is unavailable.
        try {
            name =  metadata.getColumnLabel(i);
        } catch (SQLException e) {
            name = "";
        }
        // The label is preferred. An empty or null label, or one whose lookup failed, falls back
        // to the column name. correctColumnName is applied in both cases.
        if (name == null || name.isEmpty()) {
            name =  metadata.getColumnName(i);
        }
        name = correctColumnName(name);
        String typeName = "Unknown";
        // The type name lookup may fail; keep "Unknown" then.
        try {
            typeName = metadata.getColumnTypeName(i);
        } catch (Exception ignored) { }
        ColumnMetadata.Builder builder = new ColumnMetadata.Builder();
        builder.name(name)
                .type(metadata.getColumnType(i))
                .displaySize(metadata.getColumnDisplaySize(i))
                .precision(metadata.getPrecision(i))
                .scale(metadata.getScale(i))
                .autoIncrement(metadata.isAutoIncrement(i))
                .signed(resultSetReader_.isSigned(i,metadata))
                .typeName(typeName)
                .writable(columnIsWritable(metadata, i))
                .spatial(columnIsSpatial(typeName));
        return builder;
    }

    /**
     * Correct the column name (if desired).
     */
    public String correctColumnName(String name) { return name; }

    /**
     * Whether connection details should be masked; false if the directive can't be read.
     */
    public boolean isMaskConnectionDetails(IFMEMappingFile params) {
        try {
            // Any failure to read the directive, including its absence, means details are not
            // masked.
            return params.fetchBoolean("_MASK_CONNECTION_STRING");
        } catch (Exception e) {
            return false;
        }
    }

    public boolean requiresAutoCommitForDDL() {
        return false;
    }

    /**
     * Generate the SQL query to obtain a schema (i.e. no rows are read).
     * Defaults to asking for all the columns.
     *
     * @return the sql query string.
     */
    public String getSchemaScanSQL(String sqlTableName) throws SQLException {
        String escapedTableName = JdbcCommon.escapeAndQuoteTableName(sqlTableName, this);
        // "where 1=0" matches no rows, so only result metadata comes back.
        return "select * from " + escapedTableName + " where 1=0";
    }

    /**
     * Determine if the column is writable/updatable by this table.
     * @param i The 1-based index of the column in the ResultSet.
     * @throws SQLException on error looking up column details
     */
    protected boolean columnIsWritable(ResultSetMetaData md, int i) throws SQLException {
        return md.isWritable(i);
    }

    /**
     * Set the auto commit flag. Logs a message if turning it off fails.
     */
    public void setAutoCommit(Connection conn, boolean b) throws Exception {
        try {
            conn.setAutoCommit(b);
        } catch (Exception e) {
            // A failure to turn autocommit off is tolerated and only logged, so work may continue
            // in autocommit mode. A failure to turn it on is rethrown.
            if (b) {
                // only throw on failed attempts to turn autocommit on
                throw e;
            } else {
                logger_.logMessage(930048, 1);
            }
        }
    }

    // Create a statement with the given query timeout.
    public Statement createStatement(int queryTimeout) throws SQLException {
        Statement stmt = jdbcConnection_.createStatement();
        // JDBC query timeouts are in seconds, and 0 means no limit.
        stmt.setQueryTimeout(queryTimeout);
        return stmt;
    }

    public boolean requiresAutoCommitOnForSchemaRead() {
        return false;
    }

    public boolean useExecuteUpdate(String sql) {
        return false;
    }

    public String getColumnConstraints(String constraintType) {
        return " " + constraintType;
    }

    /**
     * This writer feature type needs this additional string for the table creation.
     */
    public String getTableConstraints(ArrayList<WriterFeatureType.DefLineColumn> geomColInfo) throws Exception { return ""; }

    /**
     * Validate the writer feature type's settings to ensure they are compatible with the database.
     */
    public void validateWriterSettings(
            WriterFeatureType ft) {
    }
    private boolean checkRequestedColumnsExistence(final WriterFeatureType featureType,
                                                   final List<ColumnMetadata> columnsRequested) {
        boolean a_geometry_is_present = false;
        final TableSchema tableSchema = featureType.getTableSchema_();
        final List<String> cannotFindColumns = new ArrayList<>();
        for (final WriterFeatureType.DefLineColumn requestedColumn : featureType.getDefLineColumns_()) {
            final String requestedColumnName = requestedColumn.getName_();
            if (tableSchema.contains(requestedColumnName)) {
                final ColumnMetadata found = tableSchema.getMetadata(requestedColumnName);
                columnsRequested.add(found);
                // The result only says whether any found column is spatial. Columns that were not
                // found never count.
                if (!a_geometry_is_present && found.isSpatial_())
                    a_geometry_is_present = true;
            } else {
                // Unknown columns are reported as "name[type]" in one joined message and are
                // otherwise dropped from the request.
                cannotFindColumns.add(requestedColumnName + "[" + requestedColumn.getType_() + "]");
            }
        }

        final Joiner joiner = Joiner.on(", ");
        if (!cannotFindColumns.isEmpty())
            logger_.logMessage(930022, 1, featureType.name_, joiner.join(cannotFindColumns));
        return a_geometry_is_present;
    }

    private void removeUnwritableColumns(final WriterFeatureType featureType,
                                         final List<ColumnMetadata> columnsRequested,
                                         final List<ColumnMetadata> columnsToWrite) {
        final List<String> columnNamesOfUnwritables = new ArrayList<>();
        filterUnwritableColumns(featureType,columnsRequested,columnNamesOfUnwritables);
        filterUnwritableColumns(featureType,columnsToWrite,columnNamesOfUnwritables);
        final Joiner joiner = Joiner.on(", ");
        if (!columnNamesOfUnwritables.isEmpty()) {
            logger_.logMessage(932973, 1, featureType.name_, joiner.join(columnNamesOfUnwritables));
        }
    }

    protected void filterUnwritableColumns(final WriterFeatureType featureType,final List<ColumnMetadata> columnsRequested,
            final List<String> columnNamesOfUnwritables) {
        // Removal goes through the iterator. Removing through the list while looping would throw
        // ConcurrentModificationException.
        for (Iterator<ColumnMetadata> iterator = columnsRequested.iterator();iterator.hasNext();) {
            final ColumnMetadata columnMetadata = iterator.next();
            if (!columnMetadata.isWritable_()) {
                columnNamesOfUnwritables.add(columnMetadata.getName_() + "[" + columnMetadata.getTypeName_() + "]");
                iterator.remove();
            }
        }
    }

    protected void populateColumnsToWrite(final WriterFeatureType featureType,
                                          final List<ColumnMetadata> columnsRequested,
                                          final List<ColumnMetadata> columnsToWrite) {

        final boolean a_geometry_is_present = this.checkRequestedColumnsExistence(featureType, columnsRequested);
        if (!a_geometry_is_present && isSpatialWritingSupported()) {
            final TableSchema tableSchema = featureType.getTableSchema_();
            // When the requested columns hold no geometry, every spatial column of the table
            // schema is written in addition. They are placed ahead of the requested columns,
            // because addAll of the requested columns happens last.
            columnsToWrite.addAll(tableSchema.getAllSpatialColumns());
        }
        // Unwritable columns are filtered from both lists before they are joined, so none reach
        // the bundler.
        this.removeUnwritableColumns(featureType,columnsRequested,columnsToWrite);
        columnsToWrite.addAll(columnsRequested);
    }

    /**
     * Used to create a FeatureBundler for this backend.
     * @return the FeatureBundler to use in this case.
     */
    public FeatureBundler createFeatureBundler(WriterFeatureType ft,
                                               SQLStatementCreator sqlStatementCreator)
            throws TranslationFailureException {
        final ArrayList<ColumnMetadata> columnsThatAreRequested = new ArrayList<>();
        final ArrayList<ColumnMetadata> columnsToWrite = new ArrayList<>();
        this.populateColumnsToWrite(ft, columnsThatAreRequested,columnsToWrite);
        return new BatchedStatementsFeatureBundler(this,
                logger_, session_, ft, MAX_BATCH_SIZE,
                columnsThatAreRequested, columnsToWrite, sqlStatementCreator);
    }

    // -- For all types of SQL reading

    /**
     * Setup a FeatureNameIdentifier for the given feature type.
     */
    public void setFeatureIdentifier(String ncTable, IFMEFeature ifmeFeature) {
        String schemaName = null, tableName = null;
        // The split limit of 2 cuts only at the first dot. "a.b.c" gives schema "a" and table
        // "b.c". A name with no dot leaves the schema null, so the driver does not filter by
        // schema.
        String[] tokens = ncTable.split("\\.", 2);
        if (tokens.length == 2) {
            schemaName = tokens[0];
            tableName = tokens[1];
        } else {
            // Only have a table name.
            tableName = ncTable;
        }
        ResultSet bestRowIdentifier;
        try {
            bestRowIdentifier = jdbcConnection_.getMetaData().getBestRowIdentifier(jdbcConnection_.getCatalog(), schemaName, tableName,
                    DatabaseMetaData.bestRowSession,
                    false);
        } catch (SQLException e) {
            logger_.logMessage(930006, 1,
                    e.getMessage());
            // When the lookup itself fails, the feature is left without an identifier and there is
            // no result set to close.
            return;
        }
        try {
            int numEntries = 0;
            while (bestRowIdentifier.next()) {
                // In a getBestRowIdentifier result, column 3 is DATA_TYPE and column 2 is
                // COLUMN_NAME.
                int columnType = bestRowIdentifier.getInt(3);
                if (columnType == java.sql.Types.INTEGER ||
                        columnType == java.sql.Types.SMALLINT ||
                        columnType == java.sql.Types.TINYINT) {
                    // The identifier is only kept when exactly one integer-like column identifies
                    // the row. A second such column removes the attribute set earlier and ends the
                    // scan.
                    if (numEntries != 0) {
                        ifmeFeature.removeAttribute("fme_feature_identifier");
                        break;
                    } else {
                        ifmeFeature.setStringAttribute("fme_feature_identifier",
                                bestRowIdentifier.getString(2));
                    }
                    numEntries++;
                }
            }
        } catch (Exception e) {
            logger_.logMessage(930006, 1,
                    e.getMessage());
            logger_.logStackTrace(e, 1);
        } finally {
            try {
                bestRowIdentifier.close();
            } catch (SQLException ignored) { }
        }
    }

    /**
     * Read the current row from rs and set attributes (and possibly geometry)
     * into newFeature.
     *
     * Errors reading a column are logged and the column is skipped.
     *
     * @param newFeature Modified with the attributes and geometry details.
     * @param tableName The table being read.
     * @param rs The ResultSet to read.
     * @throws SQLException
     */
    public final void readResultSetAndEnrichFeature(IFMEFeature newFeature, String tableName, ResultSet rs,
                                                    IFMESession session) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<GeometryWithCoordSys> geometries = new ArrayList<>();
        // JDBC column indexes range from 1..n
        for (int i = 1; i <= md.getColumnCount(); ++i) {
            String columnType = "Unknown";
            try {
                columnType =  md.getColumnTypeName(i);
            } catch (Exception ignored) { }
            ResultSetReader.Attribute attr = null;
            try {
                String columnLabel =  md.getColumnLabel(i);
                if (readerColumnIsSpatial(columnType, columnLabel)) {
                    // A spatial reader may consume more than one result column for a single
                    // geometry. The returned count is added to i, so those extra columns are not
                    // read again as plain attributes. The default readSpatialAttribute returns 0,
                    // which means one column.
                    i += readSpatialAttribute(geometries, tableName, rs, i, columnType, columnLabel, session);
                } else {
                    attr = readResultColumn(tableName, rs, i, columnType, columnLabel);
                    storeAttributeInFeature(attr, newFeature);
                }
            } catch (Exception ex) {
                // A failing column is only logged. The loop carries on with the next column, so
                // the feature is still produced without that value. If the failure happened inside
                // readSpatialAttribute, i has not been advanced past any extra columns.
                logErrorReadingColumn(rs, i, ex);
            }
        }

        // Geometries are gathered across the whole row and attached once at the end, because a row
        // may hold several spatial columns.
        addGeometryToFeature(geometries, newFeature, session);
    }

    private void addGeometryToFeature(final List<GeometryWithCoordSys> geometries, IFMEFeature newFeature, IFMESession session) {
        if (geometries.isEmpty()) { return; }
        if (geometries.size() == 1) {
            final GeometryWithCoordSys geometryWithCoordSys = geometries.get(0);
            newFeature.setGeometry(geometryWithCoordSys.getGeometry());
            newFeature.setCoordSys(geometryWithCoordSys.getCoordSys());
        } else {
            // With several geometries, the feature gets an aggregate flagged as multiple geometry.
            // Each part carries its own coordinate system as a "Coordsys" attribute, and the
            // feature's own coordinate system is not set.
            IFMEAggregate multipleGeometryAggregate = session.getGeometryTools().createAggregate();
            multipleGeometryAggregate.setMultipleGeometryFlag(true);

            for (GeometryWithCoordSys geometry : geometries) {
                multipleGeometryAggregate.appendPart(geometry.getGeometry());
                geometry.getGeometry().setAttributeString("Coordsys", geometry.getCoordSys());
            }
            newFeature.setGeometry(multipleGeometryAggregate);
        }
    }

    /**
     * Return the number of dimensions in the underlying geometry.
     */
    public int getFeatureTypeDimension() {
        // NOTE: setting it to 3 will cause both 2D and 3D geometry to be transferred in 3D.
        return 3;
    }

    private GeometryWithCoordSys createGeometry(
            final ResultSetReader.Attribute attr, final String columnLabel, final String columnType, final IFMESession session) throws Exception {
        final GeometryWithCoordSys geometryWithCoordSys;
        // A SQL NULL in a spatial column still yields a named IFMENull. Its coordinate system is
        // "", which satisfies the non-null check.
        if (attr instanceof ResultSetReader.Attribute.NullWithType) {
            final IFMENull ifmeNull = session.getGeometryTools().createNull();
            geometryWithCoordSys = new GeometryWithCoordSys(ifmeNull, "");
            ifmeNull.setName(getFormattedGeometryName(columnLabel));

        } else {
            geometryWithCoordSys = createGeometryFromBytes(session, (byte[]) attr.getAttributeData(), columnType, getFormattedGeometryName(columnLabel));
        }
        return geometryWithCoordSys;

    }

    private void storeAttributeInFeature(ResultSetReader.Attribute attr, IFMEFeature newFeature) throws Exception {
        if (attr instanceof ResultSetReader.Attribute.NullWithType) {
            newFeature.setAttributeNullWithType(attr.getAttributeName(),
                    (Integer)attr.getAttributeData());
        } else {
            String attrKey = attr.getAttributeName();
            Object attrValue = attr.getAttributeData();
            if (attrValue instanceof String) {
                newFeature.setStringAttribute(attrKey, (String )attrValue);
            } else if (attrValue instanceof byte[]) {
                newFeature.setByteArrayAttribute(attrKey, (byte[])attrValue);
            } else if (attrValue instanceof BigInteger) {
                newFeature.setBigIntAsULongAttribute(attrKey, (BigInteger)attrValue);
            } else if (attrValue instanceof Long) {
                newFeature.setLongAttribute(attrKey, (Long)attrValue);
            } else if (attrValue instanceof Integer) {
                newFeature.setIntAttribute(attrKey, (Integer)attrValue);
            } else if (attrValue instanceof Short) {
                newFeature.setShortAttribute(attrKey, (Short)attrValue);
            } else if (attrValue instanceof Byte) {
                newFeature.setByteAttribute(attrKey, (Byte)attrValue);
            } else if (attrValue instanceof Boolean) {
                newFeature.setBooleanAttribute(attrKey, (Boolean)attrValue);
            } else if (attrValue instanceof BigDecimal) {
                // Attempt to store in long. If this fails, store it as a string.
                BigDecimal bigD = (BigDecimal) attrValue;
                try {
                    newFeature.setLongAttribute(attrKey, bigD.longValueExact());
                } catch (ArithmeticException  ex) {
                    newFeature.setStringAttribute(attrKey, bigD.toString());
                }
            } else if (attrValue instanceof Double) {
                newFeature.setDoubleAttribute(attrKey, (Double)attrValue);
            } else if (attrValue instanceof Float) {
                // A value of any other Java type matches no branch and is silently not stored.
                newFeature.setFloatAttribute(attrKey, (Float)attrValue);
            }
        }

    }

    /**
     * Create a geometry object from raw bytes read from the data source.
     * @param session
     * @param spatialData
     * @param columnFieldType type of the spatial column (may be needed for some field types)
     * @param columnLabel name by which the column is retrieved from JDBC connection
     * @return The Geometry/CoordSys representation of the spatial bytes.
     */
    protected GeometryWithCoordSys createGeometryFromBytes(IFMESession session,
                                                           byte[] spatialData,
                                                           String columnFieldType,
                                                           String columnLabel)
            throws Exception {
        throw new Exception("createGeometryFromBytes not implemented");
    }


    /**
     * To read a column as spatial object, subclasses should override this method in order to return a geometry object.
     * @param geometries A list of GeometryWithCoordSys objects found in the current row. Overriding methods should get the
     *               geometry object and add it to this list
     * @param tableName Table name we're working with
     * @param rs The result set to read
     * @param columnNumberInRs The current column number to read, which a (1-based) value. The returned value is
     *             added to the column index by the caller
     * @param columnType The column type (as read from the database)
     * @param userDefinedSchemaName The column label
     * @param session A reference to the FME session
     * @throws Exception
     */
    protected int readSpatialAttribute(List<GeometryWithCoordSys> geometries, String tableName, ResultSet rs, int columnNumberInRs,
                                          String columnType, String userDefinedSchemaName, IFMESession session) throws Exception {
        final ResultSetReader.Attribute attr = readResultColumn(tableName, rs, columnNumberInRs, columnType, userDefinedSchemaName);
        final GeometryWithCoordSys geometryWithCoordSys = createGeometry(attr, userDefinedSchemaName, columnType, session);
        geometries.add(geometryWithCoordSys);
        // One column is consumed, so the caller's index does not move beyond the usual step.
        return 0;
    }

    private ResultSetReader.Attribute readResultColumn(String tableName, ResultSet rs, int columnNumberInRs,
                                                       String columnType, String columnLabel) throws Exception {
        ResultSetMetaData md = rs.getMetaData();

        int sqlTypeInt = md.getColumnType(columnNumberInRs);
        // Subclasses can correct the driver-reported type here before the value is read.
        int jdbcType = remapCustomColumnType(sqlTypeInt, columnType);

        final ResultSetReader.Attribute attr = resultSetReader_.readAttributeFromResultSet(rs, columnNumberInRs,
                columnType, columnLabel, md, jdbcType, tableName);
        return attr;
    }

    protected List<CachedParameterMetadata> getParameterMetadataList(PreparedStatement pstmt,
                                                                     TableSchema tableSchema,
                                                                     List<String> columnNames) throws TranslationFailureException, SQLException {
        List<CachedParameterMetadata> result = new ArrayList<>();
        ParameterMetaData pmd;
        try {
            pmd = pstmt.getParameterMetaData();
        } catch (SQLException e) {
            throw new TranslationFailureException(e);
        }
        // When the driver can't report a parameter detail, fall back to the table schema if available.
        final int numParams = pmd.getParameterCount();
        for (int i = 1; i <= numParams; i++) {
            ColumnMetadata metadata = null;
            // Schema fallback is only possible when names and parameters line up one to one. If
            // the counts differ, metadata stays null and the fallbacks below use fixed defaults or
            // rethrow.
            if (columnNames.size() == numParams) {
                final String columnName = columnNames.get(i - 1);
                metadata = tableSchema.getMetadata(columnName);
            }
            int precision;
            try {
                precision = pmd.getPrecision(i);
            } catch (SQLException e) {
                // Precision and scale have no fixed default, so a driver failure with no schema
                // entry aborts the metadata lookup.
                if (metadata == null)
                    throw e;
                else
                    precision = metadata.getPrecision_();
            }

            int scale;
            try {
                scale = pmd.getScale(i);
            } catch (SQLException e) {
                if (metadata == null)
                    throw e;
                else
                    scale = metadata.getScale_();
            }

            int parameterType;
            try {
                parameterType = pmd.getParameterType(i);
            } catch (SQLException e) {
                // Without a schema entry, an unknown parameter type is bound as VARCHAR.
                parameterType = (metadata != null) ? metadata.getType_() : java.sql.Types.VARCHAR;
            }

            boolean signed;
            try {
                signed = pmd.isSigned(i);
            } catch (SQLException e) {
                signed = (metadata != null) ? metadata.isSigned_() : true;
            }

            String parameterTypeName;
            try {
                parameterTypeName = pmd.getParameterTypeName(i);
            } catch (SQLException e) {
                parameterTypeName = (metadata != null) ? metadata.getTypeName_() : null;
                // "Unknown" is the placeholder that createColumnMetadata stores when the type name
                // lookup fails, so it is turned back into null here.
                if (parameterTypeName != null && parameterTypeName.equals("Unknown")) {
                    parameterTypeName = null;
                }
            }
            result.add(new CachedParameterMetadata(precision, scale, parameterType, signed, parameterTypeName));
        }
        return result;
    }

    public void bindValues(List<String> columnNames, IFMEFeature feature, PreparedStatement pstmt, TableSchema tableSchema, List<CachedParameterMetadata> parameterMetadataList) throws Exception {
        final Iterator<String> columnIterator = columnNames.iterator();
        for (int i = 1; i <= parameterMetadataList.size(); ++i) {

            final CachedParameterMetadata metadata = parameterMetadataList.get(i-1);
            // next() throws NoSuchElementException when there are fewer column names than loop
            // passes.
            final String userDefinedName = columnIterator.next();
            final String currentColumnTypeName = tableSchema.getTypeName(userDefinedName);

            /* Spatial columns are bound through bindSpatialAttribute, which returns the number
               of extra parameters it consumed; that count is added to the loop counter
               to skip over those parameters.
             */
            if (isSpatialWritingSupported() && columnIsSpatial(currentColumnTypeName)) {
                // bindSpatialAttribute returns how many extra parameters it consumed, and i skips
                // past them. columnIterator still advances exactly once per loop pass, so one
                // column name maps to one pass, not to one parameter. Example: a spatial bind at
                // i=2 that returns 1 means the next pass binds parameter 4.
                i = i + bindSpatialAttribute(userDefinedName, feature, i,
                        pstmt, metadata, currentColumnTypeName);
            } else {
                final  int type = getRemappedParameterType(metadata);
                featureBinder_.bindValue(userDefinedName, feature, i,
                        pstmt, type, metadata);
            }
        }
    }

    private int getRemappedParameterType(CachedParameterMetadata metadata) {
        int type = metadata.getType_();
        final String jdbcTypeName = metadata.getTypeName_();
        return remapCustomColumnType(type,jdbcTypeName);
    }

    protected int bindSpatialAttribute(String attr, IFMEFeature ifmeFeature,
                                       int paramIndex, PreparedStatement pstmt,
                                       CachedParameterMetadata metadata,
                                       String currentColumnTypeName)
            throws Exception {
        // This must run before bindValue, because bindValue reads the attribute that
        // createSpatialAttribute has just rewritten.
        createSpatialAttribute(ifmeFeature, attr,
                currentColumnTypeName);
        final int type = getRemappedParameterType(metadata);
        featureBinder_.bindValue(attr, ifmeFeature, paramIndex,
                pstmt, type, metadata);
        // Reports that no extra parameters were used, so the caller moves on one parameter.
        return 0;
    }

    public void createSpatialAttribute(IFMEFeature feature, String attrName,
                                            String columnTypeName) throws Exception {
        JdbcCommon.GeomAndCoordSys geomCoordSys = JdbcCommon.getGeometryAndCoordSys(feature, attrName);

        IFMEGeometry geom = geomCoordSys.getGeom_();
        String coordSys = geomCoordSys.getCoordSys_();
        // With no geometry or a null geometry, the attribute is removed, so the binder sees no
        // value for it. Otherwise it is replaced by the serialized bytes before binding.
        if (geom == null || geom instanceof IFMENull) {
            feature.removeAttribute(attrName);
        } else {
            byte[] bytes = serializeGeometry(geom, coordSys, columnTypeName);

            feature.setByteArrayAttribute(attrName, bytes);
        }
    }

    /** Whether the statement has more results: either another result set
     * or an update count other than -1. Returns false on error.
     * @param statement
     * @return if there are more results to get, according to JDBC
     */
    public boolean statementHasMoreResults(Statement statement) {
        try {
            // getMoreResults moves to the next result and closes the current ResultSet. An update
            // count of -1 together with false means there are no results left.
            return (statement.getMoreResults() || statement.getUpdateCount() != -1);
        } catch (SQLException ex) { return false; }
    }

    /**
     * Subclasses may override this to test the connection.
     */
    public void verifyConnection() {
        /* default is to do nothing and assume all is well. */
    }

}
