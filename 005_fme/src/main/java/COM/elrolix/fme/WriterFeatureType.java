package COM.elrolix.fme;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/*
 * Per-feature-type writer settings, parsed from the mapping file.
 * Not all types of writers will use all fields of this class
 */
class WriterFeatureType {
    public String name_;

    /*
     * A column as defined on the def line.
     */
    static class DefLineColumn {
        /*
         * The name of the column.
         */
        String name_;
        String type_, indexType_;
    };

    public static enum TableHandlingMode {
        USE_EXISTING,
        CREATE_IF_MISSING,
        DROP_CREATE,
        TRUNCATE_EXISTING;
    };

    public static enum SelectionMethod {
        MATCH_COLUMNS,
        BUILDER,
    };

    public static enum FeatureOperation {
        INSERT,
        UPDATE,
        DELETE,
        MULTIPLE;
    };

    public TableHandlingMode tableHandling_ = TableHandlingMode.CREATE_IF_MISSING;
    public FeatureOperation featureOperation_ = FeatureOperation.INSERT;
    public SelectionMethod selectionMethod_ = SelectionMethod.MATCH_COLUMNS;
    public String[] matchColumns_;
    public String whereBuilderClause_;

    public boolean updateSpatialCols_ = false;
    public ArrayList<DefLineColumn> columns_ = new ArrayList<DefLineColumn>(); // columns from the def line

    /**
     * Copies the def-line settings into d, leaving d's name and its per-feature write state
     * untouched. The match columns and the column list are shared by reference, so changing one
     * type's list changes the other's.
     */
    void copyDefLineParmsInto(WriterFeatureType d) {
        d.tableHandling_ = tableHandling_;
        d.featureOperation_ = featureOperation_;
        d.selectionMethod_ = selectionMethod_;
        d.matchColumns_ = matchColumns_;
        d.whereBuilderClause_ = whereBuilderClause_;
        d.updateSpatialCols_ = updateSpatialCols_;
        d.columns_ = columns_;
        // Runs last, so a derived override sees the base fields already copied into d.
        copyDerivedParmsInto(d);
    }

    // derived classes use this hook to add more parameter-copying to the dest
    // object.
    void copyDerivedParmsInto(WriterFeatureType writerFeatureType) {}

    // derived classes use this hook to parse their keys from the def line;
    // returns true if the key was handled
    boolean processPossibleParameter(String key, String value) throws Exception {
        return false;
    }

    /**
     * Per-type write state that copyDefLineParmsInto never copies, so each type starts its own
     * batch at the first feature.
     */
    boolean firstFeature_ = true;
    int numBatchedInserts_ = 0;
    PreparedStatement insertStatement_;
    JdbcCommon.TableSchema tableSchema_ = null;
};
