package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.FeatureBundler;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fmeobjects.IFMEFeature;

import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * BulkCopierFeatureBundler is an interface into the bulk copy api of the jdbc driver.
 * It will map columns extracting data from the feature based upon the column name and
 * not index.
 */

public class BulkCopierFeatureBundler implements FeatureBundler
{
    private final SQLServerBulkRecord bulkRecord_;
    private final SQLServerBulkCopy bulkCopier_;
    private final FeatureBinder featureBinder_;
    private final JdbcBackendHelper backendHelper_;
    /**
     * The array is indexed by the bulk record column ordinal minus one.
     */
    private final boolean columnsToWriteMap_[];

    public BulkCopierFeatureBundler(SQLServerBulkCopy bulkCopier, FeatureBinder featureBinder, SQLServerBulkRecord bulkRecord,
                                    JdbcBackendHelper backendHelper, List<ColumnMetadata> columnMetadataList) {
        featureBinder_ = featureBinder;
        bulkCopier_ = bulkCopier;
        bulkRecord_ = bulkRecord;
        backendHelper_ = backendHelper;
        // The map and the column mappings are built from the same metadata list, so every mapped
        // column is also marked for writing.
        columnsToWriteMap_ = createColumnsToWriteMap(columnMetadataList, bulkRecord);
        addColumnMappings(columnMetadataList);
    }

    /**
     * addColumnMappings adds a write mapping on the JDBC write side.  This is mostly useful when using bulk copy
     * as you need to create columns mapping based on the columns names instead of index
     * params: columnMetadataList : a list of columns to add a mapping to
     */
    private void addColumnMappings(final List<ColumnMetadata> columnMetadataList) {
        for(ColumnMetadata cmd : columnMetadataList) {
            String columnName = cmd.getName_();
            try {
                // Mapping by name means the record's column order need not match the table's. Any
                // failure aborts construction.
                bulkCopier_.addColumnMapping(columnName, columnName);
            } catch (SQLServerException e) {
                throw new IllegalStateException("failed to add column mapping for: " + columnName);
            }
        }
    }

    /**
     * Determines which columns the bulk copier will write.  This is not the optimal algorithm, but the check is
     * most likely doing it on an extremely low count.  So not too concerned about performance
     */
    private boolean[] createColumnsToWriteMap(final List<ColumnMetadata> columnMetadataList,
                                              final SQLServerBulkRecord bulkRecord) {
        // Ordinals are 1-based, so ordinal 1 lands at index 0. Ordinals outside
        // 1..getColumnCount() would fall outside the array.
        final boolean boolList[] = new boolean[bulkRecord.getColumnCount()];
        for (Integer colId : bulkRecord.getColumnOrdinals()) {
            String colName = bulkRecord.getColumnName(colId);

            for (ColumnMetadata cmd : columnMetadataList) {
                // The name match is exact and case-sensitive.
                if (cmd.getName_().equals(colName)) {
                    boolList[colId - 1] = true;
                    break;
                }
            }
        }

        return boolList;
    }


    @Override
    public void insert(final IFMEFeature feature) throws Exception {

        List<Object> rowContent = new ArrayList<>();

        for(Integer columnId : bulkRecord_.getColumnOrdinals()) {

            // Columns without metadata still get a null, so each row keeps one value per ordinal.
            if(isColumnToWrite(columnId) == false) {
                rowContent.add(null);
                continue;
            }
            String columnName = bulkRecord_.getColumnName(columnId);
            String columnTypeName = bulkRecord_.getTypeName(columnId);
            // Spatial columns are serialized by the backend helper. All other columns go through
            // the feature binder with the remapped type.
            if (backendHelper_.columnIsSpatial(columnTypeName)) {

                JdbcCommon.GeomAndCoordSys tuple = JdbcCommon.getGeometryAndCoordSys(feature, columnName);
                rowContent.add(backendHelper_.serializeGeometry(
                        tuple.getGeom_(),
                        tuple.getCoordSys_(),
                        columnTypeName));
            } else {
                int columnType = backendHelper_.remapCustomColumnType(bulkRecord_.getColumnType(columnId), columnTypeName);
                rowContent.add(featureBinder_.fetchAttribute(columnName,
                        feature,
                        columnType,
                        bulkRecord_.getPrecision(columnId),
                        bulkRecord_.getScale(columnId),
                        bulkRecord_.isSigned(columnId),
                        columnTypeName)
                );
            }
        }

        // The row is only buffered here. Nothing reaches the server until sendFeatures.
        bulkRecord_.addRowData(rowContent.toArray());

    }

    /**
     * Check if a given column needs to be written
     * @param columnId the column id that will need to be written
     * @return true if we write the column, otherwise false
     */
    private boolean isColumnToWrite(final Integer columnId) {
        return columnsToWriteMap_[columnId - 1];
    }

    @Override
    public void update(final IFMEFeature feature) throws Exception {
        // This bundler is insert-only.
        throw new IllegalStateException("update operations are not supported");
    }

    @Override
    public void delete(final IFMEFeature feature) throws Exception {
        throw new IllegalStateException("delete operations are not supported");
    }

    @Override
    public void sendFeatures() throws Exception {
        // All rows buffered since the last send or discard are written in one bulk copy.
        bulkCopier_.writeToServer(bulkRecord_);
    }

    @Override
    public void discardAll() throws Exception {
        // Buffered rows are dropped without being sent.
        bulkRecord_.removeAll();
    }
}
