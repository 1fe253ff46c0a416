/*
 * Turns rows of database tables, reached over a JDBC connection, into features for the FME
 * framework, and also reports table schemas and table metadata. open connects and builds the first
 * table queue from reader keywords or _DEF lines, and setConstraints can then replace that queue
 * and choose a whole-table read, metadata features, a raw SQL statement or a key-based join. read
 * returns one row per call from the single cursor kept in readResult_, moving on to the next table
 * in tableList_ when that cursor runs out, and maps each column to a typed attribute while folding
 * spatial columns into the feature geometry. readSchema returns one feature per table describing
 * its columns, and abort and close roll back or commit before they release the connection.
 */
package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMENull;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * State is shared across calls: read and readSchema consume tableList_ from the front, and
 * readResult_ keeps an open cursor between read calls, so open must run before any read and only
 * one table is in progress at a time.
 */
final public class JdbcReader implements IFMEReader
{
  /**
   * Set in openHelper and nulled by close; abort and close both accept it being null.
   */
  private Connection jdbcConnection_;

  
  
  /**
   * Axis-aligned search rectangle; a new instance is all zeros, which getSpatialEnvelope treats as
   * no envelope.
   */
  static class Envelope
  {
    public Envelope()
    {
      minx_ = 0;
      miny_ = 0;
      maxx_ = 0;
      maxy_ = 0;
    }
    
    double minx_;
    double miny_;
    double maxx_;
    double maxy_;
  }
  
  /**
   * Queue of table names, or for SQL searches a single SQL statement, still to read; index 0 is
   * the entry being read, and entries are removed as each one finishes.
   */
  private List<String> tableList_ = new ArrayList<String>(); 
  /**
   * Per-table column selections from _DEF lines; a table with no entry here selects all of its
   * non-spatial columns.
   */
  private HashMap<String, FeatureType> featureTypes_ = new HashMap<String, FeatureType>();


  
  /**
   * Cursor over the table at tableList_.get(0); it stays non-null between read calls while rows
   * remain.
   */
  private ResultSet readResult_;
  /**
   * Extra SQL condition ANDed into generated SELECTs; it comes from a jdbc_where_clause _DEF entry
   * or from the fme_where constraint.
   */
  private String whereClause_;
  /**
   * Non-null only for metadata searches, where it switches readHelper to returning one metadata
   * feature per table.
   */
  private ArrayList<String> metadataList_;
  /**
   * Once setConstraints has run, a later open skips keyword and _DEF processing, so the
   * constraints keep control of the table list.
   */
  private boolean setConstraintsSet_ = false;
  /**
   * When true, readSchema returns bare table names without column definitions.
   */
  private boolean retrieveAllTableNames_ = false;
  /**
   * One-shot flag that makes the next readSchema fill tableList_ from the database catalogue.
   */
  private boolean getFullTableListOnNextReadSchema_ = false;
  /**
   * Pending SQL statement; readHelper moves it into tableList_ on its next call and clears it, so
   * the statement is queued only once.
   */
  private String executeSQL_;
  /**
   * Tells readHelper that the queued entry is already a full SQL statement, to run as it stands
   * rather than wrap in a SELECT.
   */
  private boolean hasExecuteSQL_ = false;
  /**
   * Default that _QUERY_TIMEOUT can override in openHelper; it is applied to every statement this
   * reader creates.
   */
  private int queryTimeout_ = 30; // seconds
  /**
   * Spatial filter; null means no envelope clause is added to generated queries.
   */
  private Envelope envelope_;
  /**
   * Wanted auto-commit mode, applied by setAutoCommit; execute-SQL searches turn it off.
   */
  private boolean useAutoCommit_ = true;
  
  private final IFMESession session_;
  private final IFMELogFile logFile_;
  private final IFMEMappingFile mappingFile_;
  /**
   * Not final, because openHelper may swap a plain generic helper for one built from the
   * connection string.
   */
  private JdbcBackendHelper backendHelper_;
  private final JdbcLogger logger_;

  /**
   * Stores the collaborators only; no connection is made until open.
   */
  public JdbcReader(IFMEMappingFile mappingFile, IFMELogFile logFile,
    IFMESession session, JdbcBackendHelper backendHelper, JdbcLogger logger)
  {
    session_ = session;
    mappingFile_ = mappingFile;
    logFile_ = logFile;
    backendHelper_ = backendHelper;
    logger_ = logger;
  }

  /**
   * Method called by the FME framework to signal that the plugin is being called as a reader.
   * The caller can call the read() and readSchema() methods.
   * The files should be opened during this method call (even though the reads do not occur yet)
   */
  @Override
  public void open(ArrayList<String> readerKeywords) throws Exception
  {
    // Output stack log entry for any exceptions thrown
    //
    try
    {
      openHelper(readerKeywords);
    }
    catch (Throwable e)
    {
      StringWriter w = new StringWriter();
      e.printStackTrace(new PrintWriter(w));
      // The full stack trace goes to the log as one string at level 2, and then the original
      // throwable is rethrown unchanged.
      logFile_.logMessageString(w.toString(), 2);
      throw e;
    }
  }
  
  /**
   * readerKeywords.get(0) is the encoded connection string, and the remaining keywords are
   * name/value pairs. The method connects, sets auto-commit and the timeout, and then, unless
   * constraints were already set, loads the spatial envelope and the first table list.
   */
  public void openHelper(ArrayList<String> readerKeywords) throws Exception
  {
    // The first keyword is always read as the dataset, so it must be present or get(0) throws.
    String connectionString = session_.decodeFromFMEParsableText(readerKeywords.get(0));

    // This is an exact class comparison, so a subclass of the generic helper is kept as given, and
    // only the plain generic helper is replaced by one made for this connection string.
    if (backendHelper_.getClass() == GenericJdbcBackendHelper.class)
    {
      backendHelper_ = GenericJdbcBackendHelper.createHelper(connectionString, logger_,
        JdbcBackendHelper.Direction.READER);
    }

    try
    {
      // The URL, the properties and the driver class all come from the helper, so backend-specific
      // rewriting applies before connecting.
      jdbcConnection_ = JdbcCommon.openConnection(backendHelper_.connectionString(connectionString,
        mappingFile_, session_), backendHelper_.connectionProperties(connectionString, mappingFile_,
        session_), backendHelper_.driverClassName(mappingFile_, session_), logger_);
    }
    catch (Exception ex)
    {
      // Log the connection string only when no password directive is set.
      if (JdbcCommon.getStringDirective(mappingFile_, "_PASSWORD", null) == null)
      {
        logger_.logMessage(930046, 1, connectionString);
      }
      throw ex;
    }

    // useAutoCommit_ is true on a new reader, so reads start in auto-commit mode unless
    // constraints changed it.
    setAutoCommit();
    // The directive overrides the 30-second default, and the same value is handed to the helper.
    queryTimeout_ = JdbcCommon.getIntDirective(mappingFile_, "_QUERY_TIMEOUT", queryTimeout_);
    backendHelper_.setConnection(jdbcConnection_, queryTimeout_);
    // Skipped once setConstraints has run, which leaves that method's table list and envelope in
    // place.
    if (setConstraintsSet_ == false)
    {
      envelope_ = getSpatialEnvelope();
      if (readerKeywords.size() > 1)
      {
        // When TABLE_LIST is set, build reader list from that
        // Otherwise, we will wait until setConstraints() has been called, in
        // which case tableList_ will be built from FME_FEATURE_TYPE
        //
        for (int idx = 1; idx + 1 < readerKeywords.size(); idx++)
        {
          if (readerKeywords.get(idx).equals("+ID")
            || readerKeywords.get(idx).equals("IDs"))
          {
            tableList_.add(readerKeywords.get(idx + 1));
            // ID can be used for TABLE_LIST or schema overrides
          }
          if (readerKeywords.get(idx).equals("RETRIEVE_ALL_TABLE_NAMES"))
          {
            //If true, returns all table names to Workbench when building schema.
            if (readerKeywords.get(idx + 1).equalsIgnoreCase("YES"))
            {
              // A YES in any letter case drops the tables collected so far and stops the scan, so
              // later +ID entries are ignored, and readSchema will list every table in the
              // database instead.
              retrieveAllTableNames_ = true;
              getFullTableListOnNextReadSchema_ = true;
              tableList_.clear();
              break;
            }
          }
        }
      }
      else // Schema overrides specifed via _DEF lines
      {
        // In each _DEF line, element 1 is the table name and the remaining elements from index 2
        // are name/value pairs.
        Iterator<?> it = mappingFile_.fetchDefLines();
        while (it.hasNext())
        {
          ArrayList<?> line = (ArrayList<?>)it.next();
          String tableName = (String)line.get(1);
          tableList_.add(tableName);
          FeatureType featureType = new FeatureType();
          featureTypes_.put(tableName, featureType);
          // Steps by two over the name/value pairs; the idx + 1 bound skips a trailing name that
          // has no value.
          for (int idx = 2; idx + 1 < line.size(); idx += 2)
          {
            String columnName = (String)line.get(idx);
            if (columnName.equals("jdbc_where_clause"))
            {
              // This sets the shared whereClause_, so across several _DEF lines the last
              // jdbc_where_clause wins and applies to every table.
              whereClause_ = session_.decodeFromFMEParsableText((String)line.get(idx + 1));
            }
            else
            {
              // Only column names are kept; their paired values are not used here.
              featureType.columns_.add(columnName);
            }
          }
        }
      }
    }
  }
  
  /**
   * Reads _SEARCH_ENVELOPE as minx, miny, maxx, maxy at indices 1 to 4. It returns null when the
   * directive cannot be fetched, when all four values are empty, or when all four parse to zero. A
   * mix of empty and set values, or any non-numeric value, makes parseDouble throw out of open.
   */
  private Envelope getSpatialEnvelope() throws Exception
  {
    ArrayList<String> c1;
    try
    {
      // Any failure to fetch the directive, including its absence, means no spatial filter.
      c1 = mappingFile_.fetchStringArray("_SEARCH_ENVELOPE");
    }
    catch (Exception e)
    {
      return null;
    }
    
    if (c1.get(1).isEmpty() && c1.get(2).isEmpty() && c1.get(3).isEmpty()  && c1.get(4).isEmpty()) 
    {
      return null;
    }
    Envelope e = new Envelope();
    e.minx_ = Double.parseDouble(c1.get(1));
    e.miny_ = Double.parseDouble(c1.get(2));
    e.maxx_ = Double.parseDouble(c1.get(3));
    e.maxy_ = Double.parseDouble(c1.get(4));
    
    if (e.minx_ == 0.0 && e.miny_ == 0.0 && e.maxx_ == 0.0 && e.maxy_ == 0.0)
    {
      return null;
    }
    
    return e;
  }

  /**
   * Rolls back uncommitted work when auto-commit is off, closes any open cursor, and then calls
   * close; because the rollback comes first, the commit in close finds nothing pending.
   */
  @Override
  public void abort() throws Exception
  {
    if (jdbcConnection_ != null && !jdbcConnection_.getAutoCommit())
    {
      jdbcConnection_.rollback();
    }
    if (readResult_ != null)
    {
      Statement s = null;
      try
      {
        // Under JDBC, closing the owning Statement also closes its ResultSet, so the ResultSet is
        // closed directly only when its statement can't be obtained.
        s = readResult_.getStatement();
      }
      catch (Exception e)
      {
        // getStatement isn't supported by all versions of all drivers
      }
      if (s != null)
      {
        s.close();
      }
      else
      {
        readResult_.close();
      }
      // Cleared so that no later call uses a closed cursor.
      readResult_ = null;
    }
    close();
  }

  /**
   * Commits when auto-commit is off, then closes the connection even if the commit throws; because
   * the field is nulled, a second call returns at once.
   */
  @Override
  public void close() throws Exception
  {
    if (jdbcConnection_ == null)
    {
      return;
    }
    try
    {
      if (!jdbcConnection_.getAutoCommit())
      {
        jdbcConnection_.commit();
      }
    }
    finally
    {
      jdbcConnection_.close();
      jdbcConnection_ = null;
    }
  }

  @Override
  public int id()
  {
    return 0;
  }

  /**
   * Returns the next feature from the reader.
   * @return The next feature or null if there are no more features to read.
   */
  @SuppressWarnings("null")
  @Override
  public IFMEFeature read(IFMEFeature feature) throws Exception
  {
    // Delegates to readHelper and disposes the passed feature whenever it is not the one returned,
    // which covers end of data (null) and exceptions, so callers must not use that feature after a
    // null result or a throw.
    IFMEFeature rc = null;
    try
    {
      rc = readHelper(feature);
    }
    finally
    {
      if (rc != feature)
      {
        feature.dispose();
      }
    }
    return rc;
  }
  
  /**
   * Fills the given feature from the next row and returns it, or returns null once no tables
   * remain. It handles queued SQL, metadata searches and plain row reading. When a table's cursor
   * is exhausted it advances the queue and calls itself, so empty tables are skipped inside a
   * single call.
   */
  public IFMEFeature readHelper(IFMEFeature feature) throws Exception
  {

    // An execute-SQL or join search replaces the queue with the statement itself, and
    // hasExecuteSQL_ later stops it from being wrapped in a SELECT.
    if (executeSQL_ != null)
    {
      tableList_.clear();
      tableList_.add(executeSQL_);
      executeSQL_ = null; // Only do this once
    }

    // End of data: nothing is queued and no cursor is open.
    if (tableList_.size() == 0 && readResult_ == null)
    {
      return null;
    }


    //
    // Metadata search: one feature per table carrying the requested metadata items.
    //
    if (metadataList_ != null)
    {
      // Each call consumes one table and puts every requested metadata item on one feature, so
      // there is one feature per queued table.
      String featureType = tableList_.remove(0);
      for (int idx = 0; idx < metadataList_.size(); idx++)
      {
        String metadataItem = metadataList_.get(idx);
        if (metadataItem.equals("fme_num_entries"))
        {
          getRowCount(featureType, feature);
        }
        else if (metadataItem.equals("fme_feature_identifier"))
        {
          getFeatureIdentifier(featureType, feature);
        }
        else if (metadataItem.equals("fme_geometry"))
        {
          backendHelper_.setMetadataGeometryTypeAttrs(feature);
        }
        else if (metadataItem.equals("fme_extents"))
        {
          getExtentMetadata(featureType, feature);
        }
        else
        {
          // An unknown item is logged and ends the read with a bare exception.
          logger_.logMessage(930001, 2, metadataItem);
          throw new Exception();
        }
      }

      feature.setFeatureType(featureType);

      return feature;
    }
    else
    {
      if (readResult_ == null)
      {
        // Queries the head of the queue; the table stays queued until its rows run out, because
        // each row's feature type is taken from it.
        String tableName = tableList_.get(0);

        ArrayList<String> envelopeQueryParams = new ArrayList<String>();
        String sql;
        if (hasExecuteSQL_)
        {
          sql = tableName;
        }
        else
        {
          // selectColumns throws when none of the requested columns exists, which fails the read.
          sql = "SELECT " + selectColumns(tableName) + " FROM ";
          sql += JdbcCommon.escapeAndQuoteTableName(tableName, jdbcConnection_, backendHelper_);
          



          
          // Both filters are ANDed, and each is put in parentheses only when there are two, so an
          // OR inside the spatial clause stays grouped. For example, 'a=1' with envelope '(g1) OR
          // (g2)' gives WHERE (a=1) AND ((g1) OR (g2)).
          ArrayList<String> andClauses = new ArrayList<String>();
          if (whereClause_ != null && !whereClause_.isEmpty())
          {
            andClauses.add(whereClause_);
          }
          if (envelope_ != null)
          {
            andClauses.add(buildSpatialEnvelopeClause(tableName, envelopeQueryParams));
          }

          if (andClauses.size() > 0)
          {
            sql += " WHERE ";
            boolean first = true;
            boolean parenthesize = (andClauses.size() > 1);
            for (String one : andClauses)
            {
              if (first)
              {
                first = false;
              }
              else
              {
                sql += " AND ";
              }
              if (parenthesize)
              {
                sql += "(";
              }
              sql += one;
              if (parenthesize)
              {
                sql += ")";
              }
            }
          }
        }

        // Append prepared statement query parameters as a fake "statement"
        envelopeQueryParams.add(sql);
        

        // Parameters collected by the helper come first and the SQL last, joined by semicolons.
        // For example, params [p0, p1] and SQL S give 'p0;p1;S', and this joined string is what
        // gets logged and executed.
        String queryStr = "";
        for (String param : envelopeQueryParams)
        {
          if (!queryStr.isEmpty())
          {
            queryStr += ";"; // Delimit query parameters
          }
          queryStr += param;
        }
        
        logger_.logLimitedMessage(930039, 0, 100, queryStr);
        

        // The statement is not closed on success; it stays open behind readResult_ and is closed
        // once the cursor is exhausted or in abort.
        Statement statement = jdbcConnection_.createStatement();
        try
        {
          statement.setQueryTimeout(queryTimeout_);
          // execute returns false for statements without a result set; readResult_ then stays
          // null, and the code below drops the entry and moves on.
          if (statement.execute(queryStr))
          {
            readResult_ = statement.getResultSet();
          }
        }
        catch (SQLException ex)
        {
          // On an SQL error the statement is closed; the two listed codes return null, and any
          // other error propagates. In both cases the failed entry stays at the head of the queue,
          // so a further read call would run it again.
          statement.close();
          readResult_ = null;
          // Error codes 3513 and 3514 end the read without failing
          int ecode = ex.getErrorCode();
          if (ecode != 3513 && ecode != 3514)
          {
            throw ex;
          }
          return null;
        }
      }

      // Each row yields one feature, and columns are read by their 1-based JDBC index.
      if (readResult_ != null && readResult_.next())
      {
        feature.setFeatureType(tableList_.get(0));
        for (int idx = 1; idx <= readResult_.getMetaData().getColumnCount(); ++idx)
        {
          String typeName = readResult_.getMetaData().getColumnTypeName(idx);

          try
          {
            // The raw value is first stored as an ordinary attribute; processSpatialAttribute then
            // reads it back as bytes and moves it into the geometry.
            readAttrFromResult(idx, feature);

            String name = readResult_.getMetaData().getColumnLabel(idx);
            if (backendHelper_.readerColumnIsSpatial(typeName, name))
            {
              processSpatialAttribute(feature, name, typeName);
            }
          }
          catch (Exception e)
          {
            // A failure on one column is logged and the row goes on, so the feature is returned
            // without that column's attribute or geometry part.
            logger_.logLimitedMessage(930002, 1, 10, tableList_.get(0),
              readResult_.getMetaData().getColumnLabel(idx),
              readResult_.getMetaData().getColumnType(idx),
              readResult_.getMetaData().getColumnTypeName(idx),
              e.getMessage());
          }

        } // for each attribute

        // Spatial columns were gathered into an aggregate; a single part is unwrapped so the
        // feature carries that geometry directly.
        simplifySinglePartNamedGeometries(feature);

        // Written after the simplification, so the geometry type reflects the final geometry.
        feature.setStringAttribute(
          backendHelper_.geometryTypeAttr(),
          backendHelper_.geometryType(feature.getGeometry()));
        return feature;
      }

      // The cursor is exhausted or there was no result: drop the finished entry, close its
      // statement, and then recurse with the same feature to start the next table.
      if (tableList_.size() > 0)
      {
        tableList_.remove(0);
      }
      if (readResult_ != null)
      {
        Statement s = null;
        try
        {
          s = readResult_.getStatement();
        }
        catch (Exception e)
        {
          // getStatement isn't supported by all versions of all drivers
        }
        if (s != null)
        {
          s.close();
        }
        else
        {
          readResult_.close();
        }
        readResult_ = null;
      }
      return readHelper(feature);
    }
  }
  
  /**
   * Returns a comma-separated string to include in the SELECT clause of a
   * generated SELECT statement. The string contains the escaped quoted names of
   * the non-spatial attributes in the <code>FeatureType</code> for the provided
   * table, followed by (if there are any spatial columns) the
   * auto-detected/required code to select spatial columns.
   */
  private String selectColumns(String tableName) throws Exception
  {
    // Builds the select list from the requested columns, or from all non-spatial columns, that
    // exist in the table, in the requested order, followed by every remaining spatial column
    // through the helper's select expression. Each matched column is removed from the schema map,
    // so a spatial column requested by name is selected plainly and not a second time.
    FeatureType fType = featureTypes_.get(tableName);
    JdbcCommon.TableSchema schema = JdbcCommon.getTableSchema(tableName,
      jdbcConnection_, queryTimeout_, backendHelper_);

    // A table with no _DEF entry gets a temporary empty selection; it is filled with all
    // non-spatial columns and is not stored in featureTypes_.
    if (fType == null)
    {
      fType = new FeatureType();
    }

    if (fType.columns_.isEmpty())
    {
      // No columns given: use all non-spatial columns
      for (Map.Entry<String, String> col : schema.availableColumns.entrySet())
      {
         if (!backendHelper_.columnIsSpatial(col.getValue()))
        {
          // col = [column_name, typename]
          fType.columns_.add(col.getKey());
        }
      }
    }

    String selectClause = "";
    for (String column : fType.columns_)
    {
      if (schema.availableColumns.containsKey(column))
      {
        schema.availableColumns.remove(column);
        if (selectClause.length() > 0)
        {
          selectClause += ", ";
        }
        selectClause += backendHelper_.escapeAndQuoteIdentifier(column, jdbcConnection_);
      }
      else
      {
        // A requested column that the table lacks is logged and skipped.
        logger_.logMessage(930032, 1, column, tableName);
      }
    }

    for (Map.Entry<String, String> col : schema.availableColumns.entrySet())
    {
      if (backendHelper_.columnIsSpatial(col.getValue()))
      {
        if (selectClause.length() > 0)
        {
          selectClause += ", ";
        }
        selectClause += backendHelper_.spatialColumnSelect(col.getKey(), jdbcConnection_);
      }
    }

    // With nothing to select, the generated SELECT would have an empty column list, so the read
    // fails here instead.
    if (selectClause.isEmpty())
    {
      // If no columns matched
      logger_.logMessage(930036, 2, tableName);
      throw new Exception();
    }

    return selectClause;
  }

  /**
   * Returns one chunk of an OR expression in a WHERE clause that matches
   * features in all specified spatial columns in the specified table with the
   * reader spatial filter via the spatial operator applicable to the backend.
   */
  private String buildSpatialEnvelopeClause(String tableName, ArrayList<String> queryParamsOut) throws Exception
  {
    // Joins one parenthesised test per spatial column with OR, so a row matches when any of its
    // spatial columns meets the envelope. The counter i numbers the spatial columns from 0 and is
    // passed to the helper, which may append bind values to queryParamsOut. Throws when the table
    // has no spatial column.
    JdbcCommon.TableSchema schema = JdbcCommon.getTableSchema(tableName,
      jdbcConnection_, queryTimeout_, backendHelper_);
    String clause = "";
    
    int i = 0;
    for (Map.Entry<String, String> col : schema.availableColumns.entrySet())
    {
      if (backendHelper_.columnIsSpatial(col.getValue()))
      {
        if (clause.length() > 0)
        {
          clause += " OR ";
        }
        clause += "(";

        clause += backendHelper_.buildSpatialEnvelopeClause(tableName, col.getKey(), col.getValue(),
          i, envelope_, jdbcConnection_, queryParamsOut);
        i++;
        clause += ")";
      }
    }

    if (clause.isEmpty())
    {
      logger_.logMessage(930038, 2, tableName);
      throw new Exception();
    }

    return clause;
  }
  
  private void readAttrFromResult(int column, IFMEFeature feature) throws Exception
  {
    // Picks a reader from the JDBC type after the helper remaps backend-specific types. Unsigned
    // integers are widened one size so values above the signed maximum fit: TINYINT becomes short,
    // SMALLINT int, INTEGER long, and BIGINT an unsigned big integer.
    String name = readResult_.getMetaData().getColumnLabel(column);
    String typeName = readResult_.getMetaData().getColumnTypeName(column);
    boolean isSigned = readResult_.getMetaData().isSigned(column);
    
    int col_type = readResult_.getMetaData().getColumnType(column);
    col_type = backendHelper_.remapCustomColumnType(col_type, typeName);
    switch (col_type)
    {
    case java.sql.Types.CHAR:
    case java.sql.Types.NCHAR:
      readChar(column, name, feature);
      break;

    case java.sql.Types.VARCHAR:
    case java.sql.Types.NVARCHAR:
    case java.sql.Types.LONGVARCHAR:
    case java.sql.Types.LONGNVARCHAR:
    case java.sql.Types.SQLXML:
      readVarchar(column, name, feature);
      break;

    case java.sql.Types.CLOB:
    case java.sql.Types.NCLOB:
      readClob(column, name, feature);
      break;

    case java.sql.Types.INTEGER:
      if (isSigned)
      {
        readInt(column, name, feature);
      }
      else
      {
        readBigInt(column, name, feature);
      }
      break;

    case java.sql.Types.BIGINT:
      if (isSigned)
      {
        readBigInt(column, name, feature);
      }
      else
      {
        readUBigInt(column, name, feature);
      }
      break;

    case java.sql.Types.REAL:
      readReal(column, name, feature);
      break;

    case java.sql.Types.SMALLINT:
      if (isSigned)
      {
        readShort(column, name, feature);
      }
      else
      {
        readInt(column, name, feature);
      }
      break;

    case java.sql.Types.TINYINT:
      if (isSigned)
      {
        readByte(column, name, feature);
      }
      else
      {
        readShort(column, name, feature);
      }
      break;

    case java.sql.Types.DECIMAL:
    case java.sql.Types.NUMERIC:
      readDecimal(column, name, feature);
      break;

    // JDBC treats FLOAT as a double-precision type, so FLOAT and DOUBLE are both read as double.
    case java.sql.Types.FLOAT:
    case java.sql.Types.DOUBLE:
      readDouble(column, name, feature);
      break;

    case java.sql.Types.BIT:
    case java.sql.Types.BOOLEAN:
      readBit(column, name, feature);
      break;

    // Read all binary types
    case java.sql.Types.VARBINARY:
    case java.sql.Types.LONGVARBINARY:
    case java.sql.Types.BINARY:
    case java.sql.Types.BLOB:
    case java.sql.Types.OTHER:
    case java.sql.Types.JAVA_OBJECT:
    case java.sql.Types.STRUCT:
      readBinary(column, name, feature);
      break;

    case java.sql.Types.DATE:
      readDate(column, name, feature);
      break;

    case java.sql.Types.TIME:
      readTime(column, name, feature);
      break;

    case java.sql.Types.TIMESTAMP:
      readTimestamp(column, name, feature);
      break;

    // A type with no mapping is logged, and the column gets no attribute.
    default:
      logger_.logLimitedMessage(930003, 1, 10, feature.getFeatureType(), name,
        String.valueOf(col_type),
        readResult_.getMetaData().getColumnTypeName(column));
      break;
    }
  }


  /**
   * Set FME attribute to long value.
   */
  private void readBigInt(int column, String name, IFMEFeature feature)
    throws Exception
  {
    // getLong returns 0 for SQL NULL, so wasNull must be checked right after the get to tell a
    // real 0 from null; the other readers follow the same pattern.
    long value = readResult_.getLong(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 13);
    }
    else
    {
      feature.setLongAttribute(name, value);
    }
  }

  private void readUBigInt(int column, String name, IFMEFeature feature)
    throws Exception
  {
    // toBigIntegerExact throws ArithmeticException for a fractional value, and readHelper's
    // per-column catch logs that exception.
    BigDecimal value = readResult_.getBigDecimal(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 14);
    }
    else
    {
      feature.setBigIntAsULongAttribute(name, value.toBigIntegerExact());
    }
  }

  /**
   * Set FME attribute to byte value.
   */
  private void readByte(int column, String name, IFMEFeature feature)
    throws Exception
  {
    byte value = readResult_.getByte(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 2);
    }
    else
    {
      feature.setByteAttribute(name, value);
    }
  }

  private void readInt(int column, String name, IFMEFeature feature)
    throws Exception
  {
    int value = readResult_.getInt(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 6);
    }
    else
    {
      feature.setIntAttribute(name, value);
    }
  }

  /**
   * Set FME attribute to short value.
   */
  private void readShort(int column, String name, IFMEFeature feature)
    throws Exception
  {
    short value = readResult_.getShort(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 4);
    }
    else
    {
      feature.setShortAttribute(name, value);
    }
  }

  /**
   * Set FME attribute to boolean value.
   */
  private void readBit(int column, String name, IFMEFeature feature)
    throws Exception
  {
    boolean value = readResult_.getBoolean(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 1);
    }
    else
    {
      feature.setBooleanAttribute(name, value);
    }
  }

  private void readBinary(int column, String name, IFMEFeature feature)
    throws Exception
  {
    byte[] value = readResult_.getBytes(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      feature.setByteArrayAttribute(name, value);
    }
  }

  private void readChar(int column, String name, IFMEFeature feature)
    throws Exception
  {
    String value = readResult_.getString(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      // Trailing spaces from fixed-width padding are removed, so 'AB   ' becomes 'AB'; leading
      // spaces and trailing tabs are kept.
      feature.setStringAttribute(name, value.replaceAll(" +$", ""));
    }
  }

  private void readVarchar(int column, String name, IFMEFeature feature)
    throws Exception
  {
    String value = readResult_.getString(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      feature.setStringAttribute(name, value);
    }
  }

  private void readClob(int column, String name, IFMEFeature feature)
    throws Exception
  {
    // Null is detected from the returned reference here, not through wasNull.
    Clob clobObj = readResult_.getClob(column);
    if (clobObj == null)
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      try
      {
        // The cast truncates lengths above Integer.MAX_VALUE, so comparing it back to the long
        // length catches that case before getSubString, whose positions start at 1.
        int length = (int)clobObj.length(); // The whole CLOB is read at once
        if (length != clobObj.length()) {
          throw new Exception("Can't read clob with more than %0 characters".replace("%0",
            String.valueOf(Integer.MAX_VALUE)));
        }
        feature.setStringAttribute(name, clobObj.getSubString(1, length));
      }
      finally
      {
        try
        {
          // free is tried whether or not the read succeeded; drivers without it may throw either
          // of the exceptions below.
          clobObj.free();
        }
        catch (SQLFeatureNotSupportedException e)
        {
          // The JDBC driver doesn't support freeing the CLOB explicitly.  The
          // memory will eventually be released when the CLOB becomes
          // unreachable, then garbage collected.
        }
        catch (AbstractMethodError e)
        {
          // The JDBC driver doesn't support freeing the CLOB explicitly.  The
          // memory will eventually be released when the CLOB becomes
          // unreachable, then garbage collected.
        }
      }
    }
  }

  private void readDate(int column, String name, IFMEFeature feature)
    throws Exception
  {
    // we are discarding time for attributes of type DATE
    Date sqlDate = readResult_.getDate(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      // Calendar.getInstance uses the JVM default time zone. The output is YYYYMMDD, and MONTH is
      // zero-based, hence the +1, so March is written as 03.
      Calendar cal = Calendar.getInstance();
      cal.setTime(sqlDate);
      String date = String.format("%04d%02d%02d", cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
      feature.setStringAttribute(name, date);
    }
  }

  private void readTime(int column, String name, IFMEFeature feature)
    throws Exception
  {
    // we are discarding date for attributes of type TIME
    // but still preserving nanosecond precision
    Timestamp sqlDatetime = readResult_.getTimestamp(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(sqlDatetime);
      // The output is HHMMSS.fffffffff, with the nanoseconds taken from the Timestamp because
      // Calendar holds only milliseconds; for example, 13:05:09 plus 5 ns gives
      // '130509.000000005'.
      String time = String.format("%02d%02d%02d.%09d",
        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND), sqlDatetime.getNanos());
      feature.setStringAttribute(name, time);
    }
  }

  private void readTimestamp(int column, String name, IFMEFeature feature)
    throws Exception
  {
    // preserving nanosecond precision
    Timestamp sqlDatetime = readResult_.getTimestamp(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(sqlDatetime);
      // Joins the readDate and readTime fields into YYYYMMDDHHMMSS.fffffffff.
      String datetime = String.format("%04d%02d%02d%02d%02d%02d.%09d",
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
        cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
        sqlDatetime.getNanos());
      feature.setStringAttribute(name, datetime);
    }
  }

  private void readDecimal(int column, String name, IFMEFeature feature)
    throws Exception
  {
    BigDecimal dec = readResult_.getBigDecimal(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 12);
    }
    else
    {
      // Whole values that fit in a long become long attributes, and anything with a nonzero
      // fraction or outside the long range falls back to decimal text. For example, 42.00 is
      // stored as long 42 and 12.50 as the string '12.50'.
      try
      {
        feature.setLongAttribute(name, dec.longValueExact());
      }
      catch (ArithmeticException e)
      {
        feature.setStringAttribute(name, dec.toString());
      }
    }
  }

  private void readDouble(int column, String name, IFMEFeature feature)
    throws Exception
  {
    double value = readResult_.getDouble(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 9);
    }
    else
    {
      feature.setDoubleAttribute(name, value);
    }
  }

  private void readReal(int column, String name, IFMEFeature feature)
    throws Exception
  {
    float value = readResult_.getFloat(column);
    if (readResult_.wasNull())
    {
      feature.setAttributeNullWithType(name, 8);
    }
    else
    {
      feature.setFloatAttribute(name, value);
    }
  }

  /**
   * Like read, this disposes the passed feature unless it is the one returned. The stack trace is
   * logged here only in retrieve-all-table-names mode; in the other mode readSchemaHelper has
   * already logged the failing table.
   */
  public IFMEFeature readSchema(IFMEFeature feature) throws Exception
  {
    // Output stack log entry for any exceptions thrown
    //
    IFMEFeature rc = null;
    try
    {
      rc = readSchemaHelper(feature);
    }
    catch (Exception e)
    {
      if (retrieveAllTableNames_)
      {
    	StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        logFile_.logMessageString(w.toString(), 2);
      }
      throw e;
    }
    finally 
    {
      if (rc != feature)
      {
        feature.dispose();
      }
    }
    return rc;
  }
  
  /**
   * Returns one schema feature per call for the table at the head of tableList_, removing that
   * table, or returns null when the list is empty.
   */
  public IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception
  {
    // Cleared so nothing from the feature's earlier contents carries into this table's schema.
    feature.resetFeature();

    if (getFullTableListOnNextReadSchema_)
    {
      getFullTableListOnNextReadSchema_ = false;
      // A catalogue query with no filters, run once. Each name is column 2 (TABLE_SCHEM in JDBC),
      // a dot, then column 3 (TABLE_NAME), for example 'public.roads', or just the table name when
      // column 2 is null.
      try (ResultSet tables = jdbcConnection_.getMetaData().getTables(null, null, null, null))
      {
        while (tables.next())
        {
          String schemaName = "";
          String catName = tables.getString(2);
          if (catName != null)
          {
            schemaName += catName;
            schemaName += ".";
          }
          schemaName += tables.getString(3);
          tableList_.add(schemaName);
        }
      }
    }

    if (tableList_.size() == 0)
    {
      return null;
    }

    String tableName = tableList_.remove(0);
    feature.setFeatureType(tableName);

    // When RETRIEVE_ALL_TABLE_NAMES is on, only the table name is returned.
    if (!retrieveAllTableNames_)
    {
      // Add the geometryType attribute definition upfront
      backendHelper_.setSchemaGeometryTypeAttrs(feature);
      // The failure is logged with the table name and rethrown, so one bad table ends the schema
      // read.
      try
      {
        readSchema(tableName, feature);
      }
      catch (Throwable t)
      {
        logger_.logMessage(930019, 2, tableName, t.getMessage());
        throw t;
      }
    }

    return feature;
  }

  /**
   * Runs SELECT * with WHERE 1=0, which returns no rows but full column metadata. Each non-spatial
   * column is mapped to a type string by the helper and added as a sequenced attribute, in column
   * order.
   */
  public void readSchema(String tableName, IFMEFeature feature)
    throws Exception
  {
    String tableToken = JdbcCommon.escapeAndQuoteTableName(tableName,
        jdbcConnection_, backendHelper_);
    try (Statement statement = jdbcConnection_.createStatement()) {
      statement.setQueryTimeout(queryTimeout_);
      try (ResultSet resultSet = statement.executeQuery("select * from " + tableToken
          + " where 1=0")) {
        ResultSetMetaData meta = resultSet.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); ++i) {

          String colName = meta.getColumnName(i);
          int sqlType = meta.getColumnType(i);
          String sqlTypeName = meta.getColumnTypeName(i);
          int size = meta.getColumnDisplaySize(i);
          int precision = meta.getPrecision(i);
          int scale = meta.getScale(i);

          // Handle non-spatial columns here.  Spatial ones have been added
          // by setSchemaGeometryTypeAttrs for the feature.
          if (!backendHelper_.columnIsSpatial(sqlTypeName)) {
            try {
              String fme_type = backendHelper_.jdbcTypeToMetafile(sqlType, sqlTypeName,
                  size, precision, scale);
              feature.setSequencedAttribute(colName, fme_type);
            } catch (JdbcBackendHelper.FallbackMetafileTypeException e) {
              // When the helper can offer only a fallback type, a message records the column's
              // original JDBC details and the fallback is used, so the column still appears.
              String type = e.typeName_;
              logger_.logMessage(930031, 1, tableName, colName, type, String.valueOf(sqlType),
                  sqlTypeName, precision, scale, size);
              // If only a fallback type is available for the column, use that
              // instead.
              feature.setSequencedAttribute(colName, type);
            }
          }
        }
      }
    }
  }

  /**
   * The JDBC reader supports spatial data.
   */
  public boolean spatialEnabled() throws Exception
  {
    return true;
  }

  /*
   * The data below tells FME Workbench what properties are to be
   * shown in the Reader Parameters dialog depending on chosen Search Type
   */
  public boolean getProperties(String attribute, ArrayList<String> list) throws Exception
  {
    // Fills the list with pairs of group name and one property in that group; for example,
    // fme_all_features gives [fme_all_features, fme_feature_type, fme_all_features, fme_where].
    // '*' adds every group, and an attribute matching no group returns false.
    list.clear();
    if (attribute.equals("fme_search_type") || attribute.equals("*"))
    {
      list.add("fme_search_type");
      list.add("fme_all_features");
      list.add("fme_search_type");
      list.add("fme_metadata");
      list.add("fme_search_type");
      list.add("fme_execute_sql");
      list.add("fme_search_type");
      list.add("fme_db_join");
	  // The envelope search type is offered only when the helper supports it, which matches the
	  // guarded group further down.
	  if (backendHelper_.isEnvelopeIntersectsSupported())
	  {
        list.add("fme_search_type");
        list.add("fme_envelope_intersects"); 
	  }
    }
    if (attribute.equals("fme_all_features") || attribute.equals("*"))
    {
      list.add("fme_all_features");
      list.add("fme_feature_type");
      list.add("fme_all_features");
      list.add("fme_where");
    }
    
    if (attribute.equals("fme_metadata") || attribute.equals("*"))
    {
      list.add("fme_metadata");
      list.add("fme_geometry");
      if (backendHelper_.isFeatureIdentifierSupported())
      {
        list.add("fme_metadata");
        list.add("fme_feature_identifier");
      }
      list.add("fme_metadata");
      list.add("fme_feature_type");
      list.add("fme_metadata");
      list.add("fme_num_entries");
      if (backendHelper_.isExtentMetadataSupported())
      {
        list.add("fme_metadata");
        list.add("fme_extents");
      }
    }
    
    if (attribute.equals("fme_execute_sql") || attribute.equals("*"))
    {
      list.add("fme_execute_sql");
      list.add("fme_sql_statement");
    }
    
    if (attribute.equals("fme_db_join") || attribute.equals("*"))
    {
      list.add("fme_db_join");
      list.add("fme_feature_type");
      list.add("fme_db_join");
      list.add("fme_select_columns");
      list.add("fme_db_join");
      list.add("fme_key_columns");
      list.add("fme_db_join");
      list.add("fme_key_values");
    }

	  if (backendHelper_.isEnvelopeIntersectsSupported())
	  {
		if (attribute.equals("fme_envelope_intersects") || attribute.equals("*"))
		{
		  list.add("fme_envelope_intersects");
		  list.add("fme_feature_type");
		  list.add("fme_envelope_intersects");
		  list.add("fme_where");
		}
	  }
    return !list.isEmpty();
  }

 /**
   * Called by the FME framework to clear any reader constraints.
   */
  public void resetConstraints() throws Exception
  {
    // Returns the search state to its defaults, including auto-commit true; the connection's
    // actual mode is left alone here and is reconciled at the end of setConstraints.
    if (readResult_ != null)
    {
      readResult_.close();
      readResult_ = null;
    }
    whereClause_ = null;
    metadataList_ = null;
    tableList_.clear();
    executeSQL_ = null;
    hasExecuteSQL_ = false;
    useAutoCommit_ = true;
    envelope_ = null;
  }

 /**
  * Called by the framework to set reader constraints, such as "feature type
  * = xxx", or an execute statement. This is called passing in a feature with
  * the constraints as attributes.
  */
  public void setConstraints(IFMEFeature feature) throws Exception
  {
    // Starts from a clean state so that nothing from an earlier search carries over.
    resetConstraints();
    // Marks that the constraints own the table list, so a later open does not rebuild it from
    // keywords or _DEF lines.
    setConstraintsSet_ = true;
    
    String searchType = feature.getStringAttribute("fme_search_type");
    if (searchType.equals("fme_all_features") || searchType.equals("fme_envelope_intersects"))
    {
      // Feature types to read
      //
      tableList_ = feature.getListAttribute("fme_feature_type");
      try
      {
        // A missing fme_where throws and is ignored, and an empty one adds no clause.
        String where = feature.getStringAttribute("fme_where");
        if (where.length() > 0)
        {
          whereClause_ = where;
        }
      }
      catch (Exception e)
      {
        // fme_where may be missing
      }
      
      if (searchType.equals("fme_envelope_intersects"))
      {
    	// The search envelope is the bounding box of the constraint feature
    	//
        envelope_ = new Envelope();
        
        // The array indices are taken as 0 minx, 1 maxx, 2 miny, 3 maxy.
        final double[] bBox = feature.boundingBox();
        envelope_.minx_ = bBox[0];
        envelope_.maxx_ = bBox[1];
        envelope_.miny_ = bBox[2];
        envelope_.maxy_ = bBox[3];
        
      }
      
      
    }
    else if (searchType.equals("fme_metadata"))
    {
      // Only recognised item names that are present as attributes on the constraint feature are
      // collected.
      tableList_ = feature.getListAttribute("fme_feature_type");
      metadataList_ = new ArrayList<String>();
      
      ArrayList<String> attributeList = new ArrayList<String>();
      feature.getAllAttributeNames(attributeList);
      for (int idx = 0; idx < attributeList.size(); idx++)
      {
        String attribute = attributeList.get(idx);
        if (attribute.equals("fme_geometry") || 
            attribute.equals("fme_num_entries") ||
            attribute.equals("fme_feature_identifier") ||
            attribute.equals("fme_extents")) {

          metadataList_.add(attribute);
        }
      }
      
      // With no items named, the default items are used, and extents only when the helper supports
      // them.
      if (metadataList_.size() == 0)
      {
        //
        // If metadata itemlist isn't passed, we just return all the items
        // for Workbench user interface to read
        //
        metadataList_.add("fme_geometry");
        metadataList_.add("fme_num_entries");
        metadataList_.add("fme_feature_identifier");
        if (backendHelper_.isExtentMetadataSupported()) {
          metadataList_.add("fme_extents");
        }
      }
    }
    else if (searchType.equals("fme_execute_sql"))
    {
      executeSQL_ = feature.getStringAttribute("fme_sql_statement");
      hasExecuteSQL_ = true;
      // Always set autocommit false before executing SQL
      useAutoCommit_ = false;
    }
    else if (searchType.equals("fme_db_join"))
    {
      // Only the first feature type is used. The built statement is SELECT cols FROM table WHERE
      // k1 = 'v1' AND k2 = 'v2', with identifiers quoted by the helper and each value escaped as a
      // string literal; for example, keys [id] with values [7] compare id to '7'.
      String featureTable = feature.getStringAttribute("fme_feature_type{0}");
      String statement = "SELECT ";
      
      List<String> selectColumns = feature.getListAttribute("fme_select_columns");
      // An empty select list means all columns.
      if (selectColumns.size() == 0)
      {
        statement += "*";
      }
      else
      {
        for (int idx = 0; idx < selectColumns.size(); idx++)
        {
          if (idx > 0)
          {
            statement += ",";
          }
          statement += backendHelper_.escapeAndQuoteIdentifier(selectColumns.get(idx), jdbcConnection_);
        }
      }
      
      statement += " FROM " + JdbcCommon.escapeAndQuoteTableName(featureTable, jdbcConnection_, backendHelper_);

      statement += " WHERE ";
      List<String> keyColumns = feature.getListAttribute("fme_key_columns");
      List<String> keyValues = feature.getListAttribute("fme_key_values");
      
      for (int idx = 0; idx < keyColumns.size(); idx++)
      {
        if (idx > 0)
        {
          statement += " AND ";
        }
        statement += backendHelper_.escapeAndQuoteIdentifier(keyColumns.get(idx), jdbcConnection_) + " = ";
        statement += "'" + JdbcCommon.escapeStringLiteral(keyValues.get(idx)) + "'";
      }
      executeSQL_ = statement;
      hasExecuteSQL_ = true;
    }
    else
    {
      // An unrecognised search type is logged and rejected.
      logger_.logMessage(930004, 2, searchType);
      throw new Exception();
    }

    // Brings the live connection in line with useAutoCommit_, and commits pending work first when
    // switching auto-commit back on.
    if (jdbcConnection_ != null)
    {
      boolean autoCommit = jdbcConnection_.getAutoCommit();
      if (useAutoCommit_ != autoCommit)
      {
        if (useAutoCommit_ && !autoCommit)
        {
          jdbcConnection_.commit();
        }
        setAutoCommit();
      }
    }
  }

  /**
   * Stores COUNT(*) as fme_num_entries; any failure is logged, and the feature then has no count
   * attribute.
   */
  private long getRowCount(String tableName, IFMEFeature feature)
  {
    long rowCount = 0;
    try
    {
      String sql = "SELECT COUNT(*) FROM "
          + JdbcCommon.escapeAndQuoteTableName(tableName, jdbcConnection_, backendHelper_);
      try (Statement s = jdbcConnection_.createStatement()) {
        s.setQueryTimeout(queryTimeout_);
        try (ResultSet resultSet = s.executeQuery(sql)) {
          // COUNT(*) returns exactly one row, so the result of next() is not checked.
          resultSet.next();
          feature.setLongAttribute("fme_num_entries", resultSet.getLong(1));
        }
      }
    } catch (Exception ex) {
      logger_.logMessage(930005, 1, ex.getMessage());
    }
    return rowCount;
  }

  private void getFeatureIdentifier(String tableName, IFMEFeature feature)
    throws Exception
  {
    //
    // Returns the most desirable attribute to use as a feature_identifier
    // Chooses the attribute only if one potential candidate exists.
    //
    ResultSet resultSet;

    //
    // Split input table name into schema/table name
    //
    String[] schemaSplit = tableName.split("\\.", 2);
    String sName, tName;
    // Only the first dot splits the name, so 'a.b.c' gives schema 'a' and table 'b.c'; a name
    // without a dot passes a null schema, which does not narrow the search.
    if (schemaSplit.length == 2) {
      sName = schemaSplit[0];
      tName = schemaSplit[1];
    } else {
      sName = null;
      tName = tableName;
    }

    try
    {
      // bestRowSession asks for an identifier that stays valid for the session, and false excludes
      // nullable columns.
      resultSet = jdbcConnection_.getMetaData().getBestRowIdentifier(jdbcConnection_.getCatalog(), sName,
        tName, DatabaseMetaData.bestRowSession, false);
    }
    catch (SQLException ex)
    {
      logger_.logMessage(930006, 1, ex.getMessage());
      return;
    }

    try
    {
      boolean anyMatchedIdenifier = false;
      while (resultSet.next())
      {
        // Ignore non-integer keys
        int typeInt = resultSet.getInt(3); // DATA_TYPE
        switch (typeInt)
        {
          case Types.INTEGER:
          case Types.SMALLINT:
          case Types.TINYINT:
            // A second integer candidate removes the first and stops, so the attribute is set only
            // when exactly one integer column qualifies.
            if (anyMatchedIdenifier == true) {
              feature.removeAttribute("fme_feature_identifier");
              return;
            }
            else
            {
              feature.setStringAttribute("fme_feature_identifier",
                  resultSet.getString(2)); // COLUMN_NAME
              anyMatchedIdenifier = true;
            }
            break;
          default:
            break;
        }
      }
    }
    finally
    {
      resultSet.close();
    }
  }

  /**
   * Adds fme_min/max attributes and a closed rectangle geometry for the table's one spatial
   * column. A table with no spatial column is left unchanged, while several spatial columns or any
   * query error are logged without failing the read.
   */
  private void getExtentMetadata(String tableName, IFMEFeature feature) throws Exception
  {
    String geomColumn = "";
    try
    {
      JdbcCommon.TableSchema schema = JdbcCommon.getTableSchema(tableName,
          jdbcConnection_, queryTimeout_, backendHelper_);
      ArrayList<String> spatialColumns = JdbcCommon.getSpatialColNamesFromSchema(schema, backendHelper_);
      if (spatialColumns.isEmpty())
      {
        return;
      }

      if (spatialColumns.size() > 1)
      {
        throw new Exception("Multiple geometry columns found in table " + tableName);
      }
      geomColumn = spatialColumns.get(0);

      String sql = backendHelper_.getExtentsQuery(tableName, geomColumn, 
          schema.availableColumns.get(geomColumn), jdbcConnection_);

      try (Statement s = jdbcConnection_.createStatement()) {
        s.setQueryTimeout(queryTimeout_);
        try (ResultSet resultSet = s.executeQuery(sql)) {
          // A null in any of the four 2D values leaves the feature without extents; z is optional,
          // and both z values must be present for a 3D result.
          if (resultSet.next()) {
            double minx = resultSet.getDouble(1);
            if (resultSet.wasNull()) {
              return;
            }
            double miny = resultSet.getDouble(2);
            if (resultSet.wasNull()) {
              return;
            }
            double maxx = resultSet.getDouble(3);
            if (resultSet.wasNull()) {
              return;
            }
            double maxy = resultSet.getDouble(4);
            if (resultSet.wasNull()) {
              return;
            }

            boolean has3D = true;
            double minz = 0;
            double maxz = 0;

            minz = resultSet.getDouble(5);
            if (resultSet.wasNull()) {
              has3D = false;
            } else {
              maxz = resultSet.getDouble(6);
              if (resultSet.wasNull()) {
                has3D = false;
              }
            }

            feature.setDoubleAttribute("fme_min_x", minx);
            feature.setDoubleAttribute("fme_min_y", miny);
            feature.setDoubleAttribute("fme_max_x", maxx);
            feature.setDoubleAttribute("fme_max_y", maxy);
            if (has3D) {
              feature.setDoubleAttribute("fme_min_z", minz);
              feature.setDoubleAttribute("fme_max_z", maxz);

              // Five points trace the rectangle and close on the first; in 3D, the min-x edge uses
              // minz and the max-x edge uses maxz.
              feature.add3DCoordinate(minx, miny, minz);
              feature.add3DCoordinate(minx, maxy, minz);
              feature.add3DCoordinate(maxx, maxy, maxz);
              feature.add3DCoordinate(maxx, miny, maxz);
              feature.add3DCoordinate(minx, miny, minz);
            } else {
              feature.add2DCoordinate(minx, miny);
              feature.add2DCoordinate(minx, maxy);
              feature.add2DCoordinate(maxx, maxy);
              feature.add2DCoordinate(maxx, miny);
              feature.add2DCoordinate(minx, miny);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // The message names table.column when the column was already found, and only the table
      // otherwise.
      if (!geomColumn.isEmpty())
      {
        geomColumn = "." + geomColumn;
      }
      logger_.logMessage(930043, 1, tableName, geomColumn, e.getMessage());
    }
  }

  // Appends the geometry held in the named attribute as a named part
  // of the feature's aggregate geometry
  void processSpatialAttribute(IFMEFeature feature, String name, 
      String typeName) throws Exception
  {
    IFMEAggregate featureGeom; 
    IFMEGeometry geom;

    // The first spatial column in a row turns the null geometry into an aggregate flagged as
    // holding multiple geometries, and later spatial columns of the same row append to that
    // aggregate.
    if (feature.getGeometry() instanceof IFMENull)
    {
      featureGeom = session_.getGeometryTools().createAggregate();
      featureGeom.setMultipleGeometryFlag(true);
      feature.setGeometry(featureGeom);
    }
    else
    {
      featureGeom = (IFMEAggregate)feature.getGeometry();
    }

    // A null or missing value becomes a null part, so each spatial column still adds one part.
    if (feature.getAttributeNullMissingAndType(name).isMissingOrNull())
    {
      geom =  session_.getGeometryTools().createNull();
    } 
    else
    {
      byte[] geomBytes = feature.getByteArrayAttribute(name);
      
      geom = backendHelper_.createGeometry(session_, geomBytes, typeName);
    }

    // Make sure the geometry has a 'Coordsys' attribute.
    if (!geom.getAttribute("Coordsys")) {
      // An empty Coordsys is set when absent, so simplifySinglePartNamedGeometries can always read
      // it.
      geom.setAttributeString("Coordsys", "");
    }
    
    // The raw byte attribute is removed so the value lives only in the geometry, named by the
    // helper's formatting of the column name.
    feature.removeAttribute(name);
    geom.setName(backendHelper_.getFormattedGeometryName(name));
    featureGeom.appendPart(geom);
  }

  /**
   * Leaves a null geometry alone, replaces an empty aggregate with null, and unwraps a single
   * part, moving its Coordsys onto the feature's coordinate system; an aggregate with several
   * parts keeps the Coordsys on each part.
   */
  void simplifySinglePartNamedGeometries(IFMEFeature feature) throws Exception {
    IFMEGeometry geom;
    if (feature.getGeometry() instanceof IFMENull) {
      return;
    }
    IFMEAggregate featureGeom = (IFMEAggregate) feature.getGeometry();
    if (featureGeom.numParts() > 1) {
      // Nothing to do
      return;
    } else if (featureGeom.numParts() == 0) {
      // Empty aggregate
      feature.setGeometry(null);
      return;
    }
    // At this point the aggregate should contain just one part
    geom = featureGeom.removeLastPart();
    feature.setGeometry(geom);
    feature.setCoordSys(geom.getAttributeString("Coordsys"));
    geom.removeAttributes("Coordsys");
  }
  

  
  /**
   * A driver that can't change auto-commit is tolerated only when turning it off: a message is
   * logged and the connection keeps its current mode. Failing to turn it on is rethrown.
   */
  void setAutoCommit() throws Exception
  {
    try
    {
      jdbcConnection_.setAutoCommit(useAutoCommit_);
    }
    catch (SQLFeatureNotSupportedException ex)
    {
      if (useAutoCommit_)
      {
        throw ex;
      }
      logger_.logMessage(930048, 1);
    }
  }
};
