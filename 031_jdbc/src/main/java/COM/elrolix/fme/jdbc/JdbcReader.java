package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometryTools;
import COM.elrolix.fmeobjects.IFMELine;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class JdbcReader implements IFMEReader
{

  public static final String TYPENAME_PLACEHOLDER = "Unknown";

  // Reader will start feature read at number 1.
  private static final long READ_FROM_FIRST_FEATURE = 1;
  // When MAX_FEATURE_COUNT (_MAX_FEATURES) is 0, the user did not specify the max features directive, and we will read all features from specified table(s)
  private static final long UNLIMITED_READ_COUNT = 0;

  private Connection jdbcConnection_;

  public static class Envelope
  {
    /**
     * All bounds default to 0. getSpatialEnvelope treats an all-zero envelope as no envelope.
     */
    private double minx_ = 0;
    private double miny_ = 0;
    private double maxx_ = 0;
    private double maxy_ = 0;

    /**
     * @return the minx_
     */
    public double getMinx_()
    {
      return minx_;
    }

    /**
     * @return the miny_
     */
    public double getMiny_()
    {
      return miny_;
    }

    /**
     * @return the maxx_
     */
    public double getMaxx_()
    {
      return maxx_;
    }

    /**
     * @return the maxy_
     */
    public double getMaxy_()
    {
      return maxy_;
    }

    /**
     * @param minx_ the minx_ to set
     */
    public void setMinx_(double minx_)
    {
      this.minx_ = minx_;
    }

    /**
     * @param miny_ the miny_ to set
     */
    public void setMiny_(double miny_)
    {
      this.miny_ = miny_;
    }

    /**
     * @param maxx_ the maxx_ to set
     */
    public void setMaxx_(double maxx_)
    {
      this.maxx_ = maxx_;
    }

    /**
     * @param maxy_ the maxy_ to set
     */
    public void setMaxy_(double maxy_)
    {
      this.maxy_ = maxy_;
    }
  }

  private List<String> tableList_ = new ArrayList<>();
  private List<String> databaseList_ = new ArrayList<>();
  private HashMap<String, FeatureType> featureTypes_ = new HashMap<>();
  private ResultSet readResult_;
  private Statement readStatement_;
  private String whereClause_;
  private ArrayList<String> metadataList_;
  private boolean setConstraintsSet_ = false;
  private boolean retrieveAllTableNames_ = false;
  private boolean getFullTableListOnNextReadSchema_ = false;
  private boolean retrieveAllDatabaseNames_ = false;
  private boolean getFullDatabaseListOnNextReadSchema_ = false;
  private String executeSQL_;
  private boolean hasExecuteSQL_ = false;
  private boolean isReadSchemaFromQuery_ = false;
  private int queryTimeout_ = 30;
  /**
   * A null envelope_ means no spatial filter.
   */
  private Envelope envelope_;
  private boolean useAutoCommit_ = true;
  private final IFMESession session_;
  private final IFMELogFile logFile_;
  private final IFMEMappingFile mappingFile_;
  private SQLStatementCreator sqlStatementCreator_;
  private JdbcBackendHelper backendHelper_;
  private final JdbcLogger logger_;

  /**
   * The read counters advance only while their limit is enabled, and open sets them back to 0.
   */
  private long skippedFeaturesCount_ = 0;
  private long featuresReadCount_ = 0;
  private long readCountForFType_ = 0;

  // To be re-initialized during open() method based on the value of _START_FEATURE_NUM
  private long startRead_ = READ_FROM_FIRST_FEATURE;

  // To be re-initialized during open() method based on the value of _MAX_FEATURES
  private long maxFeaturesReadCount_ = UNLIMITED_READ_COUNT;
  private long maxFeaturesReadPerFeatureType_ = UNLIMITED_READ_COUNT;

  public JdbcReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session,
                    JdbcBackendHelper backendHelper, JdbcLogger logger)
  {
     this(mappingFile, logFile, session, new SQLStatementCreator(backendHelper, logger, session), backendHelper, logger);
  }

  public JdbcReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session,
                    SQLStatementCreator sqlStatementCreator, JdbcBackendHelper backendHelper, JdbcLogger logger)
  {
     session_ = session;
     mappingFile_ = mappingFile;
     logFile_ = logFile;
     sqlStatementCreator_ = sqlStatementCreator;
     backendHelper_ = backendHelper;
     logger_ = logger;
  }
  
  @Override
  public void open(ArrayList<String> params) throws Exception
  {
    try
    {
      openHelper(params);
    }
    catch(Throwable e)
    {
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      // The stack trace is logged at level 2 and the same exception is rethrown.
      logFile_.logMessageString(writer.toString(), 2);
      throw e;
    }
  }
  
  private void openHelper(ArrayList<String> params) throws Exception
  {
    // The first parameter carries the connection parameters as FME-parsable text. Any further
    // parameters are keyword/value pairs handled below.
    String commaSeparatedParameters = session_.decodeFromFMEParsableText(params.get(0));
    
    // The exact class is compared, so only a plain GenericJdbcBackendHelper is replaced by one
    // built from the connection parameters; subclasses are kept. The statement creator is rebuilt
    // so it works through the new helper.
    if (backendHelper_.getClass() == GenericJdbcBackendHelper.class)
    {
      backendHelper_ = GenericJdbcBackendHelper.createHelper(
          commaSeparatedParameters,
          logger_,
          JdbcBackendHelper.Direction.READER,
          session_);
      sqlStatementCreator_ = new SQLStatementCreator(backendHelper_, logger_, session_);
    }

    try
    {
      jdbcConnection_ = JdbcCommon.openConnection(
          backendHelper_.connectionString(commaSeparatedParameters, mappingFile_, session_),
          backendHelper_.connectionProperties(commaSeparatedParameters, mappingFile_, session_),
          backendHelper_.driverClassName(mappingFile_, session_),
          logger_,
          backendHelper_.isMaskConnectionDetails(mappingFile_));
    }
    catch (Exception | OutOfMemoryError e)
    {
      // OutOfMemoryError is caught here too, so it is also logged as a connection error before
      // being rethrown.
      backendHelper_.logConnectionError(e, mappingFile_, commaSeparatedParameters);
      throw e;
    }
    
    // Set auto commit.  Most JDBC Reader SQL statements are transparent and JDBC default is auto-commit,
    // however certain custom SQL statements (such as updates and creates after start of transaction)
    // might be confused about what is committed and what is not.
    backendHelper_.setAutoCommit(jdbcConnection_, useAutoCommit_);
    
    // The default of 30 applies when _QUERY_TIMEOUT is not given. The value is passed to every
    // statement the helper creates.
    queryTimeout_ = JdbcCommon.getIntDirective(mappingFile_, "_QUERY_TIMEOUT", queryTimeout_);

    // Read feature between range directives set
    startRead_ = JdbcCommon.getLongDirective(mappingFile_, "_START_FEATURE_NUM", READ_FROM_FIRST_FEATURE, logger_);
    // A value of 0, the default, means no limit for this and the per-type count.
    maxFeaturesReadCount_ = JdbcCommon.getLongDirective(mappingFile_, "_MAX_FEATURES", UNLIMITED_READ_COUNT, logger_);
    maxFeaturesReadPerFeatureType_ = JdbcCommon.getLongDirective(mappingFile_, "_MAX_FEATURES_PER_FEATURE_TYPE", UNLIMITED_READ_COUNT, logger_);

    // Reset the skipped features count
    skippedFeaturesCount_ = 0;
    // Reset the read counts to 0
    readCountForFType_ = featuresReadCount_ = 0;
    
    // Set the connection in the backend helper before it accesses
    // the mapping file or feature attributes.
    backendHelper_.setConnection(jdbcConnection_, queryTimeout_);
    
    try
    {
      // Runtime failures while verifying are wrapped in TranslationFailureException.
      backendHelper_.verifyConnection();
    }
    catch (RuntimeException e)
    {
      throw new TranslationFailureException(e);
    }
      
    // After setConstraints the tables and filters come from the constraints. Parameters, DEF lines
    // and _SEARCH_ENVELOPE are then not read; only the begin SQL runs.
    if (setConstraintsSet_)
    {
      JdbcCommon.executeBeginSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
      return;
    }

    // Read out any _SEARCH_ENVELOPE if present in the mapping file

    envelope_ = getSpatialEnvelope();
    
    // Process search directives.
    if (params.size() > 1)
    {
      // Entries are read as keyword/value pairs, but i moves by one, so a value equal to a keyword
      // is also matched as one. The bound guarantees get(i + 1) exists.
      for (int i = 1;  ((i + 1) < params.size());  ++i)
      {
        if (params.get(i).equals("+ID")  || params.get(i).equals("IDs"))
        {
          tableList_.add(params.get(i + 1));
        }
        // Listing all table names overrides any IDs seen so far. The list is cleared and the
        // remaining parameters are not read.
        if (params.get(i).equals("RETRIEVE_ALL_TABLE_NAMES") && params.get(i + 1).equalsIgnoreCase("YES"))
        {
          retrieveAllTableNames_ = true;
          getFullTableListOnNextReadSchema_ = true;
          tableList_.clear();
          JdbcCommon.executeBeginSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
          return;
        }
        // This also returns at once, leaving later pairs unread.
        if (params.get(i).equals("RETRIEVE_ALL_DATABASES") && params.get(i + 1).equalsIgnoreCase("YES"))
        {
          retrieveAllDatabaseNames_ = true;
          getFullDatabaseListOnNextReadSchema_ = true;
          JdbcCommon.executeBeginSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
          return;
        }
      }
    }
    else
    {
      // Fetch table names and WHERE clauses.

      Iterator<ArrayList<String>> defLines = mappingFile_.fetchDefLines();
      
      while (defLines.hasNext())
      {
        ArrayList<String> defLine = defLines.next();
        // Index 1 of a DEF line is the feature type name. From index 2 the line holds name/value
        // pairs, and a trailing unpaired entry is ignored.
        String typeName = defLine.get(1);
        tableList_.add(typeName);
        FeatureType featureType = new FeatureType();
        // A repeated type name is added to the table list again, while its FeatureType entry is
        // replaced.
        featureTypes_.put(typeName, featureType);

        int index = 2;
        while ((index + 1) < defLine.size())
        {
          String attributeName = defLine.get(index);

          // Found a "jdbc_where_clause" line in the mapping file for this
          // table.

          if (attributeName.equals("jdbc_where_clause"))
          {
            // WHERE clauses are stored FME-parsable encoded in the mapping
            // file, so decode them here.

            featureType.whereClause_ = session_.decodeFromFMEParsableText(defLine.get(index + 1));
          }

          // Found a regular attribute name.

          else
            featureType.columns_.add(attributeName);

          index += 2;
        }
      }
    }
    
    // The begin SQL runs only after the connection is set up and the table list is known.
    JdbcCommon.executeBeginSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
  }

  private Envelope getSpatialEnvelope() throws Exception
  {
    ArrayList<String> envelope;
    try {
      // A missing or unreadable _SEARCH_ENVELOPE means no spatial filter. Entries 1 to 4 hold the
      // bounds; entry 0 is not used.
      envelope = mappingFile_.fetchStringArray("_SEARCH_ENVELOPE");
    } catch (Exception e) {
      return null;
    }
    //can not assume the envelope attributes always come in the following order. Check for all blank values.
    if( (envelope.get(1).isEmpty()) && (envelope.get(2).isEmpty()) && (envelope.get(3).isEmpty()) && (envelope.get(4).isEmpty())){
        return null;
    }
    
    Envelope env = new Envelope();
    env.setMinx_(Double.parseDouble(envelope.get(1)));
    env.setMiny_(Double.parseDouble(envelope.get(2)));
    env.setMaxx_(Double.parseDouble(envelope.get(3)));
    env.setMaxy_(Double.parseDouble(envelope.get(4)));
    
    if (env.getMinx_() ==0 && env.getMiny_()==0 && env.getMaxx_() ==0 && env.getMaxy_()==0){
        //if all bbox values are 0 this is likely wanting to get all features. 
        //If this is wrong it's better to make no constraint than to make an actual filter that will supply no features. 
        return null;
    }
    return env;
  }
  
  @Override
  public void abort() throws Exception
  {
    // Rollback pending transactions, if any.
    if (jdbcConnection_ != null && !jdbcConnection_.getAutoCommit())
      jdbcConnection_.rollback();
    
    if (readResult_ != null)
    {
      Statement statement = null;
      // Get the result set's creating statement and close that. If we
      // can't get the statement for some reason, then just close the result set.
      try
      {
        statement = readResult_.getStatement();
      }
      catch (Exception ignored)
      {
        // Intentionally blank
      }
      // Under JDBC, closing the statement also closes its result set.
      if (statement != null)
        statement.close();
      else
        readResult_.close();
      readResult_ = null;
    }
    // close() commits after the rollback, which leaves nothing pending, and then runs the end SQL.
    close();
  }

  @Override
  public void close() throws Exception
  {
    // A second close, or a close after a failed connect, does nothing.
    if (jdbcConnection_ == null)
      return;
    try
    {
      JdbcCommon.commitIfSupported(jdbcConnection_);
      // close() callback before closing the connection
      JdbcCommon.executeEndSQL(mappingFile_, session_, logger_, jdbcConnection_, backendHelper_);
    }
    finally 
    {
      // The connection is closed and both references cleared even when the commit or end SQL
      // throws. That exception still propagates.
      jdbcConnection_.close();
      jdbcConnection_ = null;
      backendHelper_.jdbcConnection_ = null;
    }
  }

  @Override
  public int id()
  {
    // This reader always reports id 0.
    return 0;
  }

  @Override
  public IFMEFeature read(IFMEFeature feature) throws Exception
  {
    // readNoOwnership only ever returns the given feature or null, so the input is disposed
    // exactly when the read ends or fails.
    IFMEFeature result = null;
    try
    {
      result = readNoOwnership(feature);
    }
    finally
    {
      // Dispose the input feature when it is not returned, so it is not
      // reported as unfreed at the end of the session.
      if (result != feature)
        feature.dispose();
    }
    return result;
  }

  @Override
  public boolean hasSupportFor(int id)
  {
    // Return true for STF_SUPPORT_CREATE_FEATURE_TABLES_FROM_DATA, unless only
    // the schema of a query is being read.
    return STFSupportType.STF_SUPPORT_CREATE_FEATURE_TABLES_FROM_DATA == STFSupportType.valueOf(id) &&
        !isReadSchemaFromQuery_;
  }
 
  @Override
  public IFMEFeature readNoOwnership(IFMEFeature feature) throws Exception
  {
    IFMEFeature result = null;

    try
    {
      result = readHelper(feature);
    }
    catch (Exception e)
    {
      // If handleReadException returns instead of throwing, result stays null and null is
      // returned.
      backendHelper_.handleReadException(e);
    }

    return result;
  }


  /**
   * Read the column schema of a query from the metadata of its prepared statement,
   * without executing the query.
   *
   * @param affectedFeature feature to add schema to
   * @param query           SQL query whose result columns are described
   */
  private void readSchemaFromQuery(IFMEFeature affectedFeature, String query) throws SQLException
  {
    TableSchema tableSchema = new TableSchema();

    try (PreparedStatement preparedStatement = jdbcConnection_.prepareStatement(query))
    {
      ResultSetMetaData resultSetMetaData = preparedStatement.getMetaData();
      // No metadata available for this query.
      if (resultSetMetaData == null)
      {
        return;
      }
      // ResultSetMetaData columns are numbered from 1.
      for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++)
      {
        ColumnMetadata columnMetadata = backendHelper_.createColumnMetadata(resultSetMetaData, i).build();
        tableSchema.add(columnMetadata);
      }
    }

    // The label appears only in the warning for unrecognized column types.
    writeSchemaToFeature("query string", affectedFeature, tableSchema);
  }

  private IFMEFeature readHelper(IFMEFeature feature) throws Exception
  {
    // executeSQL_ is consumed once. It replaces the table list and is then cleared, so later calls
    // keep working on that single entry instead of adding it again.
    if (executeSQL_ != null)
    {
      // Replace the table list with the SQL statement.
      tableList_.clear();
      tableList_.add(executeSQL_);
      executeSQL_ = null;
    }

    // End of read if there's no statement already created and no tables left to
    // process.

    if (tableList_.size() == 0 && readStatement_ == null)
    {
      return null;
    }
    
    // In schema-from-query mode each query gives one schema feature and no data rows. The query is
    // taken off the list, so the next call returns null.
    if (isReadSchemaFromQuery_)  //only read the schema from a query, not to the data
    {
      readSchemaFromQuery(feature, tableList_.remove(0));
      return feature;
    }

    // Return a metadata attribute

    if (metadataList_ != null)
    {
      // Metadata mode returns one feature per table and removes that table, so no SELECT is
      // issued.
      readMetadataAndEnrichFeature(feature, tableList_.remove(0));
      return feature;
    }

    // This is checked before the per-type limit, so reaching the total ends the whole read. The
    // table list is cleared and the open statement closed, so every later call returns null at the
    // empty-list check.
    if (isLimitFeatureCount() && featuresReadCount_ >= maxFeaturesReadCount_)
    {
      logger_.logMessage(932981, 0,  maxFeaturesReadCount_);
      if (readStatement_ != null)
      {
        readStatement_.close();
        readStatement_ = null;
        readResult_ = null;
      }
      // Clear table names
      tableList_.clear();
      return null;
    }

    String tableName = tableList_.get(0);

    // Once a table has given maxFeaturesReadPerFeatureType_ rows, its statement is dropped and the
    // table removed, and the recursive call starts the next table with a fresh count. With a limit
    // of 2 and tables A and B, the third call for A lands here and moves on to B.
    if (isLimitFeatureCountPerFType() && readCountForFType_ >= maxFeaturesReadPerFeatureType_)
    {
      logger_.logMessage(932982, 0, tableName,  maxFeaturesReadPerFeatureType_);
      if (readStatement_ != null)
      {
        readStatement_.close();
        readStatement_ = null;
        readResult_ = null;
      }
      // Remove first table name from the list
      tableList_.remove(0);
      // Reset read count
      readCountForFType_ = 0;
      // re-invoke readHelper() method with no statements, so that we can start fetching features from the next feature type
      return readHelper(feature);
    }

    // Read a feature. First look for the statement that retrieves features from
    // the table. If we don't have one and aren't ready to finish, create that
    // statement.

    if (readStatement_ == null)
    {
      String sql;

      // In execute-sql and db-join modes the list entry is the SQL text itself, not a table name.
      if (hasExecuteSQL_)
        sql = tableName;
      else
      {
        TableSchema tableSchema = backendHelper_.getTableSchema(tableName, queryTimeout_);
        sql = sqlStatementCreator_.createSelectQueryString(tableName, whereClause_, envelope_, featureTypes_.get(tableName), tableSchema);
      }
      // Clip the logged SQL to avoid filling the log.
      logger_.logLimitedMessage(930039, 0, 100, sql);

      // readCountForFType_ restarts whenever a new statement starts, so each table or SQL
      // statement gets its own per-type budget.
      readStatement_ = backendHelper_.createStatement(queryTimeout_);
      // Reset read count to 0
      readCountForFType_ = 0;
      
      try
      {
        // An update-style statement keeps no result set. readResult_ stays null, and control falls
        // through to the more-results check and then to the next entry.
        if (backendHelper_.useExecuteUpdate(sql))
          readStatement_.executeUpdate(sql);
        else
        {
          readStatement_.execute(sql);
          readResult_ = readStatement_.getResultSet();
        }
      }
      catch (SQLException e)
      {
        readStatement_.close();
        readStatement_ = null;
        readResult_ = null;

        // See if the error is benign.
        int sqlErrorCode = e.getErrorCode();
        // These two error codes end the read with null instead of throwing. The statement has
        // already been closed above.
        if ((sqlErrorCode == 3513) || (sqlErrorCode == 3514))
          return null;
        throw e;
      }
    }
    
    if(readResult_!=null)
    {
      if (readResult_.next())
      {
        feature.setFeatureType(tableName);
        // Read data from resultset and set feature attributes to the IFMEFeature
        backendHelper_.readResultSetAndEnrichFeature(feature, tableName, readResult_, session_);
        feature.setStringAttribute(backendHelper_.geometryTypeAttr(), backendHelper_.geometryType(feature.getGeometry()));
        
        // Check if the feature is being skipped based on the initial read count position
        if(isFeatureBeingSkipped())
          skippedFeaturesCount_++;
        else
          // Update feature read per feature type and total feature read count (if applicable)
          {
            if (isLimitFeatureCountPerFType())
              readCountForFType_++;

            if (isLimitFeatureCount())
              featuresReadCount_++;
          }

        // A skipped row is still returned. Skipping only keeps it out of the per-type and total
        // counts.
        return feature;
      }
      else
      {
        // No more rows in this result set.
        readResult_.close();
        readResult_ = null;
      }
    }
     
    // If the statement has more results, advance to the next result set;
    // this happens for statements that return multiple result sets, such
    // as stored procedure calls.
    if (backendHelper_.statementHasMoreResults(readStatement_))
    {
      readResult_ = readStatement_.getResultSet();
    }
    else
    {
      // Otherwise, close and lose this statement and then move on to the next
      // table name.
      if (readStatement_ != null)
      {
        readStatement_.close();
        readStatement_ = null;
      }
      
      if (tableList_.size() > 0)
        tableList_.remove(0);        // move on to  the next table
    }

    // Before recursing, the statement has either moved on to its next result or been closed with
    // its entry removed from the list.
    return readHelper(feature);
  } //end readHelper

  private boolean isFeatureBeingSkipped()
  {
    // Feature numbers start at 1. With startRead_ = 5 the first four rows are skipped: the test
    // holds while skippedFeaturesCount_ is 0 to 3 (3 + 1 < 5) and fails at 4. A startRead_ of 1 or
    // less never skips.
    return startRead_ > READ_FROM_FIRST_FEATURE && skippedFeaturesCount_ + READ_FROM_FIRST_FEATURE < startRead_;
  }

  private boolean isLimitFeatureCount()
  {
    return maxFeaturesReadCount_ != UNLIMITED_READ_COUNT;
  }

  private boolean isLimitFeatureCountPerFType()
  {
    return maxFeaturesReadPerFeatureType_ != UNLIMITED_READ_COUNT;
  }

  private void readMetadataAndEnrichFeature(IFMEFeature feature, String tableName) throws Exception
  {
    TableSchema tableSchema = null;

    // The schema is fetched at most once per table, and only when one of the requested items needs
    // it.
    for (String metadataName: metadataList_)
    {
      // Invoke table schema if required by one of the metadata fields
      if (    tableSchema == null
           && (   "fme_extents".equals(metadataName) 
               || "fme_dimension".equals(metadataName)
               || "fme_contains_spatial_column".equals(metadataName))
         ) 
      {
        tableSchema = backendHelper_.getTableSchema(tableName, queryTimeout_);
      }
      
      // Each requested metadata item is queried and set on the feature,
      // which is then returned as-is.

      switch (metadataName)
      {
        case "fme_geometry":
          backendHelper_.setMetadataGeometryTypeAttrs(feature);
          break;
          
        case "fme_num_entries":
          getRowCount(tableName, feature);
          break;
      
        case "fme_extents":
          getExtentMetadata(tableSchema, tableName, feature);
          break;
        
        case "fme_feature_identifier":
          backendHelper_.setFeatureIdentifier(tableName, feature);
          break;

        case "fme_dimension":
          getDimension(tableSchema, feature);
          break;

        case "fme_contains_spatial_column":
          getContainsSpatialColumn(tableSchema, feature);
          break;

        default:
          // Should not happen because setConstraints only accepts known metadata names.
          logger_.logMessage(930001, 2, metadataName);
          // An unknown name is logged at level 2 and then fails the read with a bare Exception.
          throw new Exception();
      }
    }

    feature.setFeatureType(tableName);
  }

  @Override
  public IFMEFeature readSchema(IFMEFeature feature) throws Exception
  {
    IFMEFeature result = null;
    
    try
    {
      // resetFeature clears any earlier content before the feature is filled again.
      feature.resetFeature();
      
      if (retrieveAllTableNames_)
        result = readTableList(feature);
      else if (retrieveAllDatabaseNames_)
        result = readDatabaseList(feature);
      else
        result = readSchemaHelper(feature);
    }
    catch (Exception e)
    {
      // Stack traces are logged only in the two listing modes. Other schema failures are logged by
      // readSchemaHelper.
      if (retrieveAllTableNames_ || retrieveAllDatabaseNames_)
      {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        logFile_.logMessageString(writer.toString(), 2);
      }
      throw e;
    }
    finally
    {
      // Dispose the input feature when it is not returned, so it is not
      // reported as unfreed at the end of the session.
      if (result != feature)
        feature.dispose();
    }
    
    return result;
  }
  
  private IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception
  {
    if (tableList_.isEmpty())
      return null;  // readSchemaHelper() is done reading schemas

    // Create an empty feature type.
    String tableName = tableList_.remove(0);
    // The name was removed before reading, so a table whose schema fails is not retried on the
    // next call.
    feature.setFeatureType(tableName);
    backendHelper_.setSchemaGeometryTypeAttrs(feature);

    // Read the table schema.
    try
    {
      readSchema(tableName, feature);
    }
    // Schema failures are always logged.
    catch (Throwable e)
    {
      logger_.logMessage(930019, 2, tableName, e.getMessage());
      // Rethrow the exception
      throw e;
    }

    return feature;
  }

  private IFMEFeature readTableList(IFMEFeature feature) throws Exception
  {
    if (getFullTableListOnNextReadSchema_)
    {
      // The full table list is fetched only once
      getFullTableListOnNextReadSchema_ = false;

      // The helper fills tableList_ directly; open cleared it beforehand.
      backendHelper_.readTableList(tableList_);
    }

    if (!tableList_.isEmpty())
    {
      feature.setFeatureType(tableList_.remove(0));
      return feature;
    }

    return null;
  }
  
  private IFMEFeature readDatabaseList(IFMEFeature feature) throws Exception
  {
    if (getFullDatabaseListOnNextReadSchema_)
    {
      // The full database list is fetched only once
      getFullDatabaseListOnNextReadSchema_ = false;
      
      // Read all database (catalog) names.  Note the catalog column name is
      // "TABLE_CAT".  Should be column #1.
      try (ResultSet catalogResult = jdbcConnection_.getMetaData().getCatalogs())
      {
        while (catalogResult.next())
        {
          // Under JDBC, getCatalogs returns the catalog name in column 1.
          databaseList_.add(catalogResult.getString(1));
        }
      }
    }
    
    if (!databaseList_.isEmpty())
    {
      feature.setFeatureType(databaseList_.remove(0));
      return feature;
    }
    return null;
  }

  // Read a named table's schema into a feature.

  private void readSchema(String tableName, IFMEFeature feature) throws Exception
  {
    TableSchema tableSchema = backendHelper_.getTableSchema(tableName, queryTimeout_);

    writeSchemaToFeature("table '" + tableName + "'", feature, tableSchema);
  } // end of readSchema

    private void writeSchemaToFeature(String debugLabel, IFMEFeature feature, TableSchema schema) {
        // Convert the schema into the feature.
        for (ColumnMetadata columnMetadata : schema.getColumns()) {
            // Skip spatial columns.
            if (backendHelper_.columnIsSpatial(columnMetadata.getTypeName_())) {
                // Spatial columns get no attribute here. The geometry type attributes were set by
                // setSchemaGeometryTypeAttrs.
                continue;
            }
            try {
                String metafileType = backendHelper_.jdbcTypeToMetafile(columnMetadata);
                // Sequenced attributes keep the column order
                feature.setSequencedAttribute(columnMetadata.getName_(), metafileType);
            } catch (JdbcBackendHelper.FallbackMetafileTypeException e) {
                // Log the unrecognized column type and use the fallback type
                String fallbackType = e.typeName_;
                logger_.logMessage(
                        930031, 1, debugLabel,
                        columnMetadata.getName_(), fallbackType,
                        JdbcCommon.getSqlType(columnMetadata.getType_()),
                        columnMetadata.getTypeName_(), columnMetadata.getPrecision_(),
                        columnMetadata.getScale_(), columnMetadata.getDisplaySize_()
                );
                // The column still gets an attribute, with the fallback type, after the warning is
                // logged.
                feature.setSequencedAttribute(columnMetadata.getName_(), fallbackType);
            }
        }
    }


    @Override
  public boolean spatialEnabled() throws Exception
  {
    return true;
  }

  @Override
  public boolean getProperties(String fmeSearchType, 
                               ArrayList<String> properties) throws Exception
  {
    // The output is a flat list of pairs, search type then property name, such as "fme_metadata",
    // "fme_geometry". "*" requests every group. False is returned only when the search type
    // matches no group.
    properties.clear();
    
    // Request for reader main properties, which are a list of all the search 
    // modes the reader supports.

    if (fmeSearchType.equals("fme_search_type") || fmeSearchType.equals("*"))
    {
      properties.add("fme_search_type");
      properties.add("fme_all_features");
      properties.add("fme_search_type");
      properties.add("fme_metadata");
      properties.add("fme_search_type");
      properties.add("fme_execute_sql");
      properties.add("fme_search_type");
      properties.add("fme_schema_from_query");
      properties.add("fme_search_type");
      properties.add("fme_db_join");
      // Envelope intersects is offered only when the helper supports it, both here and in its own
      // property group below.
      if(backendHelper_.isEnvelopeIntersectsSupported())
      {
        properties.add("fme_search_type");
        properties.add("fme_envelope_intersects");
      }
    }

    // Request for all-features properties.  Only supported property is
    // "feature_type", whose value is a feature table name, and "where", whose
    // value is a WHERE clause for the SQL SELECT statement.
    
    if (fmeSearchType.equals("fme_all_features") || fmeSearchType.equals("*"))
    {
      properties.add("fme_all_features");
      properties.add("fme_feature_type");
      properties.add("fme_all_features");
      properties.add("fme_where");
    }
    
    // Request for metadata properties.

    if (fmeSearchType.equals("fme_metadata") || fmeSearchType.equals("*"))
    {
      properties.add("fme_metadata");
      properties.add("fme_geometry");
      if(backendHelper_.isFeatureIdentifierSupported())
      {
        properties.add("fme_metadata");
        properties.add("fme_feature_identifier");
      }
      properties.add("fme_metadata");
      properties.add("fme_feature_type");

      if(backendHelper_.isNumEntriesSupported())
      {
        properties.add("fme_metadata");
        properties.add("fme_num_entries");
      }

      if (backendHelper_.isExtentMetadataSupported()) {
        properties.add("fme_metadata");
        properties.add("fme_extents");
      }

      properties.add("fme_metadata");
      properties.add("fme_dimension");

      properties.add("fme_metadata");
      properties.add("fme_contains_spatial_column");
    }

    // Request for execute-sql properties. The only supported property is
    // "sql_statement", whose value is an SQL statement to be executed by the
    // reader.

    if (fmeSearchType.equals("fme_execute_sql") || fmeSearchType.equals("*"))
    {
      properties.add("fme_execute_sql");
      properties.add("fme_sql_statement");
    }

    // Request for schema-from-query properties. The only supported property is
    // "sql_statement", whose value is an SQL statement that is used by the
    // reader to only read schema (not to fetch the data of the query itself).

    if (fmeSearchType.equals("fme_schema_from_query") || fmeSearchType.equals("*"))
    {
      properties.add("fme_schema_from_query");
      properties.add("fme_sql_statement");
    }
      
    // Request for database join functionality.  The supported search mode is "fme_db_join"
    // with property "feature_type" (source table) & "key column" and "key value".

    if (fmeSearchType.equals("fme_db_join") || fmeSearchType.equals("*"))
    {
      properties.add("fme_db_join");
      properties.add("fme_feature_type");
      properties.add("fme_db_join");
      properties.add("fme_select_columns");
      properties.add("fme_db_join");
      properties.add("fme_key_columns");
      properties.add("fme_db_join");
      properties.add("fme_key_values");
    }

    //Request for envelope intersect functionality.  The supported search mode is "fme_envelope_intersects"
    // with property "feature_type" (source table) & "where" (envelope column).
    if(backendHelper_.isEnvelopeIntersectsSupported())
    {
      if(fmeSearchType.equals("fme_envelope_intersects") || fmeSearchType.equals("*"))
      {
        properties.add("fme_envelope_intersects");
        properties.add("fme_feature_type");
        properties.add("fme_envelope_intersects");
        properties.add("fme_where");
      }
    }

    return !properties.isEmpty();
  } // end of getProperties

  // Reset any use of properties set in a prior call to setConstraints to
  // make way for resetting with (possibly) different properties.  If subsequent
  // constraints do not specify a value for a particular property, we'll use
  // a default value.
  
  private void resetConstraints() throws Exception
  {
    // The result set and its statement are closed here. useAutoCommit_ returns to true unless the new search
    // type turns it off.
    if (readResult_ != null)
    {
      readResult_.close();
      readResult_ = null;
    }
    if (readStatement_ != null)
    {
      readStatement_.close();
      readStatement_ = null;
    }
    
    whereClause_ = null;
    metadataList_ = null;
    tableList_.clear();
    executeSQL_ = null;
    hasExecuteSQL_ = false;
    isReadSchemaFromQuery_ = false;
    useAutoCommit_ = true;
    envelope_ = null;
  }
  
  @Override
  public void setConstraints(IFMEFeature constraints_) throws Exception
  {
    resetConstraints();
    
    // This makes a later open skip the parameters, DEF lines and search envelope.
    setConstraintsSet_ = true;

    // Get the search type; this will control how we handle the
    // search properties.

    String fme_search_type = constraints_.getStringAttribute("fme_search_type");

    // Search property fme_all_features and fme_envelope_intersects are very similar;
    // optionally they will take a list of feature types; and a where statement, although
    // geometry constraint for the envelope intersects case will be to further restrict
    if (fme_search_type.equals("fme_all_features") ||
        fme_search_type.equals("fme_envelope_intersects"))
    {
      // If the feature type has any elements, save them as a list of table
      // names.

      tableList_ = constraints_.getListAttribute("fme_feature_type");

      // If a non-empty where clause has been specified, save it to filter
      // fetching features.
      
      try
      {
        // A blank where clause leaves whereClause_ null, so no WHERE filter is added.
        String where = constraints_.getStringAttribute("fme_where");
        if (where.length() > 0)
          whereClause_ = where;
      }
      catch (Exception ignored)
      {
        // If the where clause can't be read as a string, leave whereClause_ null.
      }

      if (fme_search_type.equals("fme_envelope_intersects"))
      {
        envelope_ = new Envelope();
        
        double[] bounding_box = constraints_.boundingBox();
    
        // The bounding box array is taken as minX, maxX, minY, maxY, which differs from the
        // Envelope field order.
        envelope_.setMinx_(bounding_box[0]);
        envelope_.setMaxx_(bounding_box[1]);
        envelope_.setMiny_(bounding_box[2]);
        envelope_.setMaxy_(bounding_box[3]);
      }
    }

    // Copy metadata properties to an internal list of metadata properties to
    // return. This will be examined by read() to determine what metadata was
    // actually requested.

    else if (fme_search_type.equals("fme_metadata"))
    {
      tableList_ = constraints_.getListAttribute("fme_feature_type");
      metadataList_ = new ArrayList<>();

      // Only certain metadata attributes are supported; these should match
      // the ones listed in getProperties.

      ArrayList<String> attrNames = new ArrayList<>();

      constraints_.getAllAttributeNames(attrNames);
     
      for (int i = 0; i < attrNames.size(); ++i)
      {
        String attrName = attrNames.get(i);
        
        if(    attrName.equals("fme_geometry") 
            || attrName.equals("fme_num_entries")
            || attrName.equals("fme_feature_identifier")
            || attrName.equals("fme_dimension")
            || attrName.equals("fme_contains_spatial_column")
            || attrName.equals("fme_extents"))
          
        {
          metadataList_.add(attrName);  //only attributes found in the IFMEFeature are added to the metadata list    
        }
      }

      // If no specific metadata was requested, store all supported metadata names.
      
      if (metadataList_.size() == 0)
      {
        // This is the default when the constraints name none of the supported items. Optional
        // items are included only when the helper supports them.
        metadataList_.add("fme_geometry");
        
        if(backendHelper_.isNumEntriesSupported())
        {
          metadataList_.add("fme_num_entries");
        }
        
        if(backendHelper_.isFeatureIdentifierSupported())
        {
          metadataList_.add("fme_feature_identifier");
        }
        
        metadataList_.add("fme_contains_spatial_column");
        metadataList_.add("fme_dimension");

        if (backendHelper_.isExtentMetadataSupported()) 
        {
          metadataList_.add("fme_extents");
        }
      }
    } // end of fme_metadata
    
    // Execute-sql search property.

    else if (fme_search_type.equals("fme_execute_sql"))
    {
      // The only property is the sql statement.

      executeSQL_ = constraints_.getStringAttribute("fme_sql_statement");
      hasExecuteSQL_ = true;
      useAutoCommit_ = false; // A new transaction is begun after a custom update or create statement
    }

    else if (fme_search_type.equals("fme_schema_from_query"))  //return the schema from a query substitution
    {
      // Like execute-sql, the only property is the sql statement, but only
      // the schema of its result is returned.
      executeSQL_ = constraints_.getStringAttribute("fme_sql_statement");
      // hasExecuteSQL_ and useAutoCommit_ keep their reset values, so readHelper takes the
      // schema-only path.
      isReadSchemaFromQuery_ = true;
    }

    // Database-join search property.

    else if (fme_search_type.equals("fme_db_join"))
    {
      // The property "fme_feature_type" names the table to join against.

      String feature_type = constraints_.getStringAttribute("fme_feature_type{0}");

      // The first part of the SQL statement is "SELECT <selectcol1>, <selectcol2>, ...".
      // If the SELECT line is empty, we return all columns.

      String select_list = "SELECT ";

      List<String> cols = constraints_.getListAttribute("fme_select_columns");
      
      if (cols.size() == 0)
        select_list += "*";
      else
      {
        for (int i = 0; i < cols.size(); i++)
        {
          if (i > 0)
            select_list += ",";
          select_list += backendHelper_.escapeAndQuoteIdentifier(cols.get(i));
        }
      }

      // The second part of the SQL statement is "FROM <feature_type>".

      String from_list = select_list+" FROM ";
      // Table and column names go through the helper's quoting. Key values always become quoted
      // string literals, so with key columns id and name and values 7 and x the filter reads id =
      // '7' AND name = 'x', quoted as the helper does.
      from_list += JdbcCommon.escapeAndQuoteTableName(feature_type, backendHelper_);

      // The final part of the SQL statement is "WHERE col1 = 'value1' AND ...".
      String joinQuery = from_list+" WHERE ";
      List<String> whereCols = constraints_.getListAttribute("fme_key_columns");
      List<String> whereVals = constraints_.getListAttribute("fme_key_values");

      // Values are paired with columns by position.
      for (int i = 0; i < whereCols.size(); i++)
      {
        if (i > 0)
          joinQuery += " AND ";
        joinQuery += backendHelper_.escapeAndQuoteIdentifier(whereCols.get(i)) + " = ";
        joinQuery += "'"+JdbcCommon.escapeStringLiteral(whereVals.get(i))+"'";
      }
      executeSQL_ = joinQuery;
      hasExecuteSQL_ = true;
    } // end of fme_db_join
    else
    {
      // Unsupported search type.
      logger_.logMessage(930004, 2, fme_search_type);
      throw new Exception();
    }
    // Before open there is no connection; open applies useAutoCommit_ when it connects.
    if(jdbcConnection_ != null)
    {
      boolean connectionAutocommit = jdbcConnection_.getAutoCommit();
      if(useAutoCommit_ != connectionAutocommit)
      {
        if(useAutoCommit_ && !connectionAutocommit)
        {
          // we are switching to auto commit and the previous mode was not auto commit,
          // then commit pending transactions if any
          jdbcConnection_.commit();
        }
        // Switching to auto-commit commits first, so work from an earlier execute-sql is kept.
        backendHelper_.setAutoCommit(jdbcConnection_, useAutoCommit_);
      }
    }
  }

  // Query for the number of rows contained in a single named feature table.

  private long getRowCount(String tableName, IFMEFeature feature)
  {
    // The count goes onto the feature as fme_num_entries and the returned value stays 0. A failed
    // count logs a warning and leaves the attribute unset.
    long result = 0;
    
    try
    {
      String query = "SELECT COUNT(*) FROM ";
      query += JdbcCommon.escapeAndQuoteTableName(tableName, backendHelper_);

      try (Statement statement = backendHelper_.createStatement(queryTimeout_);
           ResultSet resultSet = statement.executeQuery(query))
      {
        // COUNT(*) always yields exactly one row.
        resultSet.next();
        // Save the result row count as the fme_num_entries metadata. 
        feature.setLongAttribute("fme_num_entries", resultSet.getLong(1));
      }
    }
    catch (Exception e)
    {
      logger_.logMessage(930005, 1, e.getMessage());
    }

    return result;
  }

  private void getExtentMetadata(TableSchema tableSchema, String tableName, IFMEFeature feature) throws Exception
  {
    String geomName = "";
    String query = "";
    
    // Add the extent/bounding box of all features in a table.  If this is not
    // supported by the JDBC connection, catch the exception and skip it.  If
    // the table has no features, also skip this step.

    try
    {
      ArrayList<String> geomNames = backendHelper_.getSpatialColNamesFromSchema(tableSchema);
      if (geomNames.isEmpty())
        return;
      // More than one geometry column is caught below and logged as a warning, and no extents are
      // set.
      if (geomNames.size() > 1)
        throw new Exception("Multiple geometry columns found in table " + tableName);
      geomName = geomNames.get(0);

      query = backendHelper_.getExtentsQuery(tableName, geomName, tableSchema.getTypeName(geomName), jdbcConnection_);
      try (    Statement statement = backendHelper_.createStatement(queryTimeout_);
               ResultSet resultSet = statement.executeQuery(query))
      {
        // No rows returned, so no extents.
        if (!resultSet.next())
        {
          return;
        }

        // Any null X/Y bound means there are no usable extents.
        double minX = resultSet.getDouble(1);
        if (resultSet.wasNull()) return;

        double minY = resultSet.getDouble(2);
        if (resultSet.wasNull()) return;

        double maxX = resultSet.getDouble(3);
        if (resultSet.wasNull()) return;

        double maxY = resultSet.getDouble(4);
        if (resultSet.wasNull()) return;

        // Z range is optional.
        boolean is3D = true;
        double minZ = 0;
        double maxZ = 0;

        // Columns 5 and 6 hold the Z range. If the query has only four columns, getDouble throws
        // and the extents stay 2D.
        try
        {
          minZ = resultSet.getDouble(5);
          if (resultSet.wasNull())
          {
            is3D = false;
          }
          else
          {
            maxZ = resultSet.getDouble(6);
            if (resultSet.wasNull())
            {
              is3D = false;
            }
          }
        }
        catch (SQLException e)
        {
          is3D = false;
        }

        // Save the result bounding box as the fme_extents metadata.

        feature.setDoubleAttribute("fme_min_x", minX);
        feature.setDoubleAttribute("fme_min_y", minY);
        feature.setDoubleAttribute("fme_max_x", maxX);
        feature.setDoubleAttribute("fme_max_y", maxY);

        // The query succeeded, so create the fme_extents geometry as a rectangle
        // based on the results.

        IFMEGeometryTools geomTools = session_.getGeometryTools();
        IFMELine line;

        if (is3D)
        {
          feature.setDoubleAttribute("fme_min_z", minZ);
          feature.setDoubleAttribute("fme_max_z", maxZ);
          // The ring is closed with five points. For bounds 0, 0, 10, 5 it runs (0,0), (0,5),
          // (10,5), (10,0), (0,0). Z is minZ at the first, second and last points and maxZ at the
          // third and fourth.
          line = geomTools.createLineXYZ(
              5, new double[]{minX, minX, maxX, maxX, minX}, new double[]{minY, maxY, maxY, minY, minY}, new double[]{minZ, minZ, maxZ, maxZ, minZ});
        }
        else
        {
          line = geomTools.createLineXY(
              5, new double[]{minX, minX, maxX, maxX, minX}, new double[]{minY, maxY, maxY, minY, minY});
        }

        feature.setGeometry(geomTools.createPolygonByCurve(line));
        geomTools.dispose();
      }
    }
  
    // This can happen legitimately.
  
    catch (Exception e)
    {
      // In the warning the geometry column appears as ".name" after the table. It is empty when
      // the failure came before the column was known.
      if (!geomName.isEmpty())
        geomName = "." + geomName;
      logger_.logMessage(930043, 1, tableName, geomName, e.getMessage());
    }
  }

  private void getDimension(TableSchema tableSchema, IFMEFeature feature) {
    for (ColumnMetadata column: tableSchema.getColumns())
    {
      if (column.isSpatial_())
      {
        // fme_dimension is set only when a spatial column exists; otherwise it stays unset.
        feature.setIntAttribute("fme_dimension", backendHelper_.getFeatureTypeDimension());
        return;
      }
    }
  }

  private void getContainsSpatialColumn(TableSchema tableSchema, IFMEFeature feature)
  {
    for (ColumnMetadata column: tableSchema.getColumns())
    {
      if (column.isSpatial_())
      {
        feature.setBooleanAttribute("fme_contains_spatial_column", true);
        return;
      }
    }

    feature.setBooleanAttribute("fme_contains_spatial_column", false);
  }

  //***************************************************************************
  //* FeatureType                                                             *
  //***************************************************************************

  public static class FeatureType
  {
    /**
     * These are filled from the DEF lines, with columns in DEF order. whereClause_ holds the
     * decoded jdbc_where_clause, or null when there is none.
     */
    private final List<String> columns_;
    private String whereClause_;

    public FeatureType()
    {
      columns_ = new ArrayList<>();
    }

    public List<String> getColumns_()
    {
      return columns_;
    }

    public String getWhereClause_()
    {
      return whereClause_;
    }
  }
}
