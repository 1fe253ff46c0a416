/*
 * Keeps one JDBC prepared statement per enabled feature operation, and each one collects batch
 * rows until it is executed or discarded. A caller first gives an operation its SQL text with
 * setStatement, then calls addToBatch once per feature, and later calls executeAll to run every
 * pending batch or discardAll to close everything. Each slot works out its parameter metadata on
 * its first row and reuses it for later rows. An operation that was not enabled at construction
 * fails with TranslationFailureException.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.IFMEFeature;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang.Validate;

public class BatchedStatements {

    /**
     * Per-operation slot. compiled stays null until setStatement is called, raw holds the matching
     * SQL text ("" when there is none), and batchCount counts rows added since the last prepare or
     * execute.
     */
    private static class BatchedStatement {
        private PreparedStatement   compiled   = null;
        private String              raw        = "";
        private int                 batchCount = 0;
        private List<CachedParameterMetadata> parameterMetadata = null;
    }

    /**
     * Set on every addToBatch and not cleared by executeAll or discardAll, so it stays null only
     * until the first row is added.
     */
    @Getter
    private WriterFeatureType.FeatureOperation lastBatchedOperation;

    /**
     * Pairs the failing SQL text with its SQLException so the caller can report which statement
     * failed.
     */
    static class BatchExecutionException extends Exception {

        private static final long serialVersionUID = 2017120700L;

        /**
         * The narrowing cast holds because the only constructor accepts an SQLException as the
         * cause.
         */
        @Override
        public synchronized SQLException getCause() {
            return (SQLException) super.getCause();
        }

        public String getStatement() {
            return statement;
        }

        BatchExecutionException( final String statement, final SQLException cause ) {
            super( cause );
            this.statement = statement;
        }

        private final String statement;
    }

    /**
     * An empty argument list makes Validate throw IllegalArgumentException, and duplicate
     * operations collapse into one slot. Because the map is an EnumMap, executeAll and discardAll
     * visit slots in the enum's declaration order, not in argument order.
     */
    public BatchedStatements( final WriterFeatureType.FeatureOperation... enabledBatches ) {
        Validate.isTrue( enabledBatches.length > 0, "need at least one batched operation to use this class" );
        final Map<WriterFeatureType.FeatureOperation, BatchedStatement> tmp = new EnumMap<>( WriterFeatureType.FeatureOperation.class );
        for( final WriterFeatureType.FeatureOperation op : enabledBatches ) {
            tmp.put( op, new BatchedStatement() );
        }
        // The set of operations is fixed for the object's lifetime, so only the contents of the
        // slots change.
        statementMap = Collections.unmodifiableMap( tmp );
    }

    /**
     * Sums pending rows across all operations. For example, 3 queued inserts and 2 queued updates
     * give 5.
     */
    public int getNumBatchedStatement() {
        int totalCount = 0;
        for( final BatchedStatement stmt : statementMap.values() ) {
            totalCount += stmt.batchCount;
        }
        return totalCount;
    }

    /**
     * Closing the old statement drops any rows still queued on it, so callers flush before
     * switching text. The count and metadata are reset because the new statement can have
     * different parameters.
     */
    public void setStatement( final Connection conn, final int queryTimeout, final String stmtStr, final WriterFeatureType.FeatureOperation forOperation ) throws SQLException, TranslationFailureException {
        final BatchedStatement stmt = getBatchedStatement( forOperation );
        if( stmt.compiled != null ) {
            stmt.compiled.close();
            stmt.compiled = null;
        }
        stmt.raw = stmtStr;
        stmt.compiled = conn.prepareStatement( stmtStr );
        stmt.compiled.setQueryTimeout( queryTimeout );
        stmt.batchCount = 0;
        stmt.parameterMetadata = null;
    }

    /**
     * setStatement must already have been called for this operation. Metadata is derived from the
     * first row's bind values and then reused for every later row on the same prepared statement.
     */
    public void addToBatch( final IFMEFeature feature,
                            final List< String > bindValues,
                            final JdbcBackendHelper backendHelper,
                            final TableSchema tableSchema,
                            final WriterFeatureType.FeatureOperation forOperation ) throws Exception {
        final BatchedStatement stmt = getBatchedStatement( forOperation );
        final PreparedStatement pstmt = stmt.compiled;
        if( stmt.parameterMetadata == null ) {
            stmt.parameterMetadata = backendHelper.getParameterMetadataList( pstmt, tableSchema, bindValues );
        }
        backendHelper.bindValues( bindValues, feature, pstmt, tableSchema, stmt.parameterMetadata );
        pstmt.addBatch();
        lastBatchedOperation = forOperation;
        stmt.batchCount++;
    }

    /**
     * On the first SQLException this wraps the slot's SQL text and stops, so slots later in enum
     * order keep their pending counts.
     */
    public void executeAll() throws BatchExecutionException {
        for( final BatchedStatement stmt : statementMap.values() ) {
            if( stmt.compiled != null && stmt.batchCount > 0 ) {
                try {
                    stmt.compiled.executeBatch();
                }
                catch( final SQLException e ) {
                    throw new BatchExecutionException( stmt.raw, e );
                }
            }
            // The prepared statement stays open, so later rows with the same text reuse it without
            // preparing it again.
            stmt.batchCount = 0;
        }
    }

    /**
     * Pending rows are cleared without being executed. raw is reset so the next non-empty
     * statement text compares unequal and gets prepared again.
     */
    public void discardAll() throws SQLException {
        for( final BatchedStatement stmt : statementMap.values() ) {
            if( stmt.compiled != null ) {
                stmt.compiled.clearBatch();
                stmt.compiled.close();
                stmt.compiled = null;
            }
            stmt.raw = "";
            stmt.batchCount = 0;
        }
    }

    /**
     * Returns "" before the first setStatement and after discardAll.
     */
    public String getCurrentStatement( final WriterFeatureType.FeatureOperation forOperation ) throws TranslationFailureException {
        return getBatchedStatement( forOperation ).raw;
    }

    private BatchedStatement getBatchedStatement( final WriterFeatureType.FeatureOperation forOperation ) throws TranslationFailureException {
        final BatchedStatement stmt = statementMap.get( forOperation );
        if( stmt == null ) {
            throw new TranslationFailureException( new IllegalArgumentException( forOperation + " was not set as a batched operation" ) );
        }
        return stmt;
    }

    private final Map< WriterFeatureType.FeatureOperation, BatchedStatement > statementMap;
}
