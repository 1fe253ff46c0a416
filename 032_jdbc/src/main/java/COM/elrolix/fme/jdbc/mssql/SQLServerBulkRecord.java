/*
 * Adapts a table schema and queued rows to the SQL Server driver's ISQLServerBulkData interface
 * for bulk copy. The constructor copies the column metadata into an array once, and every
 * per-column method takes a 1-based ordinal and reads index column-1. addRowData queues rows first
 * in, first out; each next() dequeues one row into rowToReturn_, which getRowData then returns, so
 * next must come before getRowData. removeAll clears both the queue and the current row.
 */
package COM.elrolix.fme.jdbc.mssql;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.TableSchema;

import com.microsoft.sqlserver.jdbc.ISQLServerBulkData;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

public class SQLServerBulkRecord implements ISQLServerBulkData {
  /**
   * Type codes for which getPrecision and getScale ignore the stored column metadata.
   */
  private static final Set<Integer> DATE_TIME_TYPES = new HashSet();

  private final ColumnMetadata[] columnMetadata_;
  private final Queue<Object[]> rowValues_;
  /**
   * Row most recently taken by next(); it is null before the first call and after the queue runs
   * out.
   */
  private Object[] rowToReturn_ = null;

  static { DATE_TIME_TYPES.add(Integer.valueOf(91));
    DATE_TIME_TYPES.add(Integer.valueOf(92));
    DATE_TIME_TYPES.add(Integer.valueOf(93)); }

  public SQLServerBulkRecord(TableSchema tableSchema)
  {
    Collection colSchemas = tableSchema.getColumns();
    this.columnMetadata_ = new ColumnMetadata[colSchemas.size()];
    // toArray fills the presized array in the collection's iteration order, and that order fixes
    // each column's ordinal.
    colSchemas.toArray(this.columnMetadata_);
    this.rowValues_ = new LinkedList();
  }

  public void addRowData(Object[] values) {
    this.rowValues_.offer(values);
  }

  public Set<Integer> getColumnOrdinals() {
    // LinkedHashSet keeps the ordinals in ascending order 1..n; an empty schema yields an empty
    // set.
    Set columnOrdinals = new LinkedHashSet();
    for (int i = 1; i <= this.columnMetadata_.length; i++) {
      columnOrdinals.add(Integer.valueOf(i));
    }
    return columnOrdinals;
  }

  public String getColumnName(int column) {
    // Ordinal 1 maps to index 0, so 0 or any value above getColumnCount throws
    // ArrayIndexOutOfBoundsException.
    return this.columnMetadata_[(column - 1)].getName_();
  }

  public int getColumnType(int column) {
    return this.columnMetadata_[(column - 1)].getType_();
  }

  public int getPrecision(int column) {
    // Date/time columns report a fixed precision of 29 and uniqueidentifier columns 50, whatever
    // precision is stored.
    if (DATE_TIME_TYPES.contains(Integer.valueOf(getColumnType(column)))) {
      return 29;
    }
    if ("uniqueidentifier".equalsIgnoreCase(getTypeName(column))) {
      return 50;
    }
    return this.columnMetadata_[(column - 1)].getPrecision_();
  }

  public int getScale(int column) {
    if (DATE_TIME_TYPES.contains(Integer.valueOf(getColumnType(column)))) {
      // datetime and smalldatetime get scale 0, and any other date/time type name gets 9.
      if (("datetime".equalsIgnoreCase(getTypeName(column))) || 
        ("smalldatetime".equalsIgnoreCase(getTypeName(column)))) {
        return 0;
      }
      return 9;
    }

    return this.columnMetadata_[(column - 1)].getScale_();
  }

  public boolean isAutoIncrement(int column) {
    return this.columnMetadata_[(column - 1)].isAutoIncrement_();
  }

  public boolean isSigned(int column) {
    return this.columnMetadata_[(column - 1)].isSigned_();
  }

  public Object[] getRowData() throws SQLServerException {
    return this.rowToReturn_;
  }

  public String getTypeName(int column) {
    return this.columnMetadata_[(column - 1)].getTypeName_();
  }

  public boolean next() throws SQLServerException {
    try {
      // remove throws on an empty queue; the catch ends iteration by returning false with a null
      // current row.
      this.rowToReturn_ = this.rowValues_.remove();
      return true;
    } catch (NoSuchElementException nse) {
      this.rowToReturn_ = null;
    }
    return false;
  }

  public void removeAll()
  {
    this.rowValues_.clear();
    this.rowToReturn_ = null;
  }

  public int getColumnCount() {
    return this.columnMetadata_.length;
  }
}
