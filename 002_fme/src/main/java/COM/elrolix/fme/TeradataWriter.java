/*
 * Writes FME features into Teradata tables over JDBC, either inserting them in batches or running
 * one UPDATE or DELETE statement per feature. open() must run first: it opens the connection,
 * reads the writer keywords and turns each mapping-file definition line into a table definition in
 * tableList_. write() then finds or derives the feature's table and applies the one-time drop,
 * truncate and create steps before choosing the operation. Rows are counted per transaction so
 * that a commit happens every transaction interval. close() or abort() flushes or discards the
 * pending batches before the connection closes.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TeradataWriter implements IFMEWriter {
    private final IFMELogFile   logFile_;
    private final IFMEMappingFile mappingFile_;
    private final IFMESession session_;
    private final IFMECoordSysManager coordSysMan_;
    private final String writerTypeName_;

    private String              dataset_                = "";
    private Connection          teradataConnection_     = null;
    /**
     * Table definitions in mapping-file order, plus ones cloned from templates during write();
     * when a table is created, its entry is replaced by the re-introspected definition.
     */
    private final ArrayList<TeradataTableDefinition> tableList_ = new ArrayList<TeradataTableDefinition>();
    /**
     * Insert statements cached by table name; executeBatchedInserts looks up pending batches here,
     * so an entry exists for every table whose batched count is above zero.
     */
    private final HashMap<String, PreparedStatement> preparedInsertStatementList_ = new HashMap<String, PreparedStatement>();
    /**
     * Writer-wide mode, copied into feature types whose teradata_mode is INHERIT_FROM_WRITER.
     */
    private String              writerMode_             = "INSERT";
    private int                 transactionInterval_    = 1000;
    /**
     * Index of the first transaction that is actually written; features in earlier transactions
     * are counted but skipped.
     */
    private int                 startTransaction_       = 0;
    /**
     * Rows counted in the current transaction, skipped ones included; reset to 0 at each interval
     * commit.
     */
    private int                 rowsWritten_            = 0;
    /**
     * Zero-based index of the current transaction, advanced each time transactionInterval_ rows
     * have been counted.
     */
    private int                 currentTransaction_     = 0;
    private boolean             spatialWriter_          = false;
    // Max batch size
    private int                 batchSize_              = TeradataPriv.kTeradata_MaxBatch;
    private int                 queryTimeout_           = 30;

    public TeradataWriter(String inWriterTypeName, IFMEMappingFile inMappingFile, IFMELogFile inLogFile,
            IFMECoordSysManager inCoordSysMan, IFMESession inSession) {
        writerTypeName_ = inWriterTypeName;
        mappingFile_ = inMappingFile;
        logFile_ = inLogFile;
        coordSysMan_ = inCoordSysMan;
        session_ = inSession;
    }

    public void open(ArrayList<String> lParameters) throws Exception {
        // The first parameter is the database name, used as the schema for introspection,
        // truncation and definitions built without a table.
        dataset_        = lParameters.get(0);
        // The type name is passed by the factory. We use that to find out whether this is the spatial writer or not
        spatialWriter_  = writerTypeName_.toLowerCase().equals("com.elrolix.fme.teradata_spatial");

        // Get timeout and information from mapping file
        queryTimeout_       = TeradataCommon.getKeywordInt(mappingFile_, "_QUERY_TIMEOUT", queryTimeout_);
        // The connection must exist before the definition lines below are read, because
        // addMappingFileDefLine introspects each table through it.
        teradataConnection_ = TeradataCommon.openTeradataConnection(TeradataCommon.getConnectionInfo(mappingFile_), dataset_, false, queryTimeout_, logFile_);
        // Read before the definition lines are processed, because INHERIT_FROM_WRITER copies this
        // value at that point.
        writerMode_         = TeradataCommon.getKeywordString(mappingFile_, "_WRITER_MODE", writerMode_);
        transactionInterval_= TeradataCommon.getKeywordInt   (mappingFile_, "_TRANSACTION_INTERVAL", transactionInterval_);
        startTransaction_   = TeradataCommon.getKeywordInt   (mappingFile_, "_START_TRANSACTION", startTransaction_);

        // Get feature type information from mapping file
        Iterator<ArrayList<String>> defLines = mappingFile_.fetchDefLines();
        while (defLines.hasNext()) {
            addMappingFileDefLine(defLines.next());
        }
    }

    public void abort() throws Exception {
        try {
            // Pending batched inserts are dropped, so that close() does not commit them.
            for (TeradataTableDefinition table : tableList_) {
                table.resetNumBatchedInserts();
            }
            // Rollback discards rows already executed in the open transaction; close() then
            // commits an empty transaction and closes the connection.
            rollbackTransaction();
        }
        finally {
            close();
        }
    }

    public void close() throws Exception {
        // If the connection was never opened, there is nothing to flush or close.
        if (teradataConnection_ == null) {
            return;
        }

        try {
            commitTransaction();
        } catch (Exception e) {
            throw new Exception("Teradata (JDBC): close connection failed. Provider error: " + e.getMessage(), e);
        }
        finally {
            // The connection is closed even when the final commit fails.
            teradataConnection_.close();
        }
    }

    public void write(IFMEFeature inFeature) throws Exception {
        String lFeatureType = inFeature.getFeatureType();
        String lTemplateFeatureType = null;
        // fme_template_feature_type lets a feature whose type has no definition borrow the
        // definition of another feature type.
        if (inFeature.attributeExists("fme_template_feature_type"))
            lTemplateFeatureType = inFeature.getStringAttribute("fme_template_feature_type");

        // Get our table type
        TeradataTableDefinition lTableDefinition = null;
        // Exact, case-sensitive match on the table name.
        for (int i = 0; i < tableList_.size(); ++i)
            if (lFeatureType.equals(tableList_.get(i).getTableName())) {
                lTableDefinition = tableList_.get(i);
                break;
            }

        if (lTableDefinition == null && lTemplateFeatureType != null) {
            for (int i = 0; i < tableList_.size(); ++i)
                if (lTemplateFeatureType.equals(tableList_.get(i).getTableName())) {
                    // The clone takes the feature's type as its table name and starts with no
                    // batched inserts; whether it must be created depends on whether that table
                    // already exists.
                    lTableDefinition = tableList_.get(i).clone();

                    lTableDefinition.setTableName(lFeatureType);
                    lTableDefinition.resetNumBatchedInserts();

                    // Check whether the table already exists
                    try {
                        lTableDefinition.setPersisted((TeradataCommon.introspect(lFeatureType, dataset_, logFile_, teradataConnection_, false, false, queryTimeout_)).isPersisted());
                    } catch (SQLException ex) {
                        // A failed introspection is treated as a missing table, so the table is
                        // created below.
                        lTableDefinition.setPersisted(false);
                    }
                    tableList_.add(lTableDefinition);
                }
        }
        if (lTableDefinition == null) {
            throw new Exception("Teradata (JDBC) Writer: feature type '" + lFeatureType + "' not found");
        }

        // Start a new transaction if this is the first feature
        if (rowsWritten_ == 0) {
            // startTransaction() does no work in this class.
            startTransaction();
        }

        // Commit a transaction if we've exceeded the transaction size limit
        if (rowsWritten_ >= transactionInterval_) {
            commitTransaction();
            rowsWritten_ = 0;
            currentTransaction_++;
        }

        // Skip to the point where we're supposed to start writing if specified
        if (startTransaction_ > currentTransaction_) {
            rowsWritten_++;
            return;
        }

        // Drop the table if user set a DROP on feature type
        if (lTableDefinition.isDrop()) {
            // The drop still runs when earlier features were skipped; it only produces a log
            // message.
            if (startTransaction_ > 0) {
                logFile_.logMessageString("Teradata (JDBC): Feature type '" + inFeature.getFeatureType() + "' dropping table even though Starting Feature is set", 1);
            }

            try {
                try (
                    final Statement statement = teradataConnection_.createStatement();
                ) {
                    statement.setQueryTimeout(queryTimeout_);
                    // A failed DROP, for example on a missing table, is logged at level 0, and the
                    // table is still treated as gone.
                    statement.execute("DROP TABLE " + lTableDefinition.escapedQuotedQualifiedTablename());
                } catch (final Exception ex) {
                    logFile_.logMessageString("Teradata (JDBC): failed to drop table " + lTableDefinition.getTableName(), 0);
                }
                // The commit, the flag changes and the metadata removal run even when the DROP
                // failed; setDrop(false) limits the drop to once per feature type.
                teradataConnection_.commit();
                lTableDefinition.setPersisted(false);
                lTableDefinition.setDrop(false);
                // Removes the dropped table's SYSSPATIAL.GEOMETRY_COLUMNS row; a failure here is
                // logged by the outer catch and does not stop the write.
                deleteSpatialMetadata(lTableDefinition.getDatasetName(), lTableDefinition.getTableName());
            }
            catch (Exception ex) {
                logFile_.logMessageString("Teradata (JDBC): failed to drop table '" + lTableDefinition.getTableName() + "'. Provider error: " + ex.getMessage(), 1);
            }
        }

        // Truncate the table if user set a truncate on feature type
        if (lTableDefinition.isTruncate()) {
            if (startTransaction_ > 0)
                logFile_.logMessageString("Teradata (JDBC): Feature type '" + inFeature.getFeatureType() + "' truncated with Starting Feature set", 1);

            // Delete all rows; a failure is only logged
            try (
                final Statement statement = teradataConnection_.createStatement();
            ) {
                statement.setQueryTimeout(queryTimeout_);
                // Deletes every row of the table; the database name is double-quoted, with
                // embedded quotes doubled.
                statement.execute("DELETE \"" + dataset_.replace("\"", "\"\"") + "\". " + lTableDefinition.escapeTableName() + " ALL");
            } catch (Exception ex) {
                logFile_.logMessageString("Teradata (JDBC): failed to truncate table " + lTableDefinition.getTableName(), 1);
            }

            // Cleared even when the delete failed, so truncation is attempted once per feature
            // type.
            lTableDefinition.setTruncate(false);
        }

        // If the table isn't created, try to create it
        if (!lTableDefinition.isPersisted()) {
            // Automatically add a geometry column
            if (spatialWriter_)
                lTableDefinition.addGeometryColumn(inFeature.getCoordSys(), coordSysMan_, teradataConnection_, queryTimeout_);

            // Attempt to create the table
            String lTableCreateSQL = lTableDefinition.buildCreateSQL(spatialWriter_);
            logFile_.logMessageString("Teradata (JDBC) Writer: Creating table using '%0'".replace("%0", lTableCreateSQL), 0);
            try (
                final Statement statement = teradataConnection_.createStatement();
            ) {
                statement.setQueryTimeout(queryTimeout_);
                // A failing CREATE propagates, so this feature's write fails.
                statement.execute(lTableCreateSQL);
            }
            teradataConnection_.commit();

            TeradataColumnDefinition lGeometryColumn = lTableDefinition.getGeometryColumn();
            if (spatialWriter_ && lGeometryColumn != null) {
                // Any earlier registration for the table is removed before the new geometry column
                // is registered.
                deleteSpatialMetadata(lTableDefinition.getDatasetName(), lTableDefinition.getTableName());
                try (
                    final PreparedStatement statement = teradataConnection_.prepareStatement("INSERT INTO SYSSPATIAL.GEOMETRY_COLUMNS (F_TABLE_CATALOG, F_TABLE_SCHEMA, F_TABLE_NAME, F_GEOMETRY_COLUMN, SRID, GEOM_TYPE) VALUES ('', ?, ?, ?, ?, 'GEOMETRY')");
                ) {
                    statement.setQueryTimeout(queryTimeout_);
                    statement.setString(1, lTableDefinition.getDatasetName());
                    statement.setString(2, lTableDefinition.getTableName());
                    statement.setString(3, lGeometryColumn.getName());

                    // We always set the SRID, even if it's 0
                    statement.setInt(4, lGeometryColumn.getSrid());
                    statement.execute();
                }
                teradataConnection_.commit();
            }

            // Get an escaped version of the newly created table
            TeradataTableDefinition lCreatedTableDefinition = TeradataCommon.introspect(lTableDefinition.getTableName(), dataset_, logFile_, teradataConnection_,  !spatialWriter_, false, queryTimeout_);

            // Replace the version of the table in our table list with the newly created table
            for (int i = tableList_.size() - 1; i >= 0; --i)
                if (tableList_.get(i).getTableName().equals(lCreatedTableDefinition.getTableName())) {
                    tableList_.remove(i);
                    tableList_.add(i, lCreatedTableDefinition);
                    break;
                }

            lCreatedTableDefinition.copySettingsFrom(lTableDefinition);
            lTableDefinition = lCreatedTableDefinition;
        }

        // Override writer mode with attribute
        PreparedStatement lPreparedStatement = null;
        String lDbOperationValue = null;
        // A missing or unreadable attribute leaves the value null, because every exception is
        // swallowed.
        try {
            lDbOperationValue = inFeature.getStringAttribute("fme_db_operation").toUpperCase();
        } catch (Exception ex) {
        }

        // Determine write mode (fme_db_operation overrides the feature type's mode unless that mode is INSERT)
        String lWriterMode = null;
        // Example: in a feature type with UPDATE mode, fme_db_operation "delete" makes the feature
        // a DELETE; in a feature type with INSERT mode, the attribute is ignored.
        if ( lDbOperationValue != null && !lTableDefinition.getWriterMode().equals("INSERT") ) {
            lWriterMode = lDbOperationValue;
        } else {
            lWriterMode = lTableDefinition.getWriterMode();
        }

        // Read the where clause from the feature
        String lWhereClause = null;
        try {
            // The where clause is later appended to the SQL exactly as written, not as a
            // parameter.
            lWhereClause = inFeature.getStringAttribute("fme_where");
        } catch (Exception ex) {
        }

        //INSERT mode
        if (lWriterMode.equals("INSERT")) {
            // Built once per table name and reused for every later insert into that table.
            if( preparedInsertStatementList_.containsKey(lTableDefinition.getTableName()) ) {
                lPreparedStatement = preparedInsertStatementList_.get(lTableDefinition.getTableName());
            }
            else {
                // Construct the insert statement
                String lInsertSQL  = "INSERT INTO " + lTableDefinition.escapedQuotedQualifiedTablename().replaceAll("%", "%%") +
                                      " (%s) VALUES (%s)";
                String columnNames = "";
                String values      = "";

                // Create a list of column names and a list of question marks for the values
                for (int i = 0; i < lTableDefinition.getColumns().size(); ++i) {
                    TeradataColumnDefinition lColumn = lTableDefinition.getColumns().get(i);

                    // Add a comma between fields
                    if (i > 0) {
                        values      += ", ";
                        columnNames += ", ";
                    }

                    columnNames += lColumn.escapeName();
                    if (lColumn.isGeometry()) {
                        // Geometry values pass through the ST_Geometry constructor, with the
                        // column's SRID added when it is nonzero; for example, columns ID and
                        // SHAPE with SRID 0 give (ID, SHAPE) VALUES (?, NEW
                        // SYSUDTLIB.ST_Geometry(?)), with the names escaped.
                        values += "NEW SYSUDTLIB.ST_Geometry(?";
                        if (lColumn.getSrid() != 0) {
                            values += ", " + lColumn.getSrid() + ")";
                        } else {
                            values += ")";
                        }
                    } else {
                        values += "?";
                    }
                }

                // Populate the SQL insert statement with fields and question marks
                String lInsertStatement = String.format(lInsertSQL, new Object[] { columnNames, values });
                // Prepare the statement for execution
                lPreparedStatement = teradataConnection_.prepareStatement(lInsertStatement);
                preparedInsertStatementList_.put(lTableDefinition.getTableName(), lPreparedStatement);

                lPreparedStatement.setQueryTimeout(queryTimeout_);

                try (
                    final Statement statement = teradataConnection_.createStatement();
                ) {
                    statement.setQueryTimeout(queryTimeout_);
                    // The table is locked for write once, when its insert statement is first
                    // prepared.
                    statement.execute("LOCKING TABLE " + lTableDefinition.escapedQuotedQualifiedTablename()  + " FOR WRITE");
                }
            }

            // Set the values of the prepared statement to this feature's values
            lTableDefinition.prepareTable(inFeature, lPreparedStatement, spatialWriter_, false, false, session_.getGeometryTools(), logFile_);

            try {
                // Create a batched version of this insert. Upon performing a commit the lPreparedStatement will automatically be executed
                lPreparedStatement.addBatch();
                lTableDefinition.incrementNumBatchedInserts();

                // If we reached the batch size limit, perform an executeBatch
                if (lTableDefinition.getNumBatchedInserts() >= batchSize_) {
                    // Runs this table's batch each time batchSize_ rows are pending; any remainder
                    // runs at the next commit or before an update or delete on the table.
                    executeBatchedInserts(lTableDefinition);
                }

                // Counted only after the row was batched; a failing addBatch or executeBatch is
                // logged and rethrown without being counted.
                rowsWritten_++;
            } catch (SQLException ex) {
                logFile_.logMessageString("Teradata (JDBC): One or more features were not saved", 2);
                throw ex;
            }
        }
        // UPDATE mode
        else if (lWriterMode.equals("UPDATE")) {
            // Counted before the statement runs, so a feature with nothing to update still counts
            // toward the transaction.
            rowsWritten_++;

            String lUpdateSQLPrefix = "";
            try {
                // Construct the update SQL
                lUpdateSQLPrefix = lTableDefinition.getUpdateSQL(inFeature);
            } catch (TeradataTableDefinition.NothingToUpdateException ex) {
                return;
            }

            // Pending inserts for this table run first, so the update can see rows batched
            // earlier.
            executeBatchedInserts(lTableDefinition);

            // If a where clause for the update is present, use that
            if (lWhereClause != null) {
                String lUpdateWhereSQL = lUpdateSQLPrefix + " WHERE " + lWhereClause;

                try (
                    final PreparedStatement statement = teradataConnection_.prepareStatement(lUpdateWhereSQL);
                ) {
                    statement.setQueryTimeout(queryTimeout_);
                    lTableDefinition.prepareTable(inFeature, statement, spatialWriter_, true, true, session_.getGeometryTools(), logFile_);
                    statement.execute();
                } catch (Exception ex) {
                    throw new Exception("Teradata (JDBC): writer update failed", ex);
                }
            }
            // Otherwise, update on the key columns if specified
            else if (lTableDefinition.getSqlKeyColumns().size() > 0) {
                String lUpdateStatement = lUpdateSQLPrefix + " WHERE ";
                for (int i = 0; i < lTableDefinition.getSqlKeyColumns().size(); ++i) {
                    lUpdateStatement += lTableDefinition.getSqlKeyColumns().get(i).escapeName() + " = ?";

                    if (i + 1 < lTableDefinition.getSqlKeyColumns().size()) {
                        lUpdateStatement += " AND ";
                    }
                }

                try (
                    final PreparedStatement statement = teradataConnection_.prepareStatement(lUpdateStatement);
                ) {
                    statement.setQueryTimeout(queryTimeout_);
                // Key parameters are numbered after the SET values, starting from the column count
                // plus one, minus what prepareTable returns; for example, 5 columns and a return
                // of 2 put the first key at index 4.
                int columnsAdded = lTableDefinition.prepareTable(inFeature, statement, spatialWriter_, true, true, session_.getGeometryTools(), logFile_);

                    // Create one based parameter indexes so I can more easily remember what is going on
                    int baseParameterIndex = lTableDefinition.getColumns().size() + 1 - columnsAdded;
                    for (int i = 0; i < lTableDefinition.getSqlKeyColumns().size(); ++i) {
                        lTableDefinition.getSqlKeyColumns().get(i).prepare(inFeature, statement, baseParameterIndex + i, spatialWriter_, session_.getGeometryTools(), logFile_);
                    }

                    statement.execute();
                } catch (Exception ex) {
                    throw new Exception("Teradata (JDBC): writer update failed", ex);
                }
            } else {
                // With neither a where clause nor key columns, the feature cannot be matched to
                // rows, so the write fails.
                throw new Exception("Teradata (JDBC): update and delete modes require an fme_where clause on the feature or SQL Key Columns on the feature type");
            }
        }
        // DELETE mode
        else if (lWriterMode.equals("DELETE")) {
            // Construct a delete statement
            executeBatchedInserts(lTableDefinition);
            // The delete runs after this table's pending inserts, so rows batched earlier can be
            // deleted.
            String lDeleteSQL = "DELETE FROM " + lTableDefinition.escapedQuotedQualifiedTablename() + " WHERE ";

            // If a where clause is present, use it
            if (lWhereClause != null) {
                String lDeleteWhereSQL = lDeleteSQL + lWhereClause;

                try (
                    final Statement statement = teradataConnection_.createStatement();
                ) {
                    statement.setQueryTimeout(queryTimeout_);
                    // On failure, the clause and the provider message are logged before the error
                    // is rethrown.
                    statement.execute(lDeleteWhereSQL);
                } catch (Exception ex) {
                    logFile_.logMessageString("Teradata (JDBC): Couldn't delete from '" + lTableDefinition.getTableName()
                            + "' with WHERE clause '" + lWhereClause + "'", 2);
                    logFile_.logMessageString(ex.getMessage(), 2);
                    throw new Exception("Teradata (JDBC): Failed during DELETE mode", ex);
                }

                rowsWritten_++;
            } else if (lTableDefinition.getSqlKeyColumns().size() > 0) {
                for (int i = 0; i < lTableDefinition.getSqlKeyColumns().size(); ++i) {
                    if (i > 0) {
                        lDeleteSQL += " AND ";
                    }
                    // Example with key columns A and B: DELETE FROM <table> WHERE A = ? AND B = ?,
                    // with values bound from the feature at indexes 1 and 2.
                    lDeleteSQL += lTableDefinition.getSqlKeyColumns().get(i).escapeName() + " = ?";
                }

                try (
                    final PreparedStatement statement = teradataConnection_.prepareStatement(lDeleteSQL);
                ) {
                    statement.setQueryTimeout(queryTimeout_);

                    for (int i = 0; i < lTableDefinition.getSqlKeyColumns().size(); ++i) {
                        lTableDefinition.getSqlKeyColumns().get(i).prepare(inFeature, statement, i + 1, spatialWriter_, session_.getGeometryTools(), logFile_);
                    }

                    statement.execute();
                } catch (Exception ex) {
                    logFile_.logMessageString(ex.getMessage(), 2);
                    throw new Exception("Teradata (JDBC): Failed during DELETE mode", ex);
                }

                rowsWritten_++;
            } else {
                throw new Exception("Teradata (JDBC): update and delete modes require an fme_where clause on the feature or SQL Key Columns on the feature type");
            }
        }
        // ERROR, mode not specified
        else {
            // Modes are compared case-sensitively: fme_db_operation is uppercased, but a
            // teradata_mode value is used as given.
            throw new Exception("Teradata (JDBC): Writer Mode '" + lWriterMode + "' is invalid, use INSERT, UPDATE, or DELETE");
        }
    }

    private void executeBatchedInserts(TeradataTableDefinition inTableDefinition) throws Exception {
        // Does nothing when no inserts are pending; the count is reset only after executeBatch
        // returns, so a failing batch keeps its count.
        if (inTableDefinition.getNumBatchedInserts() > 0) {
            preparedInsertStatementList_.get(inTableDefinition.getTableName()).executeBatch();
            inTableDefinition.resetNumBatchedInserts();
        }
    }

    /**
     * Removes the table's SYSSPATIAL.GEOMETRY_COLUMNS registration by schema and table name, and
     * commits straight away.
     */
    private void deleteSpatialMetadata(String inCatalog, String inTableName) throws Exception {
        try (
            final PreparedStatement statement = teradataConnection_.prepareStatement("DELETE FROM SYSSPATIAL.GEOMETRY_COLUMNS WHERE F_TABLE_SCHEMA = ? AND F_TABLE_NAME = ?");
        ) {
            statement.setQueryTimeout(queryTimeout_);
            statement.setString(1, inCatalog);
            statement.setString(2, inTableName);
            statement.execute();
        }
        teradataConnection_.commit();
    }

    /**
     * An unknown type is not a column setting: it is logged and ignored.
     */
    private static boolean isColumnType(String value) {
        try {
            // Any exception from the type lookup counts as not a column type.
            return TeradataColumnDefinition.columnToTeradataType(value) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean multiFileWriter() {
        return false;
    }

    public int id() {
        return 0;
    }

    public void commitTransaction() throws Exception {
        // Logs a running feature number; with interval 1000, the commit that opens transaction 1
        // logs feature 1000.
        logFile_.logMessageString("Teradata (JDBC): committing feature " + (currentTransaction_ * transactionInterval_ + rowsWritten_), 0);

        // Every table's pending batch runs before the commit, so no batched row is left outside
        // it.
        try {
            // Call executeBatchedInserts for every open table to flush the pipeline
            for (int i = 0; i < tableList_.size(); ++i)
                executeBatchedInserts(tableList_.get(i));
        } catch (SQLException ex) {
            logFile_.logMessageString("Teradata (JDBC): One or more features were not saved", 2);
            throw new Exception("Teradata (JDBC): commit failed, transaction aborted", ex);
        }

        try {
            // The commit is skipped on a closed connection.
            if (!teradataConnection_.isClosed()) {
                teradataConnection_.commit();
            }
        } catch (Exception ex) {
            throw new Exception("Teradata (JDBC): commit failed. Provider error: " + ex.getMessage(), ex);
        }
    }

    /**
     * No work is needed to begin a transaction; it ends at commitTransaction() or
     * rollbackTransaction().
     */
    public void startTransaction() throws Exception {
    }

    public void rollbackTransaction() throws Exception {
        try {
            teradataConnection_.rollback();
        } catch (SQLException ex) {
            throw new Exception("Teradata (JDBC): rollback failed. Provider error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Element 1 of a definition line is the feature type, used as the table name, followed by name
     * and value setting pairs.
     */
    public void addMappingFileDefLine(ArrayList<String> inDefLine) throws Exception {
        // Inspect the table to see what columns are present
        TeradataTableDefinition lTableDefinition = null;
        try {
            // An existing table's columns come from introspection; a SQLException means the table
            // is built only from this line's settings.
            lTableDefinition = TeradataCommon.introspect(inDefLine.get(1), dataset_, logFile_, teradataConnection_, !spatialWriter_, false, queryTimeout_);
        } catch (SQLException ex) {
            // Create our own table definition with the default table name
            lTableDefinition = new TeradataTableDefinition(inDefLine.get(1));
            lTableDefinition.setDatasetName(dataset_);
        }
        tableList_.add(lTableDefinition);

        // Process settings
        String lSQLKeyColumns = null;
        // Pairs start at index 2; the size minus 1 bound skips a trailing name with no value.
        for (int i = 2; i < inDefLine.size() - 1; i += 2) {
            String lSettingName = inDefLine.get(i);
            String lSettingValue = inDefLine.get(i + 1);

            if (lSettingName.equals("teradata_type")) {
                continue;
            } else if (lSettingName.equals("teradata_drop_table")) {
                if (lSettingValue.equalsIgnoreCase("yes")) {
                    // Dropping clears the introspected columns, so the table is recreated from
                    // this line's columns alone.
                    lTableDefinition.getColumns().clear();
                    lTableDefinition.setDrop(true);
                } else {
                    lTableDefinition.setDrop(false);
                }
            } else if (lSettingName.equals("teradata_truncate_table")) {
                // Only "yes", ignoring case, turns truncation on.
                lTableDefinition.setTruncate(lSettingValue.toLowerCase().equals("yes"));
            } else if (lSettingName.equals("teradata_geometry_column")) {
                lTableDefinition.setGeometryColumnName(lSettingValue);
            } else if (lSettingName.equals("teradata_mode")) {
                if (lSettingValue.toUpperCase().equals("INHERIT_FROM_WRITER"))
                    lTableDefinition.setWriterMode(writerMode_);
                else
                    lTableDefinition.setWriterMode(lSettingValue);
            } else if (lSettingName.equalsIgnoreCase("teradata_sql_key_columns")) {
                // Kept until the loop ends, so the key columns are set after every column has its
                // type.
                lSQLKeyColumns = lSettingValue;
            } else if (isColumnType(lSettingValue)) {
                // Parse the column type (it might be followed by key information)
                lTableDefinition.setColumnType(lSettingName, lSettingValue.replaceAll(",[a-zA-Z]+$", ""));

                // Set the key type if such a setting exists
                String[] lSettingParts = lSettingValue.split(",");
                String lKeySetting     = lSettingParts[lSettingParts.length - 1];
                // Only a last part equal to prikey, ignoring case, sets a key type; "none" or any
                // other word leaves it unset.
                if (lSettingParts.length > 1 && !lKeySetting.equalsIgnoreCase("none") && lKeySetting.equalsIgnoreCase("prikey")) {
                    lTableDefinition.setKeyType(lSettingName, lKeySetting);
                }
            } else {
                // Anything not matched, including a value that is not a known column type, is
                // logged at level 1 and skipped.
                logFile_.logMessageString("Teradata (JDBC): Ignored setting " + lSettingName + "=" + lSettingValue, 1);
            }
        }

        // Apply the SQL Key Columns setting
        if (lSQLKeyColumns != null) {
            lTableDefinition.setSqlKeyColumns(lSQLKeyColumns);
        }

        // Check that all the columns are unique (don't allow duplicate column names)
        for (int i = 0; i < lTableDefinition.getColumns().size(); ++i) {
            for (int j = i + 1; j < lTableDefinition.getColumns().size(); ++j) {
                TeradataColumnDefinition left = lTableDefinition.getColumns().get(i);
                TeradataColumnDefinition right = lTableDefinition.getColumns().get(j);

                if (left.getName().equalsIgnoreCase(right.getName()))
                    throw new Exception("Teradata (JDBC) Writer: Duplicate column names '" + left.getName() + "' and '" + right.getName() + "'");
            }
        }
    }
}
