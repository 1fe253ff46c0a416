/*
 * Turns each insert, update or delete feature into SQL text plus an ordered list of bind values
 * through SQLStatementCreator, then queues it in a BatchedStatements that has slots for all three
 * operations. batchStatementAndExecute decides when pending work runs: when the statement text for
 * the operation changes, when the operation differs from the last one queued, or when the total
 * queued rows reach the maximum batch size. sendFeatures flushes whatever is left, and discardAll
 * drops it. A failed flush logs the statement and every chained SQLException message, then
 * rethrows as TranslationFailureException.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import com.google.common.collect.ImmutableList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BatchedStatementsFeatureBundler implements FeatureBundler {

    private final SQLStatementCreator sqlStatementCreator_;
    private final JdbcBackendHelper backendHelper_;
    private final JdbcLogger logger_;

    private final WriterFeatureType fType_;
    private final BatchedStatements batchedStatements_;
    /**
     * The limit applies to the total queued across all three operations, not to each operation
     * separately.
     */
    private final int maxBatchSize_;

    /**
     * explicitColumnsToWrite_ is used for updates unless the feature type asks for spatial columns
     * to be updated. allColumnsToWrite_ is always used for inserts.
     */
    private final List< ColumnMetadata > explicitColumnsToWrite_;
    private final List< ColumnMetadata > allColumnsToWrite_;

    public BatchedStatementsFeatureBundler( final JdbcBackendHelper backendHelper_,
                                            final JdbcLogger logger_,
                                            final IFMESession session,
                                            final WriterFeatureType fType_,
                                            final int maxBatchSize_,
                                            final List< ColumnMetadata > explicitColumnsToWrite_,
                                            final List< ColumnMetadata > allColumnsToWrite_,
                                            final SQLStatementCreator sqlStatementCreator ) {
        this.logger_ = logger_;
        this.backendHelper_ = backendHelper_;
        this.sqlStatementCreator_ = sqlStatementCreator;
        this.fType_ = fType_;
        this.batchedStatements_ = new BatchedStatements(
                WriterFeatureType.FeatureOperation.INSERT,
                WriterFeatureType.FeatureOperation.UPDATE,
                WriterFeatureType.FeatureOperation.DELETE
        );
        this.maxBatchSize_ = maxBatchSize_;
        // Guava copies the lists, so later changes to the caller's lists do not affect this
        // bundler.
        this.explicitColumnsToWrite_ = ImmutableList.copyOf( explicitColumnsToWrite_ );
        this.allColumnsToWrite_ = ImmutableList.copyOf( allColumnsToWrite_ );
    }

    @Override
    public void insert( final IFMEFeature fmeFeature ) throws Exception {
        final List< String > bindValues = new ArrayList<>();
        final String insertStmt;
        // Here a NoUpdateColumnsFoundException ends the translation after logging. In update the
        // same exception just skips the feature.
        try {
            insertStmt = sqlStatementCreator_.getInsertStatement( fType_, allColumnsToWrite_, bindValues );
        }
        catch( final SQLStatementCreator.NoUpdateColumnsFoundException e ) {
            logger_.logMessage( 932972, 2 );
            throw new TranslationFailureException( e );
        }
        batchStatementAndExecute( fType_, insertStmt, fmeFeature, bindValues, 930013, WriterFeatureType.FeatureOperation.INSERT );
    }

    @Override
    public void update( final IFMEFeature fmeFeature ) throws Exception {
        // Construct the update statement first.  Using the updateSpatialCols_ member to decide whether
        // we need to worry about geometry columns or not (special case).
        final ArrayList< String > bindValues = new ArrayList<>();
        // updateSpatialCols_ selects the full column list, geometry columns included, over the
        // explicit list.
        final List< ColumnMetadata > columnsToWrite = fType_.updateSpatialCols_ ? allColumnsToWrite_ : explicitColumnsToWrite_;
        final String updateStmt;
        try {
            updateStmt = sqlStatementCreator_.getUpdateStatement( fType_, fmeFeature, columnsToWrite, bindValues );
        }
        catch( final SQLStatementCreator.NoUpdateColumnsFoundException e ) {
            // A feature with nothing to set is skipped silently, so no row is queued and no flush
            // happens.
            return;
        }
        // The WHERE values are appended after the SET values in the same list, matching the
        // placeholder order of the joined text.
        final String whereClause = sqlStatementCreator_.getWhereClause( fType_, fmeFeature, bindValues );
        final String stmt = updateStmt + whereClause;
        batchStatementAndExecute( fType_, stmt, fmeFeature, bindValues, 930042, WriterFeatureType.FeatureOperation.UPDATE );
    }

    /**
     * The statement text is compared against the one currently prepared for the same operation, so
     * alternating operations keep their own prepared statements. For example, with the sequence
     * insert X, insert X, update Y, the update's text differs from the empty UPDATE slot, so the
     * two inserts run before Y is prepared.
     */
    private void batchStatementAndExecute( final WriterFeatureType fType,
                                           final String statement,
                                           final IFMEFeature fmeFeature,
                                           final List< String > bindValues,
                                           final int messageIndex,
                                           final WriterFeatureType.FeatureOperation forOperation ) throws Exception {
        final String currentStatement = batchedStatements_.getCurrentStatement( forOperation );
        if( !statement.equals( currentStatement ) ) {
            /* The statement text has changed (e.g. different columns or where clause), so the
             * current batch must be flushed before the new statement is prepared.
             */
            {
                // The flush has to come before setStatement, because setStatement closes the old
                // prepared statement and would drop its queued rows. Every operation is flushed,
                // not only this one.
                executeBatchStatements();
            }
            logger_.logLimitedMessage( messageIndex, 0, 10, statement );
            batchedStatements_.setStatement( backendHelper_.jdbcConnection_, backendHelper_.queryTimeout_, statement, forOperation );
        }
        else if( forOperation != batchedStatements_.getLastBatchedOperation() ) {
            // Flush pending batches when the operation changes so that operations run in order
            // (e.g. a batched DELETE before a following INSERT).
            executeBatchStatements();
        }

        final TableSchema tableSchema_ = fType.getTableSchema_();
        batchedStatements_.addToBatch( fmeFeature, bindValues, backendHelper_, tableSchema_, forOperation );

        // With a maximum of 100, the 100th queued row across all operations triggers execution.
        // With a maximum of 1 or less, every feature is executed immediately.
        if( batchedStatements_.getNumBatchedStatement() >= maxBatchSize_ ) {
            executeBatchStatements();
        }
    }

    @Override
    public void delete( final IFMEFeature fmeFeature ) throws Exception {
        // The DELETE text depends only on the feature type. Only the WHERE clause and its bind
        // values vary per feature.
        final String deleteStmt = sqlStatementCreator_.getDeleteStatement( fType_ );
        final ArrayList< String > bindValues = new ArrayList<>();
        final String whereClause = sqlStatementCreator_.getWhereClause( fType_, fmeFeature, bindValues );

        final String stmt = deleteStmt + whereClause;
        batchStatementAndExecute( fType_, stmt, fmeFeature, bindValues, 932970, WriterFeatureType.FeatureOperation.DELETE );
    }

    private void executeBatchStatements() throws TranslationFailureException {
        try {
            batchedStatements_.executeAll();
        }
        catch( final BatchedStatements.BatchExecutionException e ) {
            logger_.logMessage( 932967, 2, e.getStatement() );
            // Follows the getNextException chain so that every SQLException linked to the failure
            // is logged, not just the first.
            for( SQLException sqlException = e.getCause(); sqlException != null; sqlException = sqlException.getNextException() ) {
                logger_.logMessageString( sqlException.getMessage(), 2 );
            }
            throw new TranslationFailureException( e );
        }
    }

    @Override
    public void sendFeatures() throws TranslationFailureException {
        // Runs whatever is still queued. Call it before the end of a transaction, or trailing
        // features are never written.
        executeBatchStatements();
    }

    @Override
    public void discardAll() throws Exception {
        // Drops queued rows without executing them and closes the prepared statements, so the next
        // feature prepares a fresh statement.
        batchedStatements_.discardAll();
    }
}
