/*
 * Models one table being written: its unescaped name, dataset, an ordered column list, writer
 * mode, create/drop/truncate flags and a running count of batched inserts. The column list drives
 * SQL text generation: buildCreateSQL emits CREATE TABLE with a unique primary index, and
 * getUpdateSQL emits an UPDATE SET list. prepareTable then binds feature values to the '?'
 * placeholders in that same column order. addGeometryColumn replaces any geometry column with one
 * whose SRID is looked up in, or inserted into, SYSSPATIAL.spatial_ref_sys. Columns must be
 * configured (types, key flags, geometry) before any SQL is built, because both generators and the
 * binder walk columns_ in index order.
 */
package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMELogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A class describing a Teradata table.
 */
public final class TeradataTableDefinition {

  /**
   * Stored raw. Escaping and quoting happen only when SQL is built, through escapeTableName.
   */
  private String tableName_ = null;
  private ArrayList<TeradataColumnDefinition> columns_ = new ArrayList<TeradataColumnDefinition>();
  /**
   * When true, buildCreateSQL returns null instead of CREATE text.
   */
  private boolean persisted_ = false;
  /**
   * The truncate and drop flags are only stored here; nothing in this class acts on them.
   */
  private boolean truncate_ = false;
  private boolean drop_ = false;
  // The name of the geometry column of this feature type
  private String geometryColumnName_ = "geom";
  // The current writer mode
  private String writerMode_ = "INSERT";
  //num features in the batch so far
  private int numBatchedInserts_ = 0;
  /**
   * Qualifies the table name in every generated statement, so it must be set before any SQL is
   * built.
   */
  private String datasetName_ = null;

  /**
   * Deep copy: each column is cloned, so changing a column on the copy leaves this definition's
   * columns untouched. The batch counter is copied as well, so the copy continues the same count
   * rather than starting at zero.
   */
  @Override
  public TeradataTableDefinition clone() {

    TeradataTableDefinition result = new TeradataTableDefinition(tableName_);
    result.datasetName_ = datasetName_;
    result.drop_ = drop_;
    result.geometryColumnName_ = geometryColumnName_;
    result.persisted_ = persisted_;
    result.truncate_ = truncate_;
    result.writerMode_ = writerMode_;
    result.numBatchedInserts_ = numBatchedInserts_;

    for (int i = 0; i < columns_.size(); i++) {
      result.columns_.add(columns_.get(i).clone());
    }

    return result;

  }

  public String escapeDatasetName() {
    return TeradataCommon.escapeAndQuoteIdentifier(datasetName_);
  }

  public String getDatasetName() {
    return datasetName_;
  }

  public void setDatasetName(String datasetName) {
    datasetName_ = datasetName;
  }

  public String getWriterMode() {
    return writerMode_;
  }

  public void setWriterMode(String writerMode) {
    writerMode_ = writerMode;
  }

  public String getGeometryColumnName() {
    return geometryColumnName_;
  }

  public void setGeometryColumnName(String geometryColumnName) {
    this.geometryColumnName_ = geometryColumnName;
  }

  public boolean isTruncate() {
    return truncate_;
  }

  public void setTruncate(boolean truncate) {
    truncate_ = truncate;
  }

  public boolean isDrop() {
    return drop_;
  }

  public void setDrop(boolean drop) {
    this.drop_ = drop;
  }

  public boolean isPersisted() {
    return persisted_;
  }

  public void setPersisted(boolean persisted) {
    this.persisted_ = persisted;
  }

  public TeradataTableDefinition(String tableName) {
    tableName_ = tableName;
  }

  public void addColumn(TeradataColumnDefinition col) {
    columns_.add(col);
  }

  /**
   * Returns the live list, not a copy. Additions or removals by the caller change this table and
   * shift the parameter indexes used by prepareTable.
   */
  public ArrayList<TeradataColumnDefinition> getColumns() {
    return columns_;
  }

  /**
   * Adopts the caller's list object itself; later changes through either reference affect both.
   */
  public void overrideColumns(ArrayList<TeradataColumnDefinition> newColumns) {
    columns_ = newColumns;
  }

  /**
   * Return the table name. 
   */
  public String getTableName() {
    return tableName_;
  }

  /**
   * Escaped version of the tablename. 
   */
  public String escapeTableName() {
    return TeradataCommon.escapeAndQuoteIdentifier(tableName_);
  }

  /**
   * Joins the separately escaped dataset and table names with a dot, giving the qualified name
   * used by both CREATE and UPDATE.
   */
  public String escapedQuotedQualifiedTablename() {
    return escapeDatasetName() + "." + escapeTableName();
  }

  public void setTableName(String tableName) {
    tableName_ = tableName;
  }

  public int getNumBatchedInserts() {
    return numBatchedInserts_;
  }

  public void resetNumBatchedInserts() {
    numBatchedInserts_ = 0;
  }

  public void incrementNumBatchedInserts() {
    numBatchedInserts_++;
  }

  /**
   * Resolves an SRID in up to three steps, stopping at the first match. An empty srs gives 0. An
   * EPSG code is matched on auth_srid with auth_name 'EPSG'. Otherwise the OGC WKT text is
   * searched for in srtext, and if that also fails a new row is inserted. Each statement gets the
   * same query timeout and is closed before the next step starts. The new geometry column is
   * appended last.
   */
  public void addGeometryColumn(String srs, IFMECoordSysManager csManager, Connection conn, int timeout) throws Exception {
    // Walks backwards so that removing index i does not shift the entries still to be visited.
    for (int i = columns_.size() - 1; i >= 0; i--) {

      if (columns_.get(i).isGeometry()) {
        columns_.remove(i);
      }
    }
    TeradataColumnDefinition col = new TeradataColumnDefinition();
    col.setName(geometryColumnName_);
    col.setGeometry(true);
    Statement stmt = null;
    ResultSet rs = null;
    String wktsrs = csManager.getCoordSysAsOGCDef(srs);
    // quotes doubled for use inside SQL string literals
    String escapedWktsrs = (wktsrs == null) ? null : wktsrs.replace("'", "''");
    boolean found = false;

    if (srs.equals("")) {
      col.setSrid(0);
      found = true;
    }
    else if (srs.startsWith("EPSG")) {

      // For example, "EPSG:4326" becomes 4326. If what remains after removing "EPSG:" is not an
      // integer, NumberFormatException is thrown before any query runs.
      int ind = Integer.parseInt(srs.replaceAll("EPSG:", ""));

      try {
        stmt = conn.createStatement();
        stmt.setQueryTimeout(timeout);
        rs = stmt.executeQuery("SELECT srid FROM SYSSPATIAL.spatial_ref_sys WHERE auth_srid = " + ind + " AND auth_name = 'EPSG'");
        if (rs.next()) {
          col.setSrid(rs.getInt(1));
          found = true;
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
    }
    // Also reached when an EPSG code has no row in the table, so the WKT text search is the
    // fallback for both EPSG and non-EPSG input.
    if (!found) {

      try {
        stmt = conn.createStatement();
        stmt.setQueryTimeout(timeout);
        // A LIKE match on a substring of srtext. If several rows contain the WKT, only the first
        // row returned is used.
        rs = stmt.executeQuery("SELECT srid, auth_srid, auth_name FROM SYSSPATIAL.spatial_ref_sys WHERE srtext LIKE '%" + escapedWktsrs + "%'");
        if (rs.next()) {
          col.setSrid(rs.getInt(1));
          found = true;
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
    }

    // need to insert
    if (!found) {
      // Set to MAX(srid) + 1; for example, a highest existing srid of 1005 gives 1006. MAX over an
      // empty table returns a single NULL row, which getInt reads as 0, so the first inserted srid
      // would be 1.
      int nextNew = 0;
      try {
        stmt = conn.createStatement();
        stmt.setQueryTimeout(timeout);
        rs = stmt.executeQuery("SELECT MAX(srid) from SYSSPATIAL.spatial_ref_sys");
        if (rs.next()) {
          nextNew = rs.getInt(1) + 1;
        }
        else {
          throw new Exception("Failed to find a new SRID");
        }

        // Inserts only srid and srtext; the auth columns used by the EPSG lookup are left unset on
        // the new row.
        stmt.execute("INSERT INTO SYSSPATIAL.spatial_ref_sys (srid, srtext) VALUES (" + nextNew + ", '" + escapedWktsrs + "')");
      }
      finally {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
      // Runs only if the query and insert completed; otherwise their exception propagates after
      // the finally block closes the resources.
      col.setSrid(nextNew);
    }
    // Always appended to the end of the list, so the geometry binds to the last parameter in
    // prepareTable's numbering.
    addColumn(col);
  }

  /**
   * Returns the first geometry column in list order, or null if there is none.
   */
  public TeradataColumnDefinition getGeometryColumn() {
    TeradataColumnDefinition geomCol = null;

    for (int i = 0; i < columns_.size(); i++) {

      if (columns_.get(i).isGeometry()) {
        geomCol = columns_.get(i);
        break;
      }
    }
    return geomCol;
  }

  /**
   * Returns null when the table is already persisted. Columns with no create type are left out,
   * and so are geometry columns unless includeGeometry is true.
   */
  public String buildCreateSQL(boolean includeGeometry) throws Exception {

    if (isPersisted())
      return null;

    // CREATE TABLE dataset.tablename ( columns )
    String sql = "CREATE TABLE " + escapedQuotedQualifiedTablename() + " ( ";
    TeradataColumnDefinition col;
    // Despite its name, this flag becomes true once a column has been written, so a comma is
    // emitted only before the second and later columns.
    boolean first = false;
    ArrayList<String> sqlKeyColNames = new ArrayList<String>();

    for (int i = 0; i < columns_.size(); i++) {

      col = columns_.get(i);
      String createType = col.getColumnCreateType();

      // Columns with no create type are left out entirely, and geometry columns are left out when
      // includeGeometry is false.
      if ((createType == null) || (!includeGeometry && col.isGeometry())) {
        continue;
      }
      if (first) {
        sql += ", ";
      }
      first = true;
      sql += col.escapeName() + " " + createType;
      // Only columns that appear in the column list and have a key type set become primary index
      // members. For example, columns a (key type set) and b produce CREATE TABLE <qualified> (
      // <a> <typeA>, <b> <typeB>) UNIQUE PRIMARY INDEX(<a>).
      if (col.getKeyType() != null)
        sqlKeyColNames.add(col.escapeName());
    }

    sql += ")";

    if (sqlKeyColNames.size() > 0) {

      sql += " UNIQUE PRIMARY INDEX(";
      first = false;

      for (int i = 0; i < sqlKeyColNames.size(); i++) {

        if (first) {
          sql += ", ";
        }
        first = true;
        sql += sqlKeyColNames.get(i);

      }
      sql += ")";
    }

    return sql;

  }

  /**
   * An unknown column name is silently ignored, unlike setSqlKeyColumns, which throws.
   */
  public void setKeyType(String columnName, String keyType) throws Exception {

    TeradataColumnDefinition col = getColumn(columnName);
    if (col != null) {
      col.setKeyType(keyType);
    }

  }

  /**
   * For an existing column, only the column type is replaced and its Teradata type is kept. A new
   * column gets both, with the Teradata type derived from attrType by columnToTeradataType, and is
   * appended at the end.
   */
  public void setColumnType(String columnName, String attrType) throws Exception {

    TeradataColumnDefinition col = getColumn(columnName);

    if (col != null) {
      col.setColumnType(attrType);
    }
    else {
      // this will be a new column, add it
      col = new TeradataColumnDefinition();
      col.setName(columnName);
      col.setType(TeradataColumnDefinition.columnToTeradataType(attrType));
      col.setColumnType(attrType);
      columns_.add(col);
    }
  }

  /**
   * Get this column by name. Safe to use upper case version of name
   * @param columnName
   * @return A "reference" to the column
   */
  public TeradataColumnDefinition getColumn(String columnName) {
    TeradataColumnDefinition ret = null;

    for (int i = 0; i < columns_.size(); i++) {

      // The name comparison ignores case, so "Road_ID" and "ROAD_ID" match. The first match wins,
      // and the method returns null if there is none.
      if (columns_.get(i).getName().equalsIgnoreCase(columnName)) {
        ret = columns_.get(i);
        break;
      }
    }

    return ret;

  }

  /**
   * Takes a comma-separated list; a null or empty value is a no-op. Each name is trimmed before
   * lookup. The first unknown name throws, but keys matched before it stay marked.
   */
  public void setSqlKeyColumns(String keyColumns) throws Exception {
    if (keyColumns == null || keyColumns.equals("")) {
      return;
    }

    String[] keys = keyColumns.split(",");

    for (int i = 0; i < keys.length; i++) {

      TeradataColumnDefinition col = getColumn(keys[i].trim());

      if (col == null) {
        throw new Exception("Teradata (JDBC): Key column name '%0' not found".replace("%0", keys[i]));
      }

      col.setSqlKeyColumn(true);
    }
  }

  public ArrayList<TeradataColumnDefinition> getSqlKeyColumns() {
    ArrayList<TeradataColumnDefinition> ret = new ArrayList<TeradataColumnDefinition>();
    for (int i = 0; i < columns_.size(); i++) {
      TeradataColumnDefinition col = columns_.get(i);
      if (col.isSqlKeyColumn()) {
        ret.add(col);
      }
    }
    return ret;
  }

  /**
   * Copies feature type specific setting from the feature type passed
   */
  public void copySettingsFrom(TeradataTableDefinition t) {
    // Marks each of t's key columns as a key here by case-insensitive name. Existing key flags on
    // this table are never cleared, so the result is the union of both sets.
    for (int i = 0; i < t.getSqlKeyColumns().size(); i++) {
      TeradataColumnDefinition src = t.getSqlKeyColumns().get(i);
      TeradataColumnDefinition dest = getColumn(src.getName());
      dest.setSqlKeyColumn(true);
    }

    this.setWriterMode(t.getWriterMode());
  }

  /**
   * An inner (non-static) class, so creating one needs an enclosing instance. It signals that the
   * feature has no non-key column to set.
   */
  @SuppressWarnings("serial")
  public final class NothingToUpdateException extends Exception {
  }

  /**
   * Builds only the SET part of the statement: there is no WHERE clause. A column is included when
   * the feature has that attribute and the column is not an SQL key. Geometry is wrapped in the
   * ST_Geometry constructor, with its SRID when nonzero; for example, an SRID of 1006 yields NEW
   * SYSUDTLIB.ST_Geometry(?, 1006).
   */
  public String getUpdateSQL(IFMEFeature feature) throws NothingToUpdateException {

    String sql = "UPDATE " + escapedQuotedQualifiedTablename() + " SET ";
    boolean firstCol = false;

    for (int i = 0; i < columns_.size(); i++) {
      TeradataColumnDefinition col = getColumns().get(i);
      String colName = col.getName();

      if (feature.attributeExists(colName) && !col.isSqlKeyColumn()) {

        if (firstCol) {
          sql += ", ";
        }

        firstCol = true;

        sql += col.escapeName() + " = ";

        if (col.isGeometry()) {
          sql += "NEW SYSUDTLIB.ST_Geometry(?";

          if (col.getSrid() != 0) {
            sql += ", " + col.getSrid() + ")";
          }
          else {
            sql += ")";
          }
        }
        else {
          sql += "?";
        }
      }
    }
    if (!firstCol) {
      throw new NothingToUpdateException();
    }
    return sql;
  }

  /**
   * Binds each column that is not skipped to parameter (i + 1 - skip), so skipped columns close
   * the gaps. For example, with columns [k(key), a, b] and skipKeys true, a binds to 1 and b to 2.
   * With skipKeys and skipOnNull both true, this skips the same columns, in the same order, that
   * getUpdateSQL leaves out, so the bindings line up with its placeholders. Returns the number of
   * columns skipped.
   */
  public int prepareTable(IFMEFeature feature, PreparedStatement ps, boolean writeGeometry, boolean skipKeys, boolean skipOnNull, IFMEGeometryTools geomTools, IFMELogFile logFile) throws Exception {
    int skip = 0;
    for (int i = 0; i < getColumns().size(); i++) {
      TeradataColumnDefinition col = getColumns().get(i);
      if (skipKeys && col.isSqlKeyColumn()) {
        skip++;
        continue;
      }
      if (skipOnNull && !feature.attributeExists(col.getName())) {
        skip++;
        continue;
      }
      col.prepare(feature, ps, i + 1 - skip, writeGeometry, geomTools, logFile);
    }
    return skip;
  }

}
