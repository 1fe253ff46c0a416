/*
 * Keeps column metadata for one table keyed by column name, iterating in the order columns were
 * added; callers add columns, then look up types or metadata, pick out spatial columns, or remove
 * entries.
 */
package COM.elrolix.fme.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableSchema {
  private Map<String, ColumnMetadata> columnNameToMetadataMap_ = new LinkedHashMap<>();

  public String getTypeName(String columnName) {
    // An unknown column makes get return null, and the resulting NullPointerException becomes a
    // null result.
    try {
      return columnNameToMetadataMap_.get(columnName).getTypeName_();
    } catch (NullPointerException ex) {
      return null;
    }
  }

  public ColumnMetadata getMetadata(String columnName) {
    return columnNameToMetadataMap_.get(columnName);
  }

  public List<ColumnMetadata> getAllSpatialColumns () {
    List<ColumnMetadata> list = new ArrayList<>();

    for (ColumnMetadata columnMetadata : columnNameToMetadataMap_.values()) {
      if (columnMetadata.isSpatial_()) {
        list.add(columnMetadata);
      }
    }

    return list;
  }

  public Collection<ColumnMetadata> getColumns() {
    return columnNameToMetadataMap_.values();
  }

  public void add(ColumnMetadata metadata) {
    // Adding a column whose name already exists replaces the old entry but keeps its original
    // position.
    columnNameToMetadataMap_.put(metadata.getName_(), metadata);
  }

  public boolean contains(String columnName) {
    return columnNameToMetadataMap_.containsKey(columnName);
  }

  public void remove(String columnName) {
    columnNameToMetadataMap_.remove(columnName);
  }
}
