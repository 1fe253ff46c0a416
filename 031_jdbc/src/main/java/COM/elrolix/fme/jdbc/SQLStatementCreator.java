/*
 * Assembles SQL text for a JDBC writer and reader: drop, create, insert, update, delete and WHERE
 * clauses for writing, and SELECT queries with optional envelope filters for reading.
 * Database-specific pieces such as identifier quoting, column types, constraints and geometry
 * expressions come from the shared backend helper, so this class only joins strings. Methods that
 * emit placeholders append column names to a caller-supplied columnBindOrder list in the same
 * order as the placeholders appear, so values can be bound by position. When update text and WHERE
 * text are concatenated, passing one list to getUpdateStatement and then getWhereClause keeps SET
 * bindings ahead of WHERE bindings.
 */
package COM.elrolix.fme.jdbc;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SQLStatementCreator {
  
  protected final static Joiner COMMA_JOINER = Joiner.on(", ");
  /**
   * Packs a SELECT query together with its bind names into one string.
   */
  private final static Joiner SEMI_COLON_JOINER = Joiner.on(';');

  protected final JdbcBackendHelper backendHelper_;
  private final JdbcLogger logger_;
  private final IFMESession session_;

  public SQLStatementCreator(JdbcBackendHelper backendHelper, JdbcLogger logger, IFMESession session) {
    backendHelper_ = backendHelper;
    logger_ = logger;
    session_ = session;
  }

  public String getDropStatement(WriterFeatureType featureType) throws SQLException {
    return "DROP TABLE " + JdbcCommon.escapeAndQuoteTableName(featureType.name_, backendHelper_);
  }

  /**
   * Builds the column list from the feature type's def lines. When the backend supports spatial
   * writing and no def-line column has a spatial type, geometry columns derived from the sample
   * feature are appended. Table constraints follow the closing parenthesis.
   */
  public String getCreateStatement(WriterFeatureType featureType, IFMEFeature feature) throws Exception {
    String query = backendHelper_.createTablePrefix(featureType) + " " + JdbcCommon.escapeAndQuoteTableName(featureType.name_, backendHelper_) + " (";
    // Shared by both loops, so the first geometry entry gets a leading comma only if a def-line
    // column came before it.
    boolean needComma = false;
    boolean foundSpatialColumn = false;
    
    for (WriterFeatureType.DefLineColumn column : featureType.getDefLineColumns_()) {
      if (needComma) {
        query += ", ";
      }
      query += backendHelper_.escapeAndQuoteIdentifier(column.getName_());
      query += " ";
      query += backendHelper_.specializeCreateTableType(column.getName_(), column.getType_(), feature);
      
      // Appended with no separator, so the helper's text must carry any leading space it needs.
      if (column.getIndexType_() != null)
        query += backendHelper_.getColumnConstraints(column.getIndexType_());
      
      needComma = true;
      
      if (backendHelper_.columnIsSpatial(column.getType_())) {
        foundSpatialColumn = true;
      }
    }
    
    if (backendHelper_.isSpatialWritingSupported()) {
      if (!foundSpatialColumn) {
        for (String geomColEntry : geomEntriesForCreate(feature)) {
          if (needComma) {
            query += ", ";
          }
          query += geomColEntry;
          needComma = true;
        }
      }
    }
    query += ")";
    query += backendHelper_.getTableConstraints(featureType.getDefLineColumns_());
    return query;
  }
  
  /**
   * For a multi-geometry aggregate, yields one column entry per part, named after the part and
   * using its "Coordsys" attribute. Otherwise yields a single entry named after the geometry, or
   * "GEOM" when there is no geometry or its name is empty, using the feature's coordinate system.
   */
  private ArrayList<String> geomEntriesForCreate(IFMEFeature feature) throws Exception {
    ArrayList<String> geomCols = new ArrayList<String>();
    IFMEGeometry geometry = feature.getGeometry();
    
    if (geometry instanceof IFMEAggregate && ((IFMEAggregate)geometry).getMultipleGeometryFlag()) {
      IFMEAggregate multi = (IFMEAggregate)geometry;
      for (int i=0; i<multi.numParts(); i++) {
        IFMEGeometry childGeom = multi.getPartAt(i);
        String srid = "";
        try {
          // If the lookup throws, srid stays the empty string and the column is still created.
          srid = childGeom.getAttributeString("Coordsys");
        } catch(FMEException ex) {
          
        }
        
        String childGeomName = childGeom.getName();
        // An unnamed part cannot become a column, so the whole create is aborted after logging.
        if (childGeomName.isEmpty()) {
          logger_.logMessage(930041, 2);
          throw new Exception();
        }
        
        geomCols.add(backendHelper_.createEntryForGeomCol(childGeomName, srid));
      }
    } else {
      String geomColName;
      if (geometry == null) {
        geomColName = "GEOM";
      } else {
        geomColName = StringUtils.defaultIfEmpty(geometry.getName(), "GEOM");
      }
      
      geomCols.add(backendHelper_.createEntryForGeomCol(geomColName, feature.getCoordSys()));
    }
    
    return geomCols;
  }

  /**
   * Each ColumnMetadata contributes one quoted name and one value expression, in list order.
   * Spatial columns take the backend's geometry creation expression instead of "?", but their
   * names are still recorded in columnBindOrder. Example: A and spatial SHAPE give INSERT INTO "T"
   * ("A", "SHAPE") VALUES (?, <geometry expression>) with bind order [A, SHAPE].
   */
  public String getInsertStatement(
      WriterFeatureType featureType, List<ColumnMetadata> columnInfos, List<String> columnBindOrder) throws Exception {
    String tableName = JdbcCommon.escapeAndQuoteTableName(featureType.name_, backendHelper_);
    List<String> columnNames = new ArrayList<String>();
    List<String> valueExpressions = new ArrayList<String>();
    
    for (ColumnMetadata columnInfo : columnInfos) {
      columnNames.add(backendHelper_.escapeAndQuoteIdentifier(columnInfo.getName_()));
      columnBindOrder.add(columnInfo.getName_());
      
      if (columnInfo.isSpatial_()) {
        valueExpressions.add(backendHelper_.getGeometryCreationCommand());
      } else {
        valueExpressions.add("?");
      }
    }
    
    // Both lists grow together, so this fires only when columnInfos is empty.
    if (columnNames.isEmpty() || valueExpressions.isEmpty()) {
      throw new NoUpdateColumnsFoundException();
    }
    
    return "INSERT INTO " + tableName + " (" + COMMA_JOINER.join(columnNames) + ") " + "VALUES" + " (" + COMMA_JOINER.join(valueExpressions) + ")";
  }

  /**
   * A spatial column is set only when the feature type allows spatial updates. A non-spatial
   * column is set only when the feature carries that attribute, and it is skipped when it is a
   * match column, because it is bound in the WHERE clause instead. If nothing remains,
   * NoUpdateColumnsFoundException is thrown.
   */
  public String getUpdateStatement(
      WriterFeatureType featureType, IFMEFeature feature, List<ColumnMetadata> columnInfos, ArrayList<String> columnBindOrder) throws Exception {
    List<String> columnEqualsValueExpressions = new ArrayList<String>();
    
    for (ColumnMetadata columnInfo : columnInfos) {
      String columnName = columnInfo.getName_();
      
      if (columnInfo.isSpatial_()) {
        if (featureType.updateSpatialCols_) {
          String columnNameEqualsCeateObj = backendHelper_.escapeAndQuoteIdentifier(columnName) + " = " + backendHelper_.getGeometryCreationCommand();
          columnEqualsValueExpressions.add(columnNameEqualsCeateObj);
          columnBindOrder.add(columnName);
        }
      } else if (feature.attributeExists(columnName)) {
        // Match-column membership is an exact, case-sensitive string comparison.
        if (featureType.selectionMethod_ == WriterFeatureType.SelectionMethod.MATCH_COLUMNS && Arrays.asList(featureType.matchColumns_).contains(columnName)) {
          continue;
        }
        
        String equalsValueExpression = backendHelper_.escapeAndQuoteIdentifier(columnName) + " = ?";
        columnEqualsValueExpressions.add(equalsValueExpression);
        columnBindOrder.add(columnName);
      }
    }
    
    if (columnEqualsValueExpressions.isEmpty()) {
      throw new NoUpdateColumnsFoundException();
    }
    
    return "UPDATE" + " " + JdbcCommon.escapeAndQuoteTableName(featureType.name_, backendHelper_) + " SET " + COMMA_JOINER.join(columnEqualsValueExpressions);
  }
  
  /**
   * Returns text with a leading space so it can be appended directly. BUILDER adds no bindings,
   * and MATCH_COLUMNS appends one per match column.
   */
  public String getWhereClause(WriterFeatureType featureType, IFMEFeature feature, ArrayList<String> columnBindOrder) throws Exception {
    switch (featureType.selectionMethod_) {
      case BUILDER:
        return " WHERE " + getBuilderWhereClause(featureType, feature);
      case MATCH_COLUMNS:
        return " WHERE " + getMatchColumnsWhereClause(featureType, feature, columnBindOrder);
      default:
        throw new Exception("JDBC Writer: Selection Method '%0' not supported".replace("%0", String.valueOf(featureType.selectionMethod_)));
    }
  }
  
  private String getBuilderWhereClause(WriterFeatureType featureType, IFMEFeature feature) throws Exception {
    if (featureType.whereBuilderClause_.length() == 0) {
      logger_.logMessage(930016, 2);
      throw new TranslationFailureException();
    }
    
    String whereClause = "@EvaluateExpression(UTF8," + featureType.whereBuilderClause_ + ",JdbcWhereClauseFetcher)";
    try {
      whereClause = feature.performFunction(whereClause);
    } catch(Exception e) {
      logger_.logMessage(930017, 2, session_.decodeFromFMEParsableText(featureType.whereBuilderClause_),e.getMessage());
      logger_.logFeature(feature, 2, 1000);
      throw new TranslationFailureException();
    }
    
    whereClause = whereClause.trim();
    if (whereClause.toUpperCase().startsWith("WHERE ")) {
      whereClause = whereClause.substring(6).trim();
    } else if (whereClause.toUpperCase().startsWith("WHERE(")) {
      whereClause = whereClause.substring(5).trim();
    }
    
    // A template such as "WHERE " would otherwise produce an empty condition.
    if (whereClause.length() == 0) {
      throw new Exception("WHERE template evaluated to an empty string");
    }
    
    return whereClause;
  }
  
  /**
   * Builds "col = ?" for each match column, joined with AND. A missing or null value is rejected,
   * since "= NULL" never matches in SQL. The name is appended to columnBindOrder before that
   * check, so the list is partly filled when the exception is thrown.
   */
  private String getMatchColumnsWhereClause(WriterFeatureType featureType, IFMEFeature feature, ArrayList<String> columnBindOrder) throws Exception {
    Joiner AND_JOINER = Joiner.on(" AND ");
    List<String> columnEqualsValueClauses = new ArrayList<String>();
    
    for (String columnName : featureType.matchColumns_) {
      String columnEqualsValueClause = backendHelper_.escapeAndQuoteIdentifier(columnName) + " = ?";
      columnEqualsValueClauses.add(columnEqualsValueClause);
      columnBindOrder.add(columnName);
      
      if (feature.getAttributeNullMissingAndType(columnName).isMissingOrNull()) {
        throw new Exception(String.format("Match attribute '%s' is missing or null", columnName));
      }
    }
    
    return AND_JOINER.join(columnEqualsValueClauses);
  }

  /**
   * With no WHERE appended, this removes every row.
   */
  public String getDeleteStatement(WriterFeatureType featureType) throws SQLException {
    return "DELETE FROM" + " " + JdbcCommon.escapeAndQuoteTableName(featureType.name_, backendHelper_);
  }
  
  public String getTruncateStatement(WriterFeatureType featureType) throws SQLException {
    return getDeleteStatement(featureType);
  }
  
  /**
   * Signals that an insert or update would have no columns.
   */
  public static class NoUpdateColumnsFoundException extends Exception {
    private static final long serialVersionUID = 2018022100L;
  }

  /**
   * The result is the bind names added by envelope clauses, followed by the SELECT, all joined
   * with ';', so the SELECT is the last element. With no envelope, the result is just the SELECT.
   */
  public String createSelectQueryString(String tableName,
                                        String whereClause, 
                                        JdbcReader.Envelope envelope, 
                                        JdbcReader.FeatureType ft, 
                                        TableSchema tableSchema) throws Exception{
    ArrayList<String> columnBindOrder = new ArrayList<String>();
    String selectColumns = selectColumns(tableName, ft, tableSchema);
    String selectStatement = "SELECT" + " " +selectColumns + " FROM" + " ";
    selectStatement += JdbcCommon.escapeAndQuoteTableName(tableName, backendHelper_);
    
    List<String> whereClauses = getSelectWhereClause(tableName, columnBindOrder, whereClause, envelope, ft, tableSchema);
    if (!whereClauses.isEmpty()) {
      selectStatement += buildSelectWhereClause(whereClauses);
    }
    
    columnBindOrder.add(selectStatement);
    return SEMI_COLON_JOINER.join(columnBindOrder);
  }

  /**
   * Components are parenthesized only when there is more than one, so an OR inside one component
   * cannot bind across the AND. Example: ["a=1 OR b=2", "c=3"] gives " WHERE (a=1 OR b=2) AND
   * (c=3)".
   */
  private String buildSelectWhereClause(List<String> whereClauses) {
    StringBuilder whereClauseBuilder = new StringBuilder(" WHERE ");
    
    boolean needAND = false;
    boolean needParentheses = whereClauses.size() > 1;
    
    for (String whereClauseComponent : whereClauses) {
      if (needAND) {
        whereClauseBuilder.append(" AND ");
      }
      
      if (needParentheses) {
        whereClauseBuilder.append("(");
      }
      
      whereClauseBuilder.append(whereClauseComponent);
      
      if (needParentheses) {
        whereClauseBuilder.append(")");
      }
      
      needAND = true;
    }
    
    return whereClauseBuilder.toString();
  }
  
  /**
   * Components come in a fixed order: the caller's clause, the feature type's clause, then the
   * envelope clause. Empty or null strings are skipped.
   */
  private List<String> getSelectWhereClause(String tableName, 
                                            ArrayList<String> columnBindOrder, 
                                            String whereClause, 
                                            JdbcReader.Envelope envelope,
                                            JdbcReader.FeatureType ft, 
                                            TableSchema tableSchema) throws Exception {
    List<String> whereClauseComponents = new ArrayList<String>();
    
    if (!StringUtils.isEmpty(whereClause)) {
      whereClauseComponents.add(whereClause);
    }
    
    if (ft != null && !StringUtils.isEmpty(ft.getWhereClause_())) {
      whereClauseComponents.add(ft.getWhereClause_());
    }
    
    if (envelope != null) {
      whereClauseComponents.add(buildSpatialEnvelopeClause(tableName, columnBindOrder, envelope, tableSchema));
    }
    
    return whereClauseComponents;
  }

  /**
   * An empty column list is filled with all non-spatial schema columns, which changes the passed
   * feature type. Names missing from the schema are logged and skipped. Spatial columns not
   * explicitly chosen are added through the backend's spatialColumnSelect. If no columns are left,
   * the method throws.
   */
  private String selectColumns(String tableName, JdbcReader.FeatureType featureType, TableSchema tableSchema) throws SQLException {
    if (featureType == null) {
      featureType = new JdbcReader.FeatureType();
    }
    

    if (featureType.getColumns_().isEmpty()) {
      for (ColumnMetadata columnMetadata : tableSchema.getColumns()) {
        if (!columnMetadata.isSpatial_()) {
          featureType.getColumns_().add(columnMetadata.getName_());
        }
      }
    }
    
    List<String> columnsToUse = new ArrayList<String>();
    // Records the explicitly chosen columns so the spatial pass below does not add them again.
    Set<ColumnMetadata> selectedColumns = new HashSet<ColumnMetadata>();
    
    for (String columnName : featureType.getColumns_()) {
      if (!tableSchema.contains(columnName)) {
        logger_.logMessage(930032, 1, columnName, tableName);
        continue;
      }
      
      ColumnMetadata columnMetadataFromTableSchema = tableSchema.getMetadata(columnName);
      
      selectedColumns.add(columnMetadataFromTableSchema);
      
      columnsToUse.add(formatColumnSelection(columnMetadataFromTableSchema));
    }
    
    for (ColumnMetadata columnMetadata : tableSchema.getAllSpatialColumns()) {
      if (!selectedColumns.contains(columnMetadata)) {
        String spatialColumnSelect = backendHelper_.spatialColumnSelect(columnMetadata.getName_());
        columnsToUse.add(spatialColumnSelect);
      }
    }
    
    if (columnsToUse.isEmpty()) {
      logger_.logMessage(930036, 2, tableName);
      throw new IllegalStateException();
    }
    
    return COMMA_JOINER.join(columnsToUse);
  }
  
  /**
   * Overridable hook for how a chosen column appears in the select list.
   */
  protected String formatColumnSelection(ColumnMetadata columnMetadata) throws SQLException {
    return backendHelper_.escapeAndQuoteIdentifier(columnMetadata.getName_());
  }
  
  /**
   * ORs one parenthesized clause for each column whose type name the helper reports as spatial.
   * geometryColumnIndex counts these columns from 0, and the helper may append bindings. Example:
   * G1 and G2 give "(<G1 clause>) OR (<G2 clause>)" with indexes 0 and 1. If the table has no such
   * column, the method logs and throws.
   */
  private String buildSpatialEnvelopeClause(String tableName, 
                                           ArrayList<String> columnBindOrder, 
                                           JdbcReader.Envelope envelope, 
                                           TableSchema tableSchema) throws Exception {
    String envelopeClause = "";
    int geometryColumnIndex = 0;
    
    for (ColumnMetadata columnMetadata : tableSchema.getColumns()) {
      if (backendHelper_.columnIsSpatial(columnMetadata.getTypeName_())) {
        if (envelopeClause.length() > 0) {
          envelopeClause += " OR ";
        }
        
        envelopeClause += "(";
        envelopeClause += backendHelper_.buildSpatialEnvelopeClause(tableName, columnMetadata.getName_(), columnMetadata.getTypeName_(), geometryColumnIndex, envelope, columnBindOrder);
        envelopeClause += ")";
        geometryColumnIndex++;
      }
    }
    
    if (envelopeClause.isEmpty()) {
      logger_.logMessage(930038, 2, tableName);
      throw new Exception();
    }
    
    return envelopeClause;
  }
}
