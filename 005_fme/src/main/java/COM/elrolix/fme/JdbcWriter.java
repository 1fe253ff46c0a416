/*
 * Writes features into database tables through JDBC, using one table per feature type. open
 * decodes the connection name, connects with auto-commit off, reads the timeout and transaction
 * directives, and registers a WriterFeatureType for each definition line. For each feature, write
 * prepares that feature type's table on its first written feature, resolves the operation, and
 * then either adds an insert to a batch or runs an update or delete at once. Every
 * transactionInterval_ rows, commitTransaction runs the pending insert batches of all feature
 * types and commits; rollbackTransaction discards them. The backend helper supplies
 * dialect-specific quoting, column types, placeholders and geometry serialization.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMESession;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class JdbcWriter implements IFMEWriter {
    private final IFMELogFile logFile_;
    private final IFMEMappingFile mappingFile_;

    private final IFMESession session_;
    /**
     * Null until open connects and again after close or abort, so those two calls return at once
     * when there is nothing to finish.
     */
    private Connection jdbcConnection_;
    /**
     * Keyed by feature type name; each entry holds the definition-line settings, the prepared
     * insert statement, the batch count and the cached table schema. It is filled from definition
     * lines in open and, for template-based types, on demand in write.
     */
    private final HashMap<String, WriterFeatureType> featureTypes_ = new HashMap<>();

    // transactionInterval: the maximum number of records to write in a transaction.
    // rowsWritten: the number of rows written in the current transaction.
    private int transactionInterval_ = 1000;
    private int startTransaction_ = 0; // the first transaction to write to.
    private int rowsWritten_ = 0;
    /**
     * Index of the transaction now being counted. Together with rowsWritten_ it gives the running
     * row total logged at each commit: in transaction 3 with an interval of 1000 and 15 rows so
     * far, the total is 3015.
     */
    private int currentTransaction_ = 0;

    private int queryTimeout_ = 30; // time out for sql statements in seconds.

    /**
     * Not final because open may replace a plain generic helper with one built for the actual
     * connection name.
     */
    private JdbcBackendHelper backendHelper_;
    private final JdbcLogger logger_;

    /**
     * Only stores the collaborators; no connection exists until open runs.
     */
    public JdbcWriter(IFMEMappingFile mappingFile,
                      IFMELogFile logFile,
                      IFMESession session,
                      JdbcBackendHelper backendHelper,
                      JdbcLogger logger) {
        mappingFile_ = mappingFile;
        logFile_ = logFile;
        session_ = session;
        backendHelper_ = backendHelper;
        logger_ = logger;
    }

    @Override
    public void open(ArrayList<String> parms) throws Exception {
        // The first parameter holds the connection name in the session's parsable encoding and is
        // decoded before it is used to look up connection settings.
        String connectionName = session_.decodeFromFMEParsableText(parms.get(0));

        // Compares exact classes, so a subclass of GenericJdbcBackendHelper is kept as given. Only
        // the plain generic helper is swapped for one created for this connection in the writer
        // direction.
        if (backendHelper_.getClass() == GenericJdbcBackendHelper.class) {
            backendHelper_ = GenericJdbcBackendHelper.createHelper(connectionName,
                                                                   logger_,
                                                                   JdbcBackendHelper.Direction.WRITER);
        }

        try {
            jdbcConnection_ = JdbcCommon.openConnection(backendHelper_.connectionString(connectionName, mappingFile_, session_),
                              backendHelper_.connectionProperties(connectionName, mappingFile_, session_),
                              backendHelper_.driverClassName(mappingFile_, session_),
                              logger_);
        } catch (Exception e) {
            // When no _PASSWORD directive is set, an extra message naming the connection is logged
            // before the original exception is rethrown unchanged.
            if (JdbcCommon.getStringDirective(mappingFile_, "_PASSWORD", null) == null) {
                logger_.logMessage(930046, 1, connectionName);
            }

            throw e;
        }

        // With auto-commit off, rows become permanent only in commitTransaction, and
        // rollbackTransaction or abort can still discard everything since the last commit.
        jdbcConnection_.setAutoCommit(false);

        // The directive overrides the 30-second default. It is read before setConnection so that
        // the helper receives the same timeout that every statement here uses.
        queryTimeout_ = JdbcCommon.getIntDirective(mappingFile_, "_QUERY_TIMEOUT", queryTimeout_);

        backendHelper_.setConnection(jdbcConnection_, queryTimeout_);

        // Both directives are read after connecting. The defaults of 1000 rows per transaction and
        // a start transaction of 0 mean that every feature is written.
        transactionInterval_ = JdbcCommon.getIntDirective(mappingFile_, "_TRANSACTION_INTERVAL", transactionInterval_);
        startTransaction_ = JdbcCommon.getIntDirective(mappingFile_, "_START_TRANSACTION", startTransaction_);

        // Each definition line is a raw list whose item 1 is the feature type name and whose later
        // items are name/value pairs, parsed by addMappingFileDefLine.
        Iterator defLines = mappingFile_.fetchDefLines();

        while (defLines.hasNext()) {
            addMappingFileDefLine((ArrayList) defLines.next());
        }
    }

    /**
     * Callers must check that jdbcConnection_ is non-null first. Setting it to null afterwards
     * makes any later abort or close a no-op.
     */
    private void cleanupConnection() throws Exception {
        jdbcConnection_.close();
        jdbcConnection_ = null;
    }

    @Override
    public void abort() throws Exception {
        if (jdbcConnection_ == null) {
            return;
        }

        // The finally block closes the connection even when the rollback throws; the rollback's
        // exception still propagates to the caller.
        try {
            rollbackTransaction();
        } finally {
            cleanupConnection();
        }
    }

    @Override
    public void close() throws Exception {
        if (jdbcConnection_ == null) {
            return;
        }

        // Committing first runs any pending insert batches. The connection is closed even if that
        // commit fails.
        try {
            commitTransaction();
        } finally {
            cleanupConnection();
        }
    }

    @Override
    public void write(IFMEFeature feature) throws Exception {
        String featureTypeName = feature.getFeatureType();

        // If the feature type was created with FME_TEMPLATE_FEATURE_TYPE then we
        // need to grab the schema and behaviour parameters from that set
        // earlier from the mapping file and not the faux feature type. Before
        // using these values, they need to be copied into a new
        // WriterFeatureType which has the type/name of the faux type.
        WriterFeatureType featureTypeProperties = featureTypes_.get(featureTypeName);

        // An unknown name is treated as a template-based type. The feature's
        // fme_template_feature_type attribute names a registered type, whose definition-line
        // parameters are copied into a new type under the feature's own name. The new type is
        // cached, so the copy happens once per name.
        if (featureTypeProperties == null) {
            String templateFeatureTypeName = feature.getStringAttribute("fme_template_feature_type");
            WriterFeatureType templateProperties = featureTypes_.get(templateFeatureTypeName);

            featureTypeProperties = backendHelper_.createWriterFeatureType();
            templateProperties.copyDefLineParmsInto(featureTypeProperties);
            featureTypeProperties.name_ = featureTypeName;
            featureTypes_.put(featureTypeName, featureTypeProperties);
        }

        // If startTransaction isn't 0 then we should ignore transactions before
        // startTransaction by just checking how many features have been written.
        if (startTransaction_ > currentTransaction_) {
            // Features in skipped transactions are counted but not written, and they trigger no
            // table preparation. For example, with a start of 2 and an interval of 1000, the first
            // 2000 features advance currentTransaction_ to 2, and feature 2001 is the first one
            // written.
            rowsWritten_++;

            if (rowsWritten_ >= transactionInterval_) {
                rowsWritten_ = 0;
                currentTransaction_++;
            }

            return;
        } else if (rowsWritten_ == 0) {
            // startTransaction does nothing. The connection begins a new transaction implicitly
            // after each commit or rollback.
            startTransaction();
        }

        // Table preparation runs once per feature type and uses the first written feature to build
        // any geometry columns for CREATE TABLE. The flag is cleared only after it returns, so if
        // preparation throws, the next feature of that type tries again.
        if (featureTypeProperties.firstFeature_) {
            prepareForWriting(featureTypeProperties, feature);
            featureTypeProperties.firstFeature_ = false;
        }

        // A TranslationFailureException ends the translation. Any other failure affects only this
        // feature: the error and the feature are logged, and writing continues with the next
        // feature.
        try {
            writeFeature(featureTypeProperties, feature);
        } catch (TranslationFailureException e) {
            throw e;
        } catch (Exception e) {
            logger_.logMessage(930014, 1, e.getMessage());
            logFile_.logFeature(feature, 1, 1000);
        }

        // Failed features also count toward the interval. With an interval of 1000, the 1000th
        // feature, successful or not, triggers a commit and resets the count to 0.
        rowsWritten_++;

        if (rowsWritten_ >= transactionInterval_) {
            commitTransaction();
            rowsWritten_ = 0;
            currentTransaction_++;
        }
    }

    /**
     * Applies the table-handling mode and then checks that the table is visible. DROP_CREATE drops
     * and then creates the table, TRUNCATE_EXISTING deletes all rows, and CREATE_IF_MISSING tries
     * a create and tolerates its failure. When startTransaction_ is above 0, drop and truncate are
     * skipped with a warning and the method returns before the create and the check, so a resumed
     * run keeps the rows of earlier transactions.
     */
    private void prepareForWriting(WriterFeatureType featureTypeProperties, IFMEFeature feature) throws Exception {
        if (featureTypeProperties.tableHandling_ == WriterFeatureType.TableHandlingMode.DROP_CREATE) {
            if (startTransaction_ > 0) {
                logger_.logMessage(930007, 1, featureTypeProperties.name_);
                return;
            } else {
                // Pending work is committed before the DDL, so the rollback after a failed drop
                // discards only the drop attempt and not rows written earlier.
                commitTransaction();

                try (Statement s = jdbcConnection_.createStatement()) {
                    s.setQueryTimeout(queryTimeout_);
                    s.execute("DROP TABLE " + JdbcCommon.escapeAndQuoteTableName(featureTypeProperties.name_, jdbcConnection_, backendHelper_));
                } catch (Exception e) {
                    // A failed drop, for example when the table does not exist yet, is only
                    // logged. The rollback clears the failed statement so that the create below
                    // starts in a clean transaction.
                    logger_.logMessage(930008, 0, featureTypeProperties.name_, e.getMessage());
                    jdbcConnection_.rollback();
                }

                // For backends that report requiresCommitAfterDdl, the drop is committed before
                // the create runs.
                if (backendHelper_.requiresCommitAfterDdl()) {
                    jdbcConnection_.commit();
                }
            }
        } else if (featureTypeProperties.tableHandling_ == WriterFeatureType.TableHandlingMode.TRUNCATE_EXISTING) {
            if (startTransaction_ > 0) {
                logger_.logMessage(930009, 1, featureTypeProperties.name_);
                return;
            } else {
                // The DELETE runs inside the current transaction, so it becomes permanent only at
                // the next commit. A failure is logged and rethrown, and the whole table
                // preparation fails.
                try (Statement s = jdbcConnection_.createStatement()) {
                    s.setQueryTimeout(queryTimeout_);
                    s.execute("DELETE FROM " + JdbcCommon.escapeAndQuoteTableName(featureTypeProperties.name_, jdbcConnection_, backendHelper_));
                } catch (Exception e) {
                    logger_.logMessage(930010, 2, featureTypeProperties.name_, e.getMessage());
                    throw e;
                }
            }
        }

        if (featureTypeProperties.tableHandling_ == WriterFeatureType.TableHandlingMode.DROP_CREATE ||
                featureTypeProperties.tableHandling_ == WriterFeatureType.TableHandlingMode.CREATE_IF_MISSING) {
            // Builds "prefix table (column type [index], ...)". Each column takes its quoted name,
            // the helper's specialized type and, if the definition line gave one, the index
            // clause.
            String createTableQuery = backendHelper_.createTablePrefix(featureTypeProperties)
                                      + " " + JdbcCommon.escapeAndQuoteTableName(featureTypeProperties.name_, jdbcConnection_, backendHelper_)
                                      + " (";
            boolean firstColumn = true;
            boolean hasGeometryCol = false;

            for (WriterFeatureType.DefLineColumn column : featureTypeProperties.columns_) {
                if (!firstColumn) {
                    createTableQuery += ", ";
                }

                createTableQuery += backendHelper_.escapeAndQuoteIdentifier(column.name_, jdbcConnection_);
                createTableQuery += " ";
                // The helper may adjust the definition-line type using the first feature, so the
                // created type can differ from the text in the definition line.
                createTableQuery += backendHelper_.specializeCreateTableType(column.name_, column.type_, feature);

                if (column.indexType_ != null) {
                    createTableQuery += " " + column.indexType_;
                }

                firstColumn = false;

                if (backendHelper_.columnIsSpatial(column.type_)) {
                    hasGeometryCol = true;
                }
            }

            // Geometry columns taken from the first feature are appended only when spatial writing
            // is supported and no definition-line column is already spatial. A schema that names
            // its own geometry column is therefore used as it stands.
            if (backendHelper_.isSpatialWritingSupported() && !hasGeometryCol) {
                ArrayList<String> geometryEntries = geomEntriesForCreate(feature);

                for (String geometryEntry : geometryEntries) {
                    if (!firstColumn) {
                        createTableQuery += ", ";
                    }

                    createTableQuery += geometryEntry;
                    firstColumn = false;
                }
            }

            createTableQuery += ")";

            if (featureTypeProperties.tableHandling_ == WriterFeatureType.TableHandlingMode.CREATE_IF_MISSING) {
                // For CREATE_IF_MISSING, pending rows are committed first, because the expected
                // failure when the table already exists is followed by a rollback that would
                // otherwise discard them.
                commitTransaction();
            }

            // The full CREATE TABLE text is logged before it runs, so a failing statement can be
            // read in the log.
            logger_.logMessage(930011, 0, createTableQuery);

            try (Statement s = jdbcConnection_.createStatement()) {
                s.setQueryTimeout(queryTimeout_);
                s.execute(createTableQuery);
            } catch (SQLException e) {
                // A failed create is only tolerated for CREATE_IF_MISSING; it is logged and rolled back.
                if (featureTypeProperties.tableHandling_ != WriterFeatureType.TableHandlingMode.CREATE_IF_MISSING) {
                    throw e;
                }

                logger_.logMessage(930012, 0, featureTypeProperties.name_, e.getMessage());
                jdbcConnection_.rollback();
            }

            // As with the drop, some backends need the DDL committed before later statements can
            // use the new table.
            if (backendHelper_.requiresCommitAfterDdl()) {
                jdbcConnection_.commit();
            }
        }

        // Let the user know if it looks like the table for this feature type could not be found.
        try {
            // This runs for every mode, including those that issue no DDL, so a missing or
            // misnamed table is reported before any insert is prepared.
            checkTable(featureTypeProperties.name_);
        } catch (TableDoesntExistException e) {
            logger_.logMessage(930022, 2, featureTypeProperties.name_);

            throw e;
        } catch (TableProbablyDoesntExistException e) {
            logger_.logMessage(930023, 2, featureTypeProperties.name_);

            throw e;
        }
    }

    /**
     * Returns one column definition for each geometry column to be added to CREATE TABLE, taken
     * from the first feature. An aggregate flagged as holding multiple geometries gives one entry
     * per part, named by that part, with its "Coordsys" attribute or an empty string if reading
     * that attribute throws. Any other geometry gives a single entry named after the geometry, or
     * "GEOM" when it has no name, with the feature's coordinate system.
     */
    private ArrayList<String> geomEntriesForCreate(IFMEFeature feature) throws Exception {
        ArrayList<String> geometryEntries = new ArrayList<>();

        IFMEGeometry geometry = feature.getGeometry();

        // Only aggregates flagged as multiple geometries get one column per part.
        if (geometry instanceof IFMEAggregate && ((IFMEAggregate) geometry).getMultipleGeometryFlag()) {
            IFMEAggregate aggregate = (IFMEAggregate) geometry;

            for (int i = 0; i < aggregate.numParts(); i++) {
                IFMEGeometry child = aggregate.getPartAt(i);

                String coordSys;

                try {
                    coordSys = child.getAttributeString("Coordsys");
                } catch (FMEException e) {
                    coordSys = "";
                }

                String name = child.getName();

                if (name.isEmpty()) {
                    logger_.logMessage(930041, 2);
                    // Every part needs a name to become a column, so an unnamed part logs an error
                    // and throws, which makes table preparation fail for this feature type.
                    throw new Exception();
                }

                geometryEntries.add(backendHelper_.createEntryForGeomCol(name, coordSys, jdbcConnection_));
            }
        } else {
            String name = geometry.getName();

            if (name == null || name.isEmpty()) {
                name = "GEOM";
            }

            geometryEntries.add(backendHelper_.createEntryForGeomCol(name, feature.getCoordSys(), jdbcConnection_));
        }

        return geometryEntries;
    }

    /**
     * Inserts are batched, while updates and deletes run at once. The latter two first run any
     * pending inserts for the type so that they see those rows.
     */
    private void writeFeature(WriterFeatureType featureTypeProperties, IFMEFeature feature) throws Exception {
        WriterFeatureType.FeatureOperation featureOperation = resolveFeatureOperation(featureTypeProperties, feature);

        switch (featureOperation) {
            case INSERT: {
                insertFeature(featureTypeProperties, feature);
                break;
            }

            case UPDATE: {
                updateFeature(featureTypeProperties, feature);
                break;
            }

            case DELETE: {
                deleteFeature(featureTypeProperties, feature);
                break;
            }

            default: {
                // Any operation value without a case above fails only this feature; write logs the
                // exception and continues.
                throw new Exception("JDBC Writer: Feature Operation '%0' not supported".replace("%0", featureOperation.toString()));
            }
        }
    }

    /**
     * The INSERT is prepared once per feature type, from its first inserted feature, and then
     * reused. Each call binds one row and adds it to the batch. When the count reaches
     * JdbcPriv.kMaxBatch, the batch runs and the count returns to 0.
     */
    private void insertFeature(WriterFeatureType featureTypeProperties, IFMEFeature feature) throws Exception {
        if (featureTypeProperties.insertStatement_ == null) {
            String insertStatement = getInsertStatement(featureTypeProperties, feature);

            logger_.logMessage(930013, 0, insertStatement);

            featureTypeProperties.insertStatement_ = jdbcConnection_.prepareStatement(insertStatement);
            featureTypeProperties.insertStatement_.setQueryTimeout(queryTimeout_);
        }

        // The names must follow the placeholder order built by getInsertStatement: definition-line
        // columns first, then spatial columns from the schema. bindValues reads only as many names
        // as the statement has parameters, so any extra trailing names are ignored.
        ArrayList<String> writeSpecs = new ArrayList<>();

        for (WriterFeatureType.DefLineColumn column : featureTypeProperties.columns_) {
            writeSpecs.add(column.name_);
        }

        writeSpecs.addAll(getSpatialColNames(featureTypeProperties));

        bindValues(writeSpecs,
                   feature,
                   featureTypeProperties.insertStatement_,
                   featureTypeProperties);
        featureTypeProperties.insertStatement_.addBatch();

        // A failing batch holds rows from many features, so the error is wrapped in
        // TranslationFailureException, which write rethrows to stop the translation instead of
        // skipping one feature.
        try {
            featureTypeProperties.numBatchedInserts_++;

            if (featureTypeProperties.numBatchedInserts_ >= JdbcPriv.kMaxBatch) {
                executeBatchedInserts(featureTypeProperties);
            }
        } catch (Exception e) {
            throw new TranslationFailureException(e);
        }
    }

    /**
     * Taken from the cached table schema, so the first call queries the database and later calls
     * reuse the result.
     */
    private ArrayList<String> getSpatialColNames(WriterFeatureType featureTypeProperties) throws Exception {
        return JdbcCommon.getSpatialColNamesFromSchema(getTableSchema(featureTypeProperties), backendHelper_);
    }

    /**
     * Builds the column list and the value list side by side. Each value expression comes from the
     * helper's specializeInsertCommand for the column's vendor type from the schema. Columns a and
     * b on table t give "INSERT INTO t (a, b) VALUES (x, y)", where x and y are those expressions
     * in quoted form.
     */
    private String getInsertStatement(WriterFeatureType featureTypeProperties, IFMEFeature feature) throws Exception {
        String schemaSpecificPart = "";
        String parameterizedPart = "";
        boolean first = true;
        boolean hasGeometryCol = false;

        for (WriterFeatureType.DefLineColumn column : featureTypeProperties.columns_) {
            if (!first) {
                schemaSpecificPart += ", ";
                parameterizedPart += ", ";
            }
            first = false;

            schemaSpecificPart += backendHelper_.escapeAndQuoteIdentifier(column.name_, jdbcConnection_);
            // The vendor type is looked up by the definition-line column name. A column that is
            // absent from the database table passes a null type to the helper.
            parameterizedPart += backendHelper_.specializeInsertCommand(getTableSchema(featureTypeProperties).availableColumns.get(column.name_));

            if (backendHelper_.columnIsSpatial(column.type_)) {
                hasGeometryCol = true;
            }
        }

        // Mirrors the CREATE TABLE rule: the schema's spatial columns are added only when no
        // definition-line column is spatial.
        if (backendHelper_.isSpatialWritingSupported() && !hasGeometryCol) {
            for (Map.Entry<String, String> entry : getTableSchema(featureTypeProperties).availableColumns.entrySet()) {
                if (!backendHelper_.columnIsSpatial(entry.getValue())) {
                    continue;
                }

                if (!first) {
                    schemaSpecificPart += ", ";
                    parameterizedPart += ", ";
                }
                first = false;

                schemaSpecificPart += backendHelper_.escapeAndQuoteIdentifier(entry.getKey(), jdbcConnection_);
                parameterizedPart += backendHelper_.specializeInsertCommand(entry.getValue());
            }
        }

        return "INSERT INTO " + JdbcCommon.escapeAndQuoteTableName(featureTypeProperties.name_, jdbcConnection_, backendHelper_)
               + " (" + schemaSpecificPart + ") VALUES (" + parameterizedPart + ")";
    }

    /**
     * Loads the schema on first use and caches it on the feature type for the rest of the run; it
     * is never refreshed.
     */
    private JdbcCommon.TableSchema getTableSchema(WriterFeatureType featureTypeProperties) throws Exception {
        if (featureTypeProperties.tableSchema_ == null) {
            featureTypeProperties.tableSchema_ = JdbcCommon.getTableSchema(featureTypeProperties.name_,
                                                 jdbcConnection_,
                                                 queryTimeout_,
                                                 backendHelper_);
        }

        return featureTypeProperties.tableSchema_;
    }

    //  Bind the parameters in the prepared statement. writeSpecs contains the
    //  names of the attributes or geometrical objects to bind to each parameter,
    //  in the correct sequence.
    public void bindValues(ArrayList<String> writeSpecs, IFMEFeature feature, PreparedStatement preparedStatement, WriterFeatureType featureTypeProperties)
    throws Exception {
        // The statement's parameter metadata drives binding. Position i, counted from 1, takes the
        // name writeSpecs[i-1], and the SQL type, precision, scale and sign of that position
        // choose the binder. writeSpecs must have at least as many names as the statement has
        // parameters. A metadata failure becomes a TranslationFailureException, so write stops
        // instead of skipping the feature.
        ParameterMetaData parameterMetaData;

        try {
            parameterMetaData = preparedStatement.getParameterMetaData();
        } catch (SQLException e) {
            throw new TranslationFailureException(e);
        }

        for (int i = 1; i <= parameterMetaData.getParameterCount(); ++i) {
            String writeSpec = writeSpecs.get(i - 1);
            int type = parameterMetaData.getParameterType(i);
            String typeName = parameterMetaData.getParameterTypeName(i);
            int precision = parameterMetaData.getPrecision(i);
            int scale = parameterMetaData.getScale(i);
            boolean isSigned = parameterMetaData.isSigned(i);

            // Before a spatial column is bound, its geometry is serialized into a byte-array
            // attribute of the same name, or that attribute is removed when there is no geometry.
            // bindValue then binds it like any other attribute. This changes the feature itself.
            if (backendHelper_.isSpatialWritingSupported() && getSpatialColNames(featureTypeProperties).contains(writeSpec)) {
                createSpatialAttribute(feature, writeSpec, getVendorTypeNameFromSchema(getTableSchema(featureTypeProperties), writeSpec));
            }

            bindValue(writeSpec,
                      feature,
                      type,
                      typeName,
                      precision,
                      scale,
                      isSigned,
                      i,
                      preparedStatement);
        }
    }

    private String getVendorTypeNameFromSchema(JdbcCommon.TableSchema tableSchema, String columnName) {
        return tableSchema.availableColumns.get(columnName);
    }

    /**
     * Turns the geometry behind a column into the vendor's byte form. A null geometry or an
     * IFMENull removes the attribute, so the column is later bound as SQL NULL.
     */
    private void createSpatialAttribute(IFMEFeature feature, String columnName, String vendorTypeName) throws Exception {
        JdbcCommon.GeomAndCoordSys geomAndCoordSys = JdbcCommon.getGeometryAndCoordSys(feature, columnName);
        IFMEGeometry geometry = geomAndCoordSys.geom_;
        String coordSys = geomAndCoordSys.coordSys_;

        if (geometry == null || geometry instanceof IFMENull) {
            feature.removeAttribute(columnName);
        } else {
            feature.setByteArrayAttribute(columnName, backendHelper_.serializeGeometry(geometry, coordSys, vendorTypeName));
        }
    }

    //  Bind a single parameter of a prepared statement from the attribute
    //  named parameterName of feature. It is intended to be called by bindValues.
    //  A missing or null attribute is bound as SQL NULL.
    public void bindValue(String parameterName,
                          IFMEFeature feature,
                          int parameterType,
                          String parameterTypeName,
                          int precision,
                          int scale,
                          boolean isSigned,
                          int parameterPosition,
                          PreparedStatement preparedStatement)
    throws Exception {
        // The helper may first map a vendor-specific type onto a standard Types code, and that
        // mapped code is what the binders below switch on.
        int remappedParameterType = backendHelper_.remapCustomColumnType(parameterType, parameterTypeName);

        // The type passed to setNull differs from the binding type for some types.
        int nullParameterType = remappedParameterType;

        // A null is sent with the type that the binder would use. DATE and TIME values are bound
        // through setTimestamp, so their nulls are sent as TIMESTAMP. CLOB and NCLOB nulls are
        // sent as VARCHAR, and BINARY nulls as VARBINARY.
        switch (nullParameterType) {
            case Types.BINARY:
                nullParameterType = Types.VARBINARY;
                break;

            case Types.DATE:
            case Types.TIME:
                nullParameterType = Types.TIMESTAMP;
                break;

            case Types.CLOB:
            case Types.NCLOB:
                nullParameterType = Types.VARCHAR;
                break;

            default:
                break;
        }

        // Missing and null attributes are checked before the type switch, so they are bound as
        // NULL for every type, including types that the switch does not support.
        if (feature.getAttributeNullMissingAndType(parameterName).isMissingOrNull()) {
            preparedStatement.setNull(parameterPosition, nullParameterType);

            return;
        }

        switch (remappedParameterType) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NCLOB:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
                bindString(parameterName, feature, parameterPosition, preparedStatement);

                break; // VARCHAR

            case Types.DECIMAL:
            case Types.NUMERIC:
                bindDecimal(parameterName, feature, precision, scale, parameterPosition, preparedStatement);

                break; // DECIMAL/NUMERIC

            case Types.TINYINT:
                bindTinyInt(parameterName, feature, isSigned, parameterPosition, preparedStatement);

                break;

            case Types.SMALLINT:
                bindSmallInt(parameterName, feature, isSigned, parameterPosition, preparedStatement);

                break;

            case Types.BIGINT:
                bindBigInt(parameterName, feature, isSigned, parameterPosition, preparedStatement);

                break;

            case Types.BIT:
            case Types.BOOLEAN:
                bindBit(parameterName, feature, parameterPosition, preparedStatement);

                break; // BIT

            case Types.INTEGER:
                bindInteger(parameterName, feature, isSigned, parameterPosition, preparedStatement);

                break; // INTEGER

            case Types.DOUBLE:
            case Types.FLOAT:
                bindDouble(parameterName, feature, parameterPosition, preparedStatement);

                break; // DOUBLE

            case Types.REAL:
                bindReal(parameterName, feature, parameterPosition, preparedStatement);

                break; // Float/REAL

            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.BINARY:
            case Types.STRUCT:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
                bindBytes(parameterName, feature, parameterPosition, preparedStatement);

                break; // BLOB

            case Types.DATE:
                bindDate(parameterName, feature, parameterPosition, preparedStatement);

                break; // DATE

            case Types.TIME:
                bindTime(parameterName, feature, parameterPosition, preparedStatement);

                break; // TIME

            case Types.TIMESTAMP:
                bindTimestamp(parameterName, feature, parameterPosition, preparedStatement);

                break; // TIMESTAMP

            default:
                // An unsupported type is bound as NULL and reported through logLimitedMessage,
                // with the attribute name and the numeric type code.
                preparedStatement.setNull(parameterPosition, nullParameterType);
                logger_.logLimitedMessage(930015, 1, 10, parameterName, String.valueOf(remappedParameterType));
        }
    }

    /**
     * Unsigned BIGINT values can exceed a Java long, so they are read through
     * getULongAsBigIntAttribute and bound as a BigDecimal.
     */
    private void bindBigInt(String parameterName,
                            IFMEFeature feature,
                            boolean isSigned,
                            int parameterPosition,
                            PreparedStatement preparedStatement) throws Exception {
        if (isSigned) {
            preparedStatement.setLong(parameterPosition, feature.getLongAttribute(parameterName));
        } else {
            preparedStatement.setBigDecimal(parameterPosition, new BigDecimal(feature.getULongAsBigIntAttribute(parameterName)));
        }
    }

    private void bindInteger(String parameterName,
                             IFMEFeature feature,
                             boolean isSigned,
                             int parameterPosition,
                             PreparedStatement preparedStatement) throws Exception {
        if (isSigned) {
            preparedStatement.setInt(parameterPosition, feature.getIntAttribute(parameterName));
        } else {
            // Unsigned INTEGER values range from 0 to 4294967295, which does not fit a Java int,
            // so the value is read and bound as a long. For example, 3000000000 passes, while -1
            // throws, and write logs that error for the feature.
            long value = feature.getLongAttribute(parameterName);
            long minValue = 0;
            long maxValue = (long)Math.pow(2,32)-1;

            if ((value < minValue) || (value > maxValue)) {
                throw new Exception("'%0' must be between %1 and %2 to be written as UINT".replace("%0", parameterName).replace("%1", String.valueOf(minValue)).replace("%2", String.valueOf(maxValue)));
            }
            preparedStatement.setLong(parameterPosition, value);
        }
    }

    private void bindSmallInt(String parameterName,
                              IFMEFeature feature,
                              boolean isSigned,
                              int parameterPosition,
                              PreparedStatement preparedStatement) throws Exception{
        if (isSigned) {
            preparedStatement.setShort(parameterPosition, feature.getShortAttribute(parameterName));
        } else {
            // Unsigned SMALLINT values range from 0 to 65535, so the value is read and bound as an
            // int. For example, 70000 is rejected.
            int value = feature.getIntAttribute(parameterName);
            int minValue = 0;
            int maxValue = (1<<16)-1;

            if ( (value < minValue) || (value > maxValue) ) {
                throw new Exception("'%0' must be between %1 and %2 to be written as USMALLINT".replace("%0", parameterName).replace("%1", String.valueOf(minValue)).replace("%2", String.valueOf(maxValue)));
            }
            preparedStatement.setInt(parameterPosition, value);
        }
    }

    private void bindTinyInt(String parameterName, IFMEFeature feature, boolean isSigned, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        if (isSigned) {
            preparedStatement.setByte(parameterPosition, feature.getByteAttribute(parameterName));
        } else {
            // Unsigned TINYINT values range from 0 to 255, so the value is read and bound as a
            // short. For example, 200 passes and 256 is rejected.
            short value = feature.getShortAttribute(parameterName);
            int minValue = 0;
            int maxValue = (1<<8)-1;

            if ( (value < minValue) || (value > maxValue) ) {
                throw new Exception("'%0' must be between %1 and %2 to be written as UTINYINT".replace("%0", parameterName).replace("%1", String.valueOf(minValue)).replace("%2", String.valueOf(maxValue)));
            }
            preparedStatement.setShort(parameterPosition, value);
        }
    }

    private void bindBit(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setBoolean(parameterPosition, feature.getBooleanAttribute(parameterName));
    }

    private void bindDouble(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setDouble(parameterPosition, feature.getDoubleAttribute(parameterName));
    }

    private void bindReal(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setFloat(parameterPosition, feature.getFloatAttribute(parameterName));
    }

    private void bindString(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setString(parameterPosition, feature.getStringAttribute(parameterName));
    }

    private void bindBytes(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setBytes(parameterPosition, feature.getByteArrayAttribute(parameterName));
    }

    private void bindDate(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setTimestamp(parameterPosition, createTimestamp(parameterName, feature, true, false));
    }

    private void bindTime(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setTimestamp(parameterPosition, createTimestamp(parameterName, feature, false, true));
    }

    private void bindTimestamp(String parameterName, IFMEFeature feature, int parameterPosition, PreparedStatement preparedStatement) throws Exception {
        preparedStatement.setTimestamp(parameterPosition, createTimestamp(parameterName, feature, true, true));
    }

    // Return a java.sql.timestamp generated from the FME date/time string.
    private Timestamp createTimestamp(String parameterName, IFMEFeature feature, boolean expectDate, boolean expectTime) throws Exception {
        // The input is in compact digit form: 14 digits for date and time, 8 for a date, or 6 for
        // a time. It may have a fractional part after a dot and a trailing signed two-digit
        // offset. expectDate and expectTime choose which lengths are accepted and which pattern
        // parses them.
        String timestampValue = feature.getStringAttribute(parameterName);

        // Strip out the timezone
        timestampValue = timestampValue.replaceAll("[-+]\\d\\d$","");

        // Handle the fraction part, which doesn't seem to parse properly
        String [] timestampParts = timestampValue.split("\\.");

        // When there is exactly one dot, the text after it becomes nanoseconds. Digits past 9 are
        // dropped, and shorter fractions are scaled up: "25" gives 25 times 10^7, which is
        // 250000000 ns, and "123" gives 123000000 ns.
        int nanoseconds = 0;

        if (timestampParts.length == 2) {
            timestampValue = timestampParts[0];
            String nanos = timestampParts[1];

            if (nanos.length() > 9) {
                nanos = nanos.substring(0, 9);
            }

            nanoseconds = Integer.parseInt(nanos);

            if (nanos.length() < 9) {
                nanoseconds *= (int)Math.pow(10, 9 - nanos.length());
            }
        }

        SimpleDateFormat sdf;

        // For TIMESTAMP, an 8-digit date gets the helper's default time appended, and a 6-digit
        // time gets the helper's default date prepended. Any length other than these or 14 turns
        // into an error naming the attribute.
        if (expectTime && expectDate) {
            try {
                if (timestampValue.length() == 8) {
                    timestampValue += backendHelper_.defaultTimeForTimestamp();
                } else if (timestampValue.length() == 6) {
                    timestampValue = backendHelper_.defaultDateForTimestamp() + timestampValue;
                } else if (timestampValue.length() != 14) {
                    throw new Exception();
                }

                sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            } catch (Exception e) {
                throw new Exception(String.format("Attribute '%s' does not contain a valid timestamp", parameterName));
            }
        } else if (!expectTime && (timestampValue.length() == 8 || timestampValue.length() == 14)) {
            if (timestampValue.length() == 14) {
                timestampValue = timestampValue.substring(0, 8);
            }

            sdf = new SimpleDateFormat("yyyyMMdd");
        } else if (!expectDate && (timestampValue.length() == 6 || timestampValue.length() == 14)) {
            if (timestampValue.length() == 14) {
                timestampValue = timestampValue.substring(8);
            }

            sdf = new SimpleDateFormat("HHmmss");
        } else {
            throw new Exception(String.format("Attribute '%s' does not contain a valid %s",
                                              parameterName,
                                              expectTime && !expectDate ? "time" : "date"));
        }

        // SimpleDateFormat parses in the JVM's default time zone, so the stored instant follows
        // the local clock reading. Any offset has already been stripped rather than applied.
        Date d = sdf.parse(timestampValue);
        Timestamp t = new Timestamp(d.getTime()); // Generates yyyy-[m]m-[d]d hh:mm:ss

        // The parse patterns have no fraction field, so the nanoseconds parsed above are set here
        // and replace the zero fraction.
        t.setNanos(nanoseconds);

        return t;
    }

    // Bind a DECIMAL value.
    private void bindDecimal(String parameterName, IFMEFeature feature, int precision, int scale, int parameterPosition, PreparedStatement preparedStatement)
    throws Exception {
        // The value is parsed from the attribute's string, so its digits are kept exactly. Only
        // the integer digits, precision minus scale, are checked. For a decimal(5,2), "1234.5" has
        // precision 5 and scale 1, so its 4 integer digits exceed the allowed 3 and it throws. A
        // precision and scale of both 0 skips the check.
        BigDecimal value = new BigDecimal(feature.getStringAttribute(parameterName));

        if ((value.precision() - value.scale() > precision - scale) &&
            (precision != 0 || scale != 0)) {
            throw new Exception(String.format("Attribute '%s' could not be represented as a decimal(%d,%d)",
                                              parameterName, precision, scale));
        }

        preparedStatement.setBigDecimal(parameterPosition, value);
    }

    /**
     * Runs one UPDATE per feature. If the feature has no updatable attribute, it returns without
     * writing anything. writeSpecs gets the SET names first and the WHERE match names after them,
     * which matches the order of the placeholders in the final query.
     */
    private void updateFeature(WriterFeatureType featureTypeProperties, IFMEFeature feature) throws Exception {
        ArrayList<String> writeSpecs = new ArrayList<>();

        String setClause;

        try {
            setClause = getUpdateStatement(featureTypeProperties, feature, writeSpecs);
        } catch (NoUpdateColumnsFoundException e) {
            return;
        }

        // Runs this feature type's pending inserts first, so the update can reach rows inserted
        // earlier in the same transaction.
        executeBatchedInserts(featureTypeProperties);

        String whereClause = getWhereClause(featureTypeProperties, feature, writeSpecs);

        String query = setClause + " WHERE " + whereClause;

        logger_.logLimitedMessage(930042, 0, 10, query);

        try (PreparedStatement preparedStatement = jdbcConnection_.prepareStatement(query)) {
            preparedStatement.setQueryTimeout(queryTimeout_);
            bindValues(writeSpecs, feature, preparedStatement, featureTypeProperties);
            preparedStatement.execute();
        }
    }

    /**
     * Signals getUpdateStatement's case of having nothing to set, which updateFeature treats as a
     * silent skip.
     */
    class NoUpdateColumnsFoundException extends Exception {}

    // Return the "UPDATE table_name SET columnname = ?, ..." part of an
    // update statement and fill in writeSpecs with the names of the parameters.
    private String getUpdateStatement(WriterFeatureType featureTypeProperties, IFMEFeature feature, ArrayList<String> writeSpecs)
    throws Exception {
        // Only definition-line columns that exist as attributes are set. An absent attribute
        // leaves its column unchanged, while a present null sets NULL. Match columns are skipped
        // because they identify the row. With columns id, name and val, match column id, and a
        // feature holding id and name, the result is "UPDATE t SET name = ?" and writeSpecs is
        // [name].
        String query = "UPDATE " + JdbcCommon.escapeAndQuoteTableName(featureTypeProperties.name_, jdbcConnection_, backendHelper_) + " SET ";
        boolean foundUpdateColumn = false;

        for (WriterFeatureType.DefLineColumn column : featureTypeProperties.columns_) {
            if (!feature.attributeExists(column.name_)) {
                continue;
            }

            if (featureTypeProperties.selectionMethod_ == WriterFeatureType.SelectionMethod.MATCH_COLUMNS &&
                Arrays.asList(featureTypeProperties.matchColumns_).contains(column.name_)) {

                continue;
            }

            if (foundUpdateColumn) {
                query += ", ";
            }

            foundUpdateColumn = true;
            query += backendHelper_.escapeAndQuoteIdentifier(column.name_, jdbcConnection_);
            query += " = ?";

            writeSpecs.add(column.name_);
        }

        // Spatial columns are set only when fme_update_geometry was YES. Their values use the
        // helper's insert expression, so geometries are bound in the same form as in an INSERT.
        if (featureTypeProperties.updateSpatialCols_ && backendHelper_.isSpatialWritingSupported()) {
            for (String columnName : getSpatialColNames(featureTypeProperties)) {
                if (foundUpdateColumn) {
                    query += ", ";
                }

                foundUpdateColumn = true;
                query += backendHelper_.escapeAndQuoteIdentifier(columnName, jdbcConnection_);
                query += " = " + backendHelper_.specializeInsertCommand(getTableSchema(featureTypeProperties).availableColumns.get(columnName));

                writeSpecs.add(columnName);
            }
        }

        if (!foundUpdateColumn) {
            throw new NoUpdateColumnsFoundException();
        }

        return query;
    }

    /**
     * Builds the condition for updates and deletes. MATCH_COLUMNS adds placeholder names to
     * writeSpecs, and BUILDER adds none.
     */
    private String getWhereClause(WriterFeatureType featureTypeProperties, IFMEFeature feature, ArrayList<String> writeSpecs)
    throws Exception {
        switch (featureTypeProperties.selectionMethod_) {
            case BUILDER: {
                return getBuilderWhereClause(featureTypeProperties, feature);
            }

            case MATCH_COLUMNS: {
                return getMatchColumnsWhereClause(featureTypeProperties, feature, writeSpecs);
            }

            default: {
                throw new Exception("JDBC Writer: Selection Method '%0' not supported"
                        .replace("%0", String.valueOf(featureTypeProperties.selectionMethod_)));
            }
        }
    }

    /**
     * Evaluates the WHERE template against the feature through performFunction, with no
     * placeholders. An empty template is an error that stops the translation. A leading WHERE
     * keyword is optional and removed regardless of case: "where (a=1)" becomes "(a=1)", and
     * "WHERE(a=1)" keeps its parenthesis as "(a=1)".
     */
    private String getBuilderWhereClause(WriterFeatureType featureTypeProperties, IFMEFeature feature)
    throws Exception {
        if (featureTypeProperties.whereBuilderClause_.length() == 0) {
            logger_.logMessage(930016, 2);
            throw new TranslationFailureException();
        }

        // Evaluate the WHERE template against the feature.
        String function = "@EvaluateExpression(UTF16," + featureTypeProperties.whereBuilderClause_ + ",JdbcWhereClauseFetcher)";

        String whereClause;
        try {
            whereClause = feature.performFunction(function);
        } catch (Exception e) {
            // The template is stored encoded, so it is decoded for the message, and the feature is
            // logged along with it.
            logger_.logMessage(930017, 2,
                               session_.decodeFromFMEParsableText(featureTypeProperties.whereBuilderClause_),
                               e.getMessage());

            logFile_.logFeature(feature, 2, 1000);
            throw new TranslationFailureException();
        }

        whereClause = whereClause.trim();

        if (whereClause.toUpperCase().startsWith("WHERE ")) {
            whereClause = whereClause.substring(6).trim();
        } else if (whereClause.toUpperCase().startsWith("WHERE(")) {
            whereClause = whereClause.substring(5).trim();
        }

        // An empty condition would leave "WHERE" with nothing after it, so it fails this feature
        // instead.
        if (whereClause.length() == 0) {
            throw new Exception("WHERE template evaluated to an empty string");
        }

        return whereClause;
    }

    /**
     * Match columns id and code give "id = ? AND code = ?" with quoted identifiers, and append id
     * and code to writeSpecs after any SET names. A missing or null match value throws, because in
     * SQL "= NULL" matches no row.
     */
    private String getMatchColumnsWhereClause(WriterFeatureType featureTypeProperties, IFMEFeature feature, ArrayList<String> writeSpecs)
    throws Exception {
        String whereClauseQuery = "";
        boolean firstCondition = true;

        for (String matchColumnName : featureTypeProperties.matchColumns_) {
            if (!firstCondition) {
                whereClauseQuery += " AND ";
            }

            firstCondition = false;

            whereClauseQuery += backendHelper_.escapeAndQuoteIdentifier(matchColumnName, jdbcConnection_);
            whereClauseQuery += " = ?";

            writeSpecs.add(matchColumnName);

            if (feature.getAttributeNullMissingAndType(matchColumnName).isMissingOrNull()) {
                throw new Exception(String.format("Match attribute '%s' is missing or null", matchColumnName));
            }
        }

        return whereClauseQuery;
    }

    /**
     * Runs pending inserts first so the delete can remove rows inserted earlier in this
     * transaction. Only the WHERE placeholders need binding.
     */
    private void deleteFeature(WriterFeatureType featureTypeProperties, IFMEFeature feature) throws Exception {
        executeBatchedInserts(featureTypeProperties);

        String query = "DELETE FROM " + JdbcCommon.escapeAndQuoteTableName(featureTypeProperties.name_, jdbcConnection_, backendHelper_) + " WHERE ";
        ArrayList<String> whereClauseWriteSpecs = new ArrayList<>();
        String whereClause = getWhereClause(featureTypeProperties, feature, whereClauseWriteSpecs);

        query += whereClause;

        try (PreparedStatement preparedStatement = jdbcConnection_.prepareStatement(query)) {
            preparedStatement.setQueryTimeout(queryTimeout_);
            bindValues(whereClauseWriteSpecs, feature, preparedStatement, featureTypeProperties);
            preparedStatement.execute();
        }
    }

    /**
     * A fixed operation on the feature type accepts a feature whose fme_db_operation is absent or
     * equal to it, and rejects any other value. For example, a type set to UPDATE with a feature
     * saying "insert" throws. Under MULTIPLE, the attribute decides, and INSERT is used when it is
     * absent. valueOf throws on an unknown name, which fails only that feature.
     */
    private WriterFeatureType.FeatureOperation resolveFeatureOperation(WriterFeatureType featureTypeProperties, IFMEFeature feature)
    throws Exception {
        String featureOperationValue = "";

        try {
            featureOperationValue = feature.getStringAttribute("fme_db_operation").toUpperCase();
        } catch (Exception e) {
            // fme_db_operation missing, handled below.
        }

        if (featureTypeProperties.featureOperation_ != WriterFeatureType.FeatureOperation.MULTIPLE) {
            if (featureOperationValue.length() != 0
                    && WriterFeatureType.FeatureOperation.valueOf(featureOperationValue.toUpperCase(Locale.ENGLISH))
                    != featureTypeProperties.featureOperation_) {
                throw new Exception(String.format("fme_db_operation attribute conflicts with Feature Type Feature Operation of '%s'",
                                                  featureTypeProperties.featureOperation_));
            }

            return featureTypeProperties.featureOperation_;
        }

        if (featureOperationValue.length() == 0) {
            return WriterFeatureType.FeatureOperation.INSERT;
        }

        return WriterFeatureType.FeatureOperation.valueOf(featureOperationValue.toUpperCase(Locale.ENGLISH));
    }

    /**
     * A count above 0 implies that insertStatement_ has been prepared. Resetting the count after
     * executeBatch keeps rows from being sent twice.
     */
    private void executeBatchedInserts(WriterFeatureType featureTypeProperties) throws Exception {
        if (featureTypeProperties.numBatchedInserts_ > 0) {
            featureTypeProperties.insertStatement_.executeBatch();
            featureTypeProperties.numBatchedInserts_ = 0;
        }
    }

    @Override
    public boolean multiFileWriter() {
        return false;
    }

    @Override
    public int id() {
        return 0;
    }

    @Override
    public void commitTransaction() throws Exception {
        // Logs the running row total, currentTransaction_ times the interval plus rowsWritten_,
        // before committing.
        logger_.logMessage(930018, 0, new Integer(currentTransaction_ * transactionInterval_ + rowsWritten_));

        // Execute all pending batched insert statements in all feature types because
        // eventually rows from various feature types will be committed.
        for (WriterFeatureType featureTypeProperties : featureTypes_.values()) {
            executeBatchedInserts(featureTypeProperties);
        }

        jdbcConnection_.commit();
    }

    @Override
    public void startTransaction() throws Exception {
        // Nothing to do - it's automatically started after each
        // commitTransaction or rollbackTransaction.
    }

    @Override
    public void rollbackTransaction() throws Exception {
        // Since we're rolling back, we can roll back all the PreparedStatements
        // in all of the feature types because rows from different feature
        // types will be rolled back at the same time.
        // also they can't be executed and so serve no purpose except to use up memory.
        for (WriterFeatureType wft : featureTypes_.values()) {
            // Setting the statement to null makes insertFeature prepare a fresh one for the next
            // insert of that type.
            if (wft.insertStatement_ != null) {
                wft.insertStatement_.clearBatch();
                wft.insertStatement_.close();
                wft.insertStatement_ = null;
                wft.numBatchedInserts_ = 0;
            }
        }

        // Only the row count within the transaction is reset. currentTransaction_ is kept, so
        // later totals still count from the current transaction.
        rowsWritten_ = 0;

        jdbcConnection_.rollback();
    }

    // Verify that a table appears to exist.
    //
    // tableName is in the form <table> or <schema>.<table>.
    //
    // Throws TableDoesntExistException
    //  A table wasn't found with a matching name and schema.
    //
    // Throws TableProbablyDoesntExistException
    //  A table was found in the database with a matching name and schema
    //  but selecting from that table throws an exception so it might not be "correct".
    private void checkTable(String tableName)
    throws Exception {
        String schema = null;
        String table = null;

        // The split limit of 2 means only the first dot separates the schema, so "a.b.c" gives
        // schema "a" and table "b.c".
        String[] tableNameParts = tableName.split("\\.", 2);

        if (tableNameParts.length == 2) {
            schema = tableNameParts[0];
            table = tableNameParts[1];
        } else {
            table = tableName;
        }

        DatabaseMetaData metadata = jdbcConnection_.getMetaData();

        boolean foundPartialMatch = false;

        // A null schema means getTables does not filter by schema. Name arguments are patterns in
        // which "_" and "%" act as wildcards, so each row is compared exactly against the table
        // name below.
        try (ResultSet resultSet = metadata.getTables(jdbcConnection_.getCatalog(), schema, table, null)) {
            while (resultSet.next()) {
                String tableSchema = resultSet.getString(2);
                String tableInDatabase = resultSet.getString(3);

                if (table.compareTo(tableInDatabase) != 0) {
                    continue;
                }

                // There are three cases:
                //  1: schema and tableSchema are both null. This is a match.
                //  2: schema is given and matches tableSchema. This is a match.
                //  3: schema is null but tableSchema isn't. This is a match if the
                //     connection's current schema equals tableSchema; otherwise it
                //     is only a partial match.
                if (schema == null && tableSchema == null) {
                    return;
                }

                if (schema != null) {
                    if (tableSchema != null && schema.compareTo(tableSchema) == 0) {
                        return;
                    }
                } else {
                    try {
                        if (jdbcConnection_.getSchema().compareTo(tableSchema) == 0) {
                            return;
                        }
                    } catch (SQLException | AbstractMethodError e) {
                        // The driver may not support getSchema.
                    }

                    foundPartialMatch = true;
                }
            }
        }

        // No row with exactly this table name means that the table does not exist. A partial
        // match, one found only in another schema, still goes to the probe query.
        if (!foundPartialMatch) {
            throw new TableDoesntExistException();
        }

        // See if a query on the table that returns no rows throws an exception.
        String escapedTableName = JdbcCommon.escapeAndQuoteTableName(tableName, jdbcConnection_, backendHelper_);

        try (Statement statement = jdbcConnection_.createStatement()) {
            statement.setQueryTimeout(queryTimeout_);
            // "where 1=0" returns no rows but still requires the database to resolve the name as
            // written, which tests whether the partial match is the table that will be used.
            statement.executeQuery("select * from " + escapedTableName + " where 1=0").close();
        } catch (SQLException e) {
            throw new TableProbablyDoesntExistException(e);
        }
    }

    @Override
    public void addMappingFileDefLine(ArrayList<String> defLine) throws Exception {
        // Definition-line parameters come in name/value pairs from item 2 onward, and a trailing
        // unpaired item is ignored. Known keys set the feature type's behaviour,
        // processPossibleParameter gets the next chance, and every other pair defines a column. A
        // repeated feature type name replaces the earlier entry.
        WriterFeatureType featureTypeProperties = backendHelper_.createWriterFeatureType();

        featureTypeProperties.name_ = defLine.get(1); // The feature type name.
        featureTypes_.put(featureTypeProperties.name_, featureTypeProperties);

        for (int i = 2; i + 1 < defLine.size(); i += 2) {
            String parameterName = defLine.get(i);
            String parameterValue = defLine.get(i + 1);

            if (parameterName.equals("jdbc_type")) {
                // jdbc_type is ignored.
            } else if (parameterName.equals("fme_table_handling")) {
                // valueOf throws on an unknown mode name after upper-casing in an English locale,
                // so a bad value makes open fail.
                featureTypeProperties.tableHandling_ = WriterFeatureType.TableHandlingMode.valueOf(parameterValue.toUpperCase(Locale.ENGLISH));
            } else if (parameterName.equals("fme_feature_operation")) {
                featureTypeProperties.featureOperation_ = WriterFeatureType.FeatureOperation.valueOf(parameterValue.toUpperCase(Locale.ENGLISH));
            } else if (parameterName.equals("fme_selection_method")) {
                featureTypeProperties.selectionMethod_ = WriterFeatureType.SelectionMethod.valueOf(parameterValue.toUpperCase(Locale.ENGLISH));
            } else if (parameterName.equals("fme_match_columns")) {
                // Split on bare commas with no trimming, so spaces around the names stay part of
                // each match column name.
                featureTypeProperties.matchColumns_ = parameterValue.split(",");
            } else if (parameterName.equals("fme_where_builder_clause")) {
                featureTypeProperties.whereBuilderClause_ = parameterValue;
            } else if (parameterName.equals("fme_update_geometry")) {
                // Only the exact value "YES" turns geometry updates on; any other value turns them
                // off.
                featureTypeProperties.updateSpatialCols_ = parameterValue.equals("YES");
            } else if (!featureTypeProperties.processPossibleParameter(parameterName, parameterValue)) {
                WriterFeatureType.DefLineColumn column = new WriterFeatureType.DefLineColumn();

                featureTypeProperties.columns_.add(column);

                column.name_ = parameterName;

                // The column type may contain a comma inside its typemod, and the
                // last comma-separated part may be an index specification.
                String[] typeParts = parameterValue.split(",");
                // "decimal(10,2),X" splits into 3 parts, so its type is "decimal(10,2)" and X is
                // the index spec. "varchar(20),X" splits into 2 parts, and X does not end in ')',
                // so its type is "varchar(20)" with X as the index. "decimal(10,2)" also splits
                // into 2, but its last part "2)" ends in ')', so the whole value is the type. Any
                // other part count keeps the whole value as the type.
                String possibleIndex = typeParts[typeParts.length - 1];

                if (typeParts.length == 3) {
                    column.type_ = String.format("%s,%s", typeParts[0], typeParts[1]);

                    try {
                        // The helper turns the index spec into the clause appended in CREATE
                        // TABLE. An unknown spec is logged with the column name and rethrown,
                        // which makes open fail.
                        column.indexType_ = backendHelper_.getIndexCreationString(possibleIndex);
                    } catch (Exception e) {
                        logger_.logMessage(930027, 2, possibleIndex, column.name_);
                        throw e;
                    }
                } else if (typeParts.length == 2) {
                    // Two parts ending in ')' is a type with a comma in its typemod, not an index.
                    if (')' == possibleIndex.charAt(possibleIndex.length()- 1)) {
                        column.type_ = parameterValue;
                    } else {
                        column.type_ = typeParts[0];

                        try {
                            column.indexType_ = backendHelper_.getIndexCreationString(possibleIndex);
                        } catch (Exception e) {
                            logger_.logMessage(930027, 2, possibleIndex, column.name_);
                            throw e;
                        }
                    }
                } else { // typeParts.length == 1
                    column.type_ = parameterValue;
                }
            }
        }
    }
}
