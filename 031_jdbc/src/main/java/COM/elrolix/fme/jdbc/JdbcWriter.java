/*
 * Writes features to a database over JDBC with auto-commit off, grouping rows into transactions of
 * a configured size. open decodes the dataset and may rebuild the backend helper and statement
 * creator. It then opens and checks the connection, reads the directives, turns each def line into
 * a feature type and runs the begin SQL. Each write finds the feature's type, skips rows that
 * belong to transactions below the start transaction, prepares the table on first use and hands
 * the feature to that type's bundler; commitTransaction sends every bundler's rows and then
 * commits once. With a retry limit above zero, written features are also stashed on disk so that
 * after a lost connection the writer can reconnect and replay them. close commits and runs the end
 * SQL, abort rolls back, and both then drop the connection and reset the bundlers and prepared
 * states.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEWriter;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEFeatureVectorOnDisk;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Class JdbcWriter represents a writer instance using to write to a JDBC
 * destination. It demonstrates the follow functionality.
 * <li> Initializing table schema by send a query to the database.
 * <li> Generating various SQL statements used in INSERT/UPDATE/DELETE operation
 * occurred in this plugin.
 * <li> Using retry logic to deal with temporary connection failure.
 * <li> Executing SQL operations automatically for given list of SQL statements
 * in initiator/terminator.
 * <li> Mapping FME feature type and attributes to given table and columns.
 */
public class JdbcWriter implements IFMEWriter {

    private final IFMEMappingFile mappingFile_;
    private final IFMESession session_;
    private Connection jdbcConnection_;
    /**
     * Feature types keyed by name, filled from def lines in open and extended by getFeatureType
     * for names cloned from a template; a repeated name replaces the earlier entry.
     */
    private final HashMap<String, WriterFeatureType> featureTypes_ = new HashMap<String, WriterFeatureType>();
    /**
     * Rows per transaction, also used as the size hint for each on-disk stash; the default of 1000
     * can be changed by _TRANSACTION_INTERVAL.
     */
    private int transactionInterval_ = 1000;
    /**
     * Whole transactions to skip before anything is sent; with 2 and an interval of 1000, the
     * first 2000 features are only counted.
     */
    private int startTransaction_ = 0;
    /**
     * Rows in the open transaction; reset to zero on each commit or rollback.
     */
    private int rowsWritten_ = 0;
    /**
     * Index of the open transaction; the row count logged on commit is currentTransaction_ *
     * transactionInterval_ + rowsWritten_.
     */
    private int currentTransaction_ = 0;
    /**
     * Zero turns off both retries and the feature stash.
     */
    private int retryLimit_ = 0;
    private RetryCommand retryCommand_;
    private String dataset_;
    /**
     * In seconds; used for statement timeouts and for Connection.isValid.
     */
    private int queryTimeout_ = 30;
    private JdbcBackendHelper backendHelper_;
    private final JdbcLogger logger_;
    private SQLStatementCreator sqlStatementCreator_;

    public JdbcWriter(IFMEMappingFile mappingFile, IFMESession session, JdbcBackendHelper backendHelper, JdbcLogger logger, SQLStatementCreator sqlStatementCreator) {
        mappingFile_ = mappingFile;
        session_ = session;
        backendHelper_ = backendHelper;
        logger_ = logger;
        sqlStatementCreator_ = sqlStatementCreator;
    }

    @Override
    public void open(ArrayList<String> dataSet) throws Exception {
        // Only the first dataset entry is used, decoded from FME parsable text.
        dataset_ = session_.decodeFromFMEParsableText(dataSet.get(0));

        // The exact class is compared, so a subclass keeps the helper that was passed in; the
        // generic helper is rebuilt from the dataset, and the statement creator is rebuilt to
        // match it.
        if (backendHelper_.getClass() == GenericJdbcBackendHelper.class) {
            backendHelper_ = GenericJdbcBackendHelper.createHelper(dataset_, logger_, JdbcBackendHelper.Direction.WRITER, session_);
            sqlStatementCreator_ = new SQLStatementCreator(backendHelper_, logger_, session_);
        }

        initializeConnection();

        // Read after the connection is open; the start transaction and retry limit must be set
        // before the first write.
        transactionInterval_ = JdbcCommon.getIntDirective(mappingFile_, "_TRANSACTION_INTERVAL", transactionInterval_);
        startTransaction_ = JdbcCommon.getIntDirective(mappingFile_, "_START_TRANSACTION", startTransaction_);
        retryLimit_ = JdbcCommon.getIntDirective(mappingFile_, "_CONNECTION_RETRY_LIMIT", retryLimit_);

        retryCommand_ = new RetryCommand(retryLimit_);

        // Each def line becomes one feature type through addMappingFileDefLine.
        for (Iterator<ArrayList<String>> it = mappingFile_.fetchDefLines(); it.hasNext(); ) {
            ArrayList<String> line = it.next();
            addMappingFileDefLine(line);
        }

        // execute the begin SQL
        JdbcCommon.executeBeginSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
    }

    /**
     * Used by open and again by recoverConnection. Auto-commit is turned off so rows commit only
     * when commitTransaction runs. A failure is logged by the helper and wrapped in
     * TranslationFailureException.
     */
    private void initializeConnection() throws TranslationFailureException {
        try {
            jdbcConnection_ = JdbcCommon.openConnection(backendHelper_.connectionString(dataset_, mappingFile_, session_), backendHelper_.connectionProperties(dataset_, mappingFile_, session_), backendHelper_.driverClassName(mappingFile_, session_), logger_, backendHelper_.isMaskConnectionDetails(mappingFile_));
            jdbcConnection_.setAutoCommit(false);
        } catch (Exception e) {
            backendHelper_.logConnectionError(e, mappingFile_, dataset_);
            throw new TranslationFailureException(e);
        }

        // Read on every connect, keeping the current value (30 at first) when the directive is
        // absent.
        queryTimeout_ = JdbcCommon.getIntDirective(mappingFile_, "_QUERY_TIMEOUT", queryTimeout_);
        backendHelper_.setConnection(jdbcConnection_, queryTimeout_);

        try {
            backendHelper_.verifyConnection();
        } catch (RuntimeException e) {
            throw new TranslationFailureException(e);
        }
    }

    /**
     * A close error is ignored because the connection is being discarded anyway. Bundlers are
     * dropped so writeFeature builds new ones for the next connection, and PREPARED types go back
     * to UNPREPARED so prepareAndWrite prepares them again; COMMITED types keep their state.
     */
    private void cleanupConnection() {
        if (jdbcConnection_ != null) {
            try {
                jdbcConnection_.close();
            } catch (SQLException e) {
                // no-op
            }
            jdbcConnection_ = null;
        }

        for (Iterator<WriterFeatureType> it = featureTypes_.values().iterator(); it.hasNext(); ) {
            WriterFeatureType ft = it.next();
            ft.setFeatureBundler_(null);

            if (ft.getDestinationState_() == DestinationState.PREPARED) {
                ft.setDestinationState_(DestinationState.UNPREPARED);
            }
        }
    }

    @Override
    public void abort() throws Exception {
        // Nothing to roll back when the connection was never opened or has already been cleaned
        // up.
        if (jdbcConnection_ == null) {
            return;
        }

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

        // The commit sends any rows still held by bundlers before the end SQL runs.
        try {
            commitTransaction();
            JdbcCommon.executeEndSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
        } finally {
            cleanupConnection();
        }
    }

    @Override
    public void write(IFMEFeature feature) throws Exception {
        WriterFeatureType ft = getFeatureType(feature, feature.getFeatureType());

        // Skip phase: rows are counted and the transaction index advances every interval, with
        // nothing sent. With a start of 1 and an interval of 1000, features 1 to 1000 are skipped
        // and feature 1001 is the first one written.
        if (startTransaction_ > currentTransaction_) {
            rowsWritten_++;
            if (rowsWritten_ >= transactionInterval_) {
                rowsWritten_ = 0;
                currentTransaction_++;
            }
            return;
        }

        if (rowsWritten_ == 0) {
            startTransaction();
        }

        // prepareAndWrite runs under the retry command, with recoverConnection as the recovery
        // step, logRetry for messages and a condition that holds when the connection is no longer
        // alive.
        retryCommand_.run(() -> prepareAndWrite(ft, feature), this::recoverConnection, this::logRetry, () -> !isConnectionAlive());

        // A feature is stashed only after its write returns, so the stash holds the open
        // transaction's rows that a replay must send again.
        if (isUsingRetries()) {
            writeToFeatureStash(feature, ft);
        }

        rowsWritten_++;
        // With an interval of 1000, the 1000th row commits, and the next write starts a new
        // transaction at row 0.
        if (rowsWritten_ >= transactionInterval_) {
            commitTransaction();
            rowsWritten_ = 0;
            currentTransaction_++;
        }
    }

    /**
     * A type is prepared the first time it is written to, and again after a reconnect reset it.
     * Preparation errors and TranslationFailureException propagate so the retry command or caller
     * sees them. Any other error from writing one feature is logged with that feature, which is
     * then dropped while the translation goes on.
     */
    private void prepareAndWrite(WriterFeatureType ft, IFMEFeature feature) throws Exception {
        if (DestinationState.UNPREPARED == ft.getDestinationState_()) {
            backendHelper_.validateWriterSettings(ft);
            prepareForWriting(ft, feature);
        }

        try {
            writeFeature(ft, feature);
        } catch (TranslationFailureException e) {
            throw e;
        } catch (Exception e) {
            logProblemFeature(feature, e);
        }
    }

    /**
     * An unseen name gets a new type that copies the def-line settings of the template named by
     * the feature's fme_template_feature_type attribute. It is stored under the logical name so
     * later features reuse it.
     */
    private WriterFeatureType getFeatureType(IFMEFeature feature, String logicalName) throws FMEException {
        WriterFeatureType ft = featureTypes_.get(logicalName);
        if (ft == null) {
            String templateName = feature.getStringAttribute("fme_template_feature_type");
            WriterFeatureType template = featureTypes_.get(templateName);
            ft = backendHelper_.createWriterFeatureType();
            template.copyDefLineParmsInto(ft);
            ft.name_ = logicalName;
            featureTypes_.put(logicalName, ft);
        }
        return ft;
    }

    /**
     * The order matters: cleanup resets bundlers and prepared states, a fresh connection is
     * opened, and then the stashed uncommitted rows are written again, which re-prepares their
     * tables.
     */
    private void recoverConnection() throws Exception {
        cleanupConnection();
        initializeConnection();
        replayFeaturesFromStash();
    }

    private void logRetry(int retry, int limit, Exception e) {
        logger_.logMessage(932975, 1, retry, limit, e);
    }

    private void logProblemFeature(IFMEFeature feature, Exception e) {
        // Falls back to the exception class name when there is no message.
        String reason = e.getMessage();
        if (reason == null || reason.isEmpty()) {
            reason = e.getClass().getName();
        }
        logger_.logMessage(930014, 1, reason);
        logger_.logFeature(feature, 1, 1000);
    }

    private void writeToFeatureStash(IFMEFeature feature, WriterFeatureType ft) {
        // The stash is created per type on first use.
        if (ft.getFeatureVector_() == null) {
            ft.setFeatureVector_(session_.createFeatureVectorOnDisk(transactionInterval_));
        }

        ft.getFeatureVector_().append(feature);
    }

    private void prepareForWriting(WriterFeatureType ft, IFMEFeature feature) throws Exception {
        switch (ft.getTableHandling_()) {
            case DROP_CREATE:
                // With a start transaction above 0, drop and truncate are skipped to keep rows
                // from earlier runs. The schema is still read and the type marked PREPARED
                // below.
                if (startTransaction_ > 0) {
                    logger_.logMessage(930007, 1, ft.name_);
                    break;
                }
                dropTable(ft);
                createTable(ft, feature);
                break;
            case TRUNCATE_EXISTING:
                // Like drop and create above, truncation is skipped when earlier transactions are
                // being kept.
                if (startTransaction_ > 0) {
                    logger_.logMessage(930009, 1, ft.name_);
                    break;
                }
                truncateTable(ft);
                break;
            case CREATE_IF_MISSING:
                // Pending rows are committed first, because a failed schema read is followed by a
                // rollback that would otherwise discard them.
                commitTransaction();
                try {
                    initializeTableSchema(ft);
                } catch (Exception e) {
                    rollbackIfNotAutoCommit();
                    try {
                        createTable(ft, feature);
                    } catch (Exception ce) {
                        logger_.logMessage(930021, 2, ft.name_, ExceptionUtils.getFullStackTrace(e));
                        throw ce;
                    }
                }
                break;
            default:
                break;
        }

        try {
            // Runs for every mode. The schema is cached, so this returns at once if it was already
            // read above, and reads the new table after a create.
            initializeTableSchema(ft);
        } catch (TableProbablyDoesntExistException e) {
            logger_.logMessage(930023, 2, ft.name_);
            throw e;
        }
        // createTable may already have set COMMITED; only UNPREPARED moves to PREPARED, so that
        // state is kept.
        if (ft.getDestinationState_() == DestinationState.UNPREPARED) {
            ft.setDestinationState_(DestinationState.PREPARED);
        }
    }

    /**
     * JDBC disallows rollback in auto-commit mode, so it is attempted only when auto-commit is
     * off.
     */
    private void rollbackIfNotAutoCommit() throws SQLException {
        if (!jdbcConnection_.getAutoCommit()) {
            jdbcConnection_.rollback();
        }
    }

    /**
     * The DDL is logged before it runs. Backends that need auto-commit for DDL get it only for
     * this statement; the finally block turns it off again so later writes stay transactional. The
     * type is marked COMMITED when the DDL is already durable, whether through an explicit commit
     * or through auto-commit.
     */
    private void createTable(WriterFeatureType ft, IFMEFeature feature) throws Exception {
        String createStatement = sqlStatementCreator_.getCreateStatement(ft, feature);
        logger_.logMessage(930011, 0, createStatement);

        if (backendHelper_.requiresAutoCommitForDDL()) {
            jdbcConnection_.setAutoCommit(true);
        }

        try {
            try (Statement s = jdbcConnection_.createStatement()) {
                s.setQueryTimeout(queryTimeout_);
                s.execute(createStatement);
            }
        } catch (SQLException e) {
            logger_.logMessage(930012, 2, ft.name_, e.getMessage());
            throw e;
        } finally {
            if (backendHelper_.requiresAutoCommitForDDL()) {
                jdbcConnection_.setAutoCommit(false);
            }
        }

        if (backendHelper_.requiresCommitAfterDdl()) {
            jdbcConnection_.commit();
            ft.setDestinationState_(DestinationState.COMMITED);
        } else if (backendHelper_.requiresAutoCommitForDDL()) {
            ft.setDestinationState_(DestinationState.COMMITED);
        }
    }

    /**
     * Unlike a failed drop, a failed truncate is logged as an error and rethrown.
     */
    private void truncateTable(WriterFeatureType ft) throws SQLException {
        try {
            try (Statement s = jdbcConnection_.createStatement()) {
                s.setQueryTimeout(queryTimeout_);
                s.execute(sqlStatementCreator_.getTruncateStatement(ft));
            }
        } catch (Exception e) {
            logger_.logMessage(930010, 2, ft.name_, e.getMessage());
            throw e;
        }
    }

    /**
     * Pending rows are committed first so the auto-commit switch or a rollback after a failed drop
     * cannot lose them. A failed drop is only logged and the aborted transaction rolled back, so
     * createTable still runs.
     */
    private void dropTable(WriterFeatureType ft) throws Exception {
        commitTransaction();
        if (backendHelper_.requiresAutoCommitForDDL()) {
            jdbcConnection_.setAutoCommit(true);
        }
        try {
            try (Statement s = jdbcConnection_.createStatement()) {
                s.setQueryTimeout(queryTimeout_);
                s.execute(sqlStatementCreator_.getDropStatement(ft));
            }
        } catch (Exception e) {
            logger_.logMessage(930008, 0, ft.name_, e.getMessage());
            rollbackIfNotAutoCommit();
        } finally {
            if (backendHelper_.requiresAutoCommitForDDL()) {
                jdbcConnection_.setAutoCommit(false);
            }
        }
        if (backendHelper_.requiresCommitAfterDdl()) {
            jdbcConnection_.commit();
        }
    }

    private void writeFeature(WriterFeatureType ft, IFMEFeature feature) throws Exception {
        // Chosen per feature only for types whose operation is MULTIPLE.
        WriterFeatureType.FeatureOperation operation = resolveFeatureOperation(ft, feature);

        FeatureBundler featureBundler = ft.getFeatureBundler_();
        // One bundler per type, created on first use and kept until cleanupConnection drops it;
        // sendAllFeatureTypesAndCommit later calls sendFeatures on it.
        if (featureBundler == null) {
            featureBundler = backendHelper_.createFeatureBundler(ft, sqlStatementCreator_);
            ft.setFeatureBundler_(featureBundler);
        }
        switch (operation) {
            case INSERT:
                featureBundler.insert(feature);
                break;
            case UPDATE:
                featureBundler.update(feature);
                break;
            case DELETE:
                featureBundler.delete(feature);
                break;
            default:
                // Any other operation becomes an exception, which prepareAndWrite logs as a
                // problem feature.
                throw new Exception("JDBC Writer: Feature Operation '%0' not supported".replace("%0", operation.toString()));
        }
    }

    /**
     * Each stashed feature goes through prepareAndWrite again and is disposed afterwards, even
     * when its write fails.
     */
    private void replayFeaturesFromStash() throws Exception {
        for (WriterFeatureType ft : featureTypes_.values()) {
            IFMEFeatureVectorOnDisk fv = ft.getFeatureVector_();
            if (fv != null) {
                int cnt = fv.entries();
                for (int x = 0; x < cnt; x++) {
                    IFMEFeature feature = fv.getAt(x);
                    try {
                        prepareAndWrite(ft, feature);
                    } finally {
                        feature.dispose();
                    }
                }
            }
        }
    }

    private boolean isConnectionAlive() {
        try {
            // Any SQLException while checking counts as a dead connection.
            return jdbcConnection_ != null && !jdbcConnection_.isClosed() && jdbcConnection_.isValid(queryTimeout_);
        } catch (SQLException e) {
            return false;
        }
    }

    private WriterFeatureType.FeatureOperation resolveFeatureOperation(WriterFeatureType ft, IFMEFeature feature) {
        // A fixed operation from the def line is used as is.
        if (ft.featureOperation_ != WriterFeatureType.FeatureOperation.MULTIPLE) {
            return ft.featureOperation_;
        }

        String operation = "";

        // A missing attribute or any error reading it leaves the string empty, which means INSERT.
        try {
            operation = feature.getStringAttribute("fme_db_operation").toUpperCase();
        } catch (Exception ignore) {
            // no-op
        }
        if (operation.length() == 0) {
            return WriterFeatureType.FeatureOperation.INSERT;
        }
        // For example "update" gives UPDATE; an unknown value makes valueOf throw, and
        // prepareAndWrite logs the feature as a problem.
        return WriterFeatureType.FeatureOperation.valueOf(operation.toUpperCase(Locale.ENGLISH));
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
        // Logs the rows covered so far: transaction 2 with interval 1000 and 500 pending rows logs
        // 2500.
        logger_.logMessage(930018, 0, currentTransaction_ * transactionInterval_ + rowsWritten_);

        retryCommand_.run(this::sendAllFeatureTypesAndCommit, this::recoverConnection, this::logRetry, () -> !isConnectionAlive());

        // After a successful commit, PREPARED types become COMMITED so a later cleanup does not
        // reset them. Stashes of types with a bundler are cleared because their rows are now
        // committed.
        for (WriterFeatureType ft : featureTypes_.values()) {
            if (ft.getDestinationState_() == DestinationState.PREPARED) {
                ft.setDestinationState_(DestinationState.COMMITED);
            }

            if (isUsingRetries() && ft.getFeatureBundler_() != null) {
                ft.clearFeatureVector();
            }
        }
    }

    /**
     * All bundlers are flushed before a single commit, so every feature type shares one
     * transaction.
     */
    private void sendAllFeatureTypesAndCommit() throws Exception {
        for (WriterFeatureType ft : featureTypes_.values()) {
            FeatureBundler bundler = ft.getFeatureBundler_();
            if (bundler != null) {
                bundler.sendFeatures();
            }
        }
        jdbcConnection_.commit();
    }

    private boolean isUsingRetries() {
        return retryLimit_ > 0;
    }

    @Override
    public void startTransaction() throws Exception {
        // Auto-commit is off, so a new transaction begins implicitly
        // with the first statement executed.
    }

    /**
     * Rows held by bundlers are discarded and their stashes cleared. The row count resets, while
     * the transaction index stays the same.
     */
    @Override
    public void rollbackTransaction() throws Exception {
        for (WriterFeatureType ft : featureTypes_.values()) {
            FeatureBundler bundler = ft.getFeatureBundler_();
            if (bundler != null) {
                bundler.discardAll();
                if (isUsingRetries()) {
                    ft.clearFeatureVector();
                }
            }
        }
        rowsWritten_ = 0;
        rollbackIfNotAutoCommit();
    }

    /**
     * The schema is read once per type and cached. For backends that need auto-commit while
     * reading it, pending rows are committed first and auto-commit is turned off again after the
     * read.
     */
    private void initializeTableSchema(WriterFeatureType ft) throws Exception {
        if (ft.getTableSchema_() != null) {
            return;
        }

        TableSchema tableSchema;

        if (backendHelper_.requiresAutoCommitOnForSchemaRead()) {
            logger_.logMessage(932969, 0, ft.name_);
            commitTransaction();
            jdbcConnection_.setAutoCommit(true);
            tableSchema = backendHelper_.getTableSchema(ft.name_, queryTimeout_);
            jdbcConnection_.setAutoCommit(false);
        } else {
            tableSchema = backendHelper_.getTableSchema(ft.name_, queryTimeout_);
        }

        ft.setTableSchema_(tableSchema);
    }

    @Override
    public void addMappingFileDefLine(ArrayList<String> dataSet) throws Exception {
        WriterFeatureType ft = buildFeatureTypeFromDefLine(dataSet);
        featureTypes_.put(ft.name_, ft);
    }

    /**
     * Def-line layout: entry 1 is the type name, followed by name/value pairs from entry 2; an
     * unpaired trailing entry is ignored. Known fme_ keys set type settings, jdbc_type is skipped,
     * the helper may claim other keys, and everything left becomes a column.
     */
    WriterFeatureType buildFeatureTypeFromDefLine(ArrayList<String> dataSet) throws Exception {
        WriterFeatureType ft = backendHelper_.createWriterFeatureType();
        ft.name_ = dataSet.get(1);

        for (int x = 2; x + 1 < dataSet.size(); x = x + 2) {
            String parmName = dataSet.get(x);
            String parmValue = dataSet.get(x + 1);
            if (parmName.equals("jdbc_type")) {
                continue;
            }

            if (parmName.equals("fme_table_handling")) {
                ft.setTableHandling_(WriterFeatureType.TableHandlingMode.valueOf(parmValue.toUpperCase(Locale.ENGLISH)));
                continue;
            }

            if (parmName.equals("fme_feature_operation")) {
                ft.featureOperation_ = WriterFeatureType.FeatureOperation.valueOf(parmValue.toUpperCase(Locale.ENGLISH));
                continue;
            }

            if (parmName.equals("fme_selection_method")) {
                ft.selectionMethod_ = WriterFeatureType.SelectionMethod.valueOf(parmValue.toUpperCase(Locale.ENGLISH));
                continue;
            }

            if (parmName.equals("fme_match_columns")) {
                ft.matchColumns_ = parmValue.split(",");
                continue;
            }

            if (parmName.equals("fme_where_builder_clause")) {
                ft.whereBuilderClause_ = parmValue;
                continue;
            }

            if (parmName.equals("fme_update_geometry")) {
                ft.updateSpatialCols_ = parmValue.equals("YES");
                continue;
            }

            // handle database specific parameters near the end
            if (ft.processPossibleParameter(parmName, parmValue)) {
                continue;
            }

            WriterFeatureType.DefLineColumn col = new WriterFeatureType.DefLineColumn();
            ft.getDefLineColumns_().add(col);

            col.setName_(parmName);
            // A column value is split on commas. Three parts, as in "number(10,2),T", give the
            // type "number(10,2)" and an index from T. Two parts ending in ')', as in
            // "number(10,2)", are the type alone. Two other parts, as in "varchar(20),T", give a
            // type and an index. Any other count makes the whole value the type.
            String[] definitionParts = parmValue.split(",");
            String lastToken = definitionParts[definitionParts.length - 1];

            if (definitionParts.length == 3) {
                col.setType_(String.format("%s,%s", definitionParts[0], definitionParts[1]));

                try {
                    col.setIndexType_(backendHelper_.getIndexCreationString(lastToken));
                } catch (Exception e) {
                    // An unknown index token is logged with the column name and fails the def
                    // line.
                    logger_.logMessage(930027, 2, lastToken, col.getName_());
                    throw e;
                }


            } else if (definitionParts.length == 2) {
                if (')' == lastToken.charAt(lastToken.length() - 1)) {
                    col.setType_(parmValue);
                } else {
                    col.setType_(definitionParts[0]);

                    try {
                        col.setIndexType_(backendHelper_.getIndexCreationString(lastToken));
                    } catch (Exception e) {
                        logger_.logMessage(930027, 2, lastToken, col.getName_());
                        throw e;
                    }
                }
            } else {
                col.setType_(parmValue);
            }
        }
        return ft;
    }
}
