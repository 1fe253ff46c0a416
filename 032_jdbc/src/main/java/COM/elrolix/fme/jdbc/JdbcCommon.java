package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import lombok.Data;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Static helpers for reading mapping-file directives, running begin and end SQL, opening and
 * logging connections, and quoting names and literals.
 */
public class JdbcCommon {
   private static final String kJDBC_CONNECTION_PREFIX = "jdbc:";
   /**
    * The mask has a fixed length, so the log never shows how long the hidden value was.
    */
   private static final String MASK = "************";

   // BEGIN_SQL/END_SQL constants
   private static final String kFMESQLDelimiter = "FME_SQL_DELIMITER";

   /**
    * One statement to run. When waiveErrors_ is set, a failure is logged and skipped instead of
    * thrown.
    */
   static class SQLDirective {
      private String sqlString_;
      private boolean waiveErrors_;

      public SQLDirective(String sqlString, boolean waiveErrors) {
         sqlString_ = sqlString;
         waiveErrors_ = waiveErrors;
      }

      public String getSQLString() {
         return sqlString_;
      }

      public boolean waiveErrors() {
         return waiveErrors_;
      }
   }

   // Helper function. Returns a string identifying the SQLType based on a type 
   // code from java.sql.Types. If the type has no name, "UNKNOWN"
   // is returned.
   public static String getSqlType(int sqlTypeCode) {
      String sqlTypeName;
      try {
         sqlTypeName = JDBCType.valueOf(sqlTypeCode).getName();
      } catch (IllegalArgumentException e) {
         sqlTypeName = null;
      }
      return sqlTypeName != null ? sqlTypeName : "UNKNOWN";
   }

   /**
    Fetches the string mapping string directive with the specified name,
    or defaultValue if no such directive exists.
    */
   public static String getStringDirective(IFMEMappingFile mf, String key, String defaultVal) {
      String val;
      // Any exception from fetchString yields defaultVal; a value that is present but empty is
      // returned unchanged.
      try {
         val = mf.fetchString(key);
      } catch (Exception e) {
         // Use default value
         val = defaultVal;
      }
      return val;
   }

   public static String getWwjdStringDirective(IFMEMappingFile mf, IFMESession session, String key, String defaultVal) {
      // Decoding happens after the default is applied, so defaultVal is decoded too.
      return session.decodeFromFMEParsableText(getStringDirective(mf, key, defaultVal));
   }

   public static String getTrimmedWwjdStringDirective(IFMEMappingFile mf, IFMESession session, String key, String defaultVal) {
      return getWwjdStringDirective(mf, session, key, defaultVal).trim();
   }

   /**
    Executes all _BEGIN_SQL directives.
    */
   public static void executeBeginSQL(IFMEMappingFile mf, IFMESession session, JdbcLogger logger, Connection conn,
      JdbcBackendHelper backendHelper) throws SQLException {
      // Directives run in order. A failure that is not waived stops the rest and propagates, and
      // nothing is committed here.
      executeSQLDirectives(getBeginSQLDirectives(mf, session, logger), conn, logger, backendHelper, 932961);
   }

   /**
    Executes all _END_SQL directives.
    */
   public static void executeEndSQL(IFMEMappingFile mf, IFMESession session, JdbcLogger logger, Connection conn,
      JdbcBackendHelper backendHelper) throws SQLException {
      executeSQLDirectives(getEndSQLDirectives(mf, session, logger), conn, logger, backendHelper, 932962);
      // Reached only when every end statement succeeded or had its failure waived.
      commitIfSupported(conn);
   }

   /*
    Executes a list of SQL statements. logMsgCode is the message to log when a
    statement successfully executes.
    */
   private static void executeSQLDirectives(List<SQLDirective> sqlDirectives, Connection conn, JdbcLogger logger,
      JdbcBackendHelper backendHelper, final int logMsgCode) throws SQLException {
      // Log and execute statements
      for (SQLDirective directive: sqlDirectives) {
         String sqlString = directive.getSQLString();
         // Empty entries are skipped without logging, e.g. from "a;;b" or a lone "-".
         if (sqlString.isEmpty()) {
            continue;
         }

         try {
            int updateCount = executeSQLDirective(directive, logger, conn, backendHelper);
            logger.logMessage(logMsgCode, 0, sqlString, updateCount);
         } catch (SQLException ex) {
            // Every failure is logged; only the severity depends on the waive flag.
            int level = directive.waiveErrors() ? 0 : 2;
            logger.logMessage(932963, level, sqlString, ex.getMessage());
            if (directive.waiveErrors()) {
               // ignore exception
               continue;
            }
            if (sqlString.contains(";")) {
               // may not be supported in this situation
               logger.logMessage(932960, 1, sqlString);
            }
            throw ex;
         }
      }
   }

   /**
    Runs the SQL directive with logging, and returns the update count for that
    directive.
    Throws a SQLException if an error occurs in the SQL.
    */
   private static int executeSQLDirective(SQLDirective directive, JdbcLogger logger, Connection conn, JdbcBackendHelper backendHelper)
      throws SQLException {
      int updateCount = -1;
      // The count is read inside the try block because it must come from the still-open Statement.
      try (Statement stmt = conn.createStatement()) {
         String sqlString = directive.getSQLString();

         // Either way the count comes from getUpdateCount, which by JDBC is -1 when the statement
         // produced a result set.
         if (backendHelper.useExecuteUpdate(sqlString)) {
            stmt.executeUpdate(sqlString);
         } else {
            stmt.execute(sqlString);
         }

         // Execution didn't throw exception
         updateCount = stmt.getUpdateCount();
      }

      return updateCount;
   }

   /**
    Gets the list of the _BEGIN_SQL SQL directives.
    Treats any specified SQL as one SQL string. Will parse out multiple SQL
    statements if FME_SQL_DELIMITER is specified.
    */
   private static List<SQLDirective> getBeginSQLDirectives(IFMEMappingFile mf, IFMESession session, JdbcLogger logger) {
      return getSQLDirectives(mf, session, "_BEGIN_SQL", logger);
   }

   private static List<SQLDirective> getEndSQLDirectives(IFMEMappingFile mf, IFMESession session, JdbcLogger logger) {
      return getSQLDirectives(mf, session, "_END_SQL", logger);
   }

   /**
    Returns all SQL directives in directivesName. Directives that start with "-"
    will not throw Exceptions when executed.
    */
   private static List<SQLDirective> getSQLDirectives(IFMEMappingFile mf, IFMESession session, String directivesName,
      JdbcLogger logger) {
      // The empty default makes an absent directive give an empty list.
      String wwjdDecodeSQL = getWwjdStringDirective(mf, session, directivesName, "");
      List<SQLDirective> sqlDirectives = new ArrayList<>();

      // Return empty vector if nothing is specified.
      if (wwjdDecodeSQL.isEmpty()) {
         return sqlDirectives;
      }

      // Without the token, the whole value is one statement, even if it holds semicolons.
      if (!wwjdDecodeSQL.startsWith(kFMESQLDelimiter)) {
         sqlDirectives.add(getSQLDirectiveFromDirectiveString(wwjdDecodeSQL));
      } else {
         // SQL statements separated by delimiter
         sqlDirectives = getSQLDirectivesFromWwjdDecodedString(wwjdDecodeSQL);
      }

      return sqlDirectives;
   }

   /**
    Parses WWJD-decoded string wwjdSQL for SQLDirectives separated by the
    delimiter character that follows kFMESQLDelimiter.
    */
   private static List<SQLDirective> getSQLDirectivesFromWwjdDecodedString(String wwjdSQL) {
      // Only that single character acts as separator; the rest of the text is split on it.
      char delimiterChar = getSQLDelimiter(wwjdSQL);
      List<SQLDirective> sqlDirectives = new ArrayList<>();
      String[] split = wwjdSQL.split(Pattern.quote(String.valueOf(delimiterChar)));

      // Index 0 holds the token text before the first separator, so it is skipped. String.split
      // drops trailing empty entries.
      for (int i = 1; i < split.length; ++i) {
         sqlDirectives.add(getSQLDirectiveFromDirectiveString(split[i]));
      }

      return sqlDirectives;
   }

   /**
    Returns the SQL directive in parseMe. Will set the ignoreErrors flag if
    parseMe starts with "-".
    */
   private static SQLDirective getSQLDirectiveFromDirectiveString(String parseMe) {
      SQLDirective sqlDirective = null;
      // Trimming comes before the "-" check, so " -x" is waived too. The text after "-" is not
      // trimmed again, so "- DROP t" runs " DROP t".
      parseMe = parseMe.trim(); // Remove meaningless surrounding whitespace

      // Add SQL to list, check whether errors should be ignored
      if (waiveErrors(parseMe)) {
         String noErrorPrefix = parseMe.substring(1); // Remove "-" prefix
         sqlDirective = new SQLDirective(noErrorPrefix, true);
      } else {
         sqlDirective = new SQLDirective(parseMe, false);
      }

      return sqlDirective;
   }

   /**
    Returns the delimiter character for the SQL given.
    */
   private static char getSQLDelimiter(String str) {
      String delimiterStr = str.split(kFMESQLDelimiter)[1].trim();
      return delimiterStr.charAt(0);
   }

   /**
    Fetches the integer mapping string directive with the specified name,
    or defaultVal if no such directive exists.
    */
   public static int getIntDirective(IFMEMappingFile mf, String key, Integer defaultVal) {
      // A directive value that is not an integer makes parseInt throw NumberFormatException.
      String val = getStringDirective(mf, key, defaultVal.toString());
      return Integer.parseInt(val);
   }

   /**
    Fetches the double mapping string directive with the specified name,
    or defaultVal if no such directive exists.
    */
   public static double getDoubleDirective(IFMEMappingFile mf, String key, Double defaultVal) {
      String val = getStringDirective(mf, key, defaultVal.toString());
      return Double.parseDouble(val);
   }

   /**
    Fetches information about the given Connection from the database.
    Logs this info, including the location of the given Connection's class
    on disk.
    */
   private static void logDatabaseDetails(Connection conn, JdbcLogger logger) throws Exception {
      // Logs the class name and the jar or directory it was loaded from.
      logger.logMessage(930028, 0,
          "Connection", conn.getClass().getName(),
          conn.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

      // log db metadata
      DatabaseMetaData metaData = null;
      // Any exception while reading metadata is logged and swallowed, so it never fails the
      // connection.
      try {
         metaData = conn.getMetaData();

         int jdbcMajorVersion = metaData.getJDBCMajorVersion();
         int jdbcMinorVersion = metaData.getJDBCMinorVersion();
         logger.logMessage(930020, 0,
             metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion(),
             metaData.getDriverName(), metaData.getDriverVersion(), jdbcMajorVersion, jdbcMinorVersion);
      } catch (Exception e) {
         // catch generic exception as fetching the metadata might throw driver-specific runtime exceptions
         logger.logMessage(932956, 0, e.getMessage());
      }
   }

   /**
    Returns an instance of the given JDBC driver class, or null if it cannot
    be loaded. Rethrows an UnsupportedClassVersionError after logging it.
    */
   private static Driver loadDriver(String jdbcClassName, JdbcLogger logger) {
      logger.logMessage(930026, 0, jdbcClassName);

      Driver driver = null;
      try {
         // Other load or instantiation exceptions are logged and yield null.
         // UnsupportedClassVersionError is an Error, so only its own catch sees it.
         driver = (Driver)Class.forName(jdbcClassName).newInstance();
      } catch (UnsupportedClassVersionError e) {
         // detect the problem
         String classVersion = "?";
         try {
               // example exception message: Unsupported major.minor version 52.0
               String[] partsOnSpaces = e.getMessage().split(" ");
               String lastPart = partsOnSpaces[partsOnSpaces.length - 1];
               String[] partsOnDots = lastPart.split("\\.");
               if (partsOnDots.length > 0) {
                  classVersion = partsOnDots[0];
               }
         } catch (Exception ex) {
            // ignore parse error
         }
         String classJavaVersion = "?";
         // Only class versions 52 and 53 map to a Java release; any other version is logged as
         // "?".
         switch (classVersion) {
            case "52":
               classJavaVersion = "1.8";
               break;
            case "53":
               classJavaVersion = "1.9";
               break;
            default:
         }
         // log the problem
         logger.logMessage(930047, 2, jdbcClassName, classJavaVersion, classVersion,
               System.getProperty("java.specification.version"));
         // rethrow exception
         throw e;
      } catch (Exception e) {
         logger.logMessage(930024, 1, jdbcClassName, e.getMessage());
      }

      return driver;
   }

   /**
    Opens a connection to the database at the given URL and logs information about the driver.
    */
   public static Connection openConnection(String jdbcURL, Properties props, String jdbcClassName, JdbcLogger logger,
      boolean maskPasswordInLog) throws Exception {
      // Built before validation, so even the rejection message is masked.
      final String connectionStringForLog = getConnectionStringForLog(maskPasswordInLog, jdbcURL);

      if(!isConnectionStringValid(jdbcURL)) {
         logger.logMessage(930045, 2, connectionStringForLog);
         throw new IllegalArgumentException("Connection string: '" + connectionStringForLog + "' doesn't start with '" +
                                            kJDBC_CONNECTION_PREFIX + "'");
      }

      boolean isDriverSpecified = (null != jdbcClassName) && (jdbcClassName.length() > 0);
      Driver dr = null;
      if (isDriverSpecified) {
         dr = loadDriver(jdbcClassName, logger);
      }
      // From here on the flag means a driver instance exists. A name that failed to load counts as
      // unspecified, and the DriverManager lookup is used.
      isDriverSpecified = (dr != null); // jdbcClassName may be misspelled, yet valid driver exists

      logConnection(connectionStringForLog, props, logger);

      Connection conn = null;
      try {
         // Fall back to the DriverManager when no driver class was loaded
         if (null == dr) {
            // Throws SQLException when no registered driver accepts the URL, which goes through
            // the catch below.
            dr = DriverManager.getDriver(jdbcURL);
         }

         logger.logMessage(930028, 0,
            "Driver", dr.getClass().getName(),
            dr.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
         conn = dr.connect(jdbcURL, props);
      } catch (SQLException sqle) {
         if (sqle.getCause() instanceof UnknownHostException) {
            logger.logMessage(930000, 2, connectionStringForLog);
         } else if (!isDriverSpecified) {
            // if the exception is from the driver-manager we didn't call through to the driverImpl
            StackTraceElement[] stackTrace = sqle.getStackTrace();
            // A top stack frame outside DriverManager means the driver itself raised the error, so
            // the extra message is logged first.
            if ((stackTrace.length > 0) && (!"java.sql.DriverManager".equals(stackTrace[0].getClassName()))) {
               logger.logMessage(930035, 1);
            }
            logger.logMessage(930037, 1);
         }
         throw sqle;
      }

      // Client info is set before metadata logging, and its failures never stop the connection.
      setApplicationName(conn, logger);

      // close the connection if logging its details fails with an SQLException
      try {
         // Only an SQLException closes the connection before rethrowing.
         logDatabaseDetails(conn, logger);
      } catch (SQLException sqle) {
         conn.close();
         throw sqle;
      }

      return conn;
   }

   private static boolean isConnectionStringValid(String connectionString) {
      return connectionString.startsWith(kJDBC_CONNECTION_PREFIX);
   }

   /**
    * Returns the connection string for logging. When masking, everything after the subprotocol is replaced by a mask.
    * For example: jdbc:mysql://someHost:someport/someDatabase
    * @param maskPasswordInLog indicates if the connection string should be masked in the returned string
    * @param jdbcURL parameter which may be only partial content
    * @return the connection string, or its prefix followed by the mask where applicable
    */
   private static String getConnectionStringForLog(boolean maskPasswordInLog, String jdbcURL) {
      if(!maskPasswordInLog) {
         return jdbcURL;
      }

      // A URL without "jdbc:" is masked entirely.
      if(!isConnectionStringValid(jdbcURL)) {
         return MASK;
      }

      int startOfAuthority = jdbcURL.indexOf(':', kJDBC_CONNECTION_PREFIX.length());
      int endOfPartBeforePwd = startOfAuthority != -1 ? startOfAuthority + 1 : kJDBC_CONNECTION_PREFIX.length();
      return jdbcURL.substring(0, endOfPartBeforePwd) + MASK;
   }

   /**
    Outputs an INFORM message with all connection properties.
    */
   private static void logConnection(String jdbcURL, Properties props, JdbcLogger logger) {

      // Clone so the caller's properties are left untouched, and mask sensitive values.
      final String[] sensitiveProperties = {"password", "OAuthAccessToken"};

      // Keys are matched case-sensitively, so only these exact names are masked.
      Properties clonedProps = (Properties)props.clone();
      for (String key : sensitiveProperties) {
         if (clonedProps.getProperty(key) != null) {
            String maskString = MASK;
            clonedProps.setProperty(key, maskString);
         }
      }

      logger.logMessage(930025, 0, jdbcURL, clonedProps);
   }

   /**
    For drivers that require it, will set the ApplicationName client info
    property so that the database administrator can see what application is
    connected. Any error is ignored.
    */
   private static void setApplicationName(Connection conn, JdbcLogger logger) {
      final String kApplicationName = "ApplicationName";
      final String kApplicationValue = "Safe Software FME";

      try {
         // Throwable is caught so that Errors from the driver are ignored as well as exceptions.
         ResultSet cip = conn.getMetaData().getClientInfoProperties();
         try (ResultSet infoProps = cip) {
            while (infoProps.next()) {
               String propName = infoProps.getString(1);
               // The name is matched ignoring case, and the name the driver reported is used when
               // setting it.
               if (propName.equalsIgnoreCase(kApplicationName)) {
                  conn.setClientInfo(propName, kApplicationValue);
                  break;
               }
            }
         }
      } catch (Throwable e) {
         // do nothing
      }
   }

   /**
    Returns the table name composed of catalog.schema.tablename, with all parts properly
    escaped and quoted.
    */
   public static String escapeAndQuoteTableName(String tableName, JdbcBackendHelper backendHelper) throws SQLException {
      String escapedTableName;
      String qualifiedTableName = "";

      // Splits at the first dot only. "a.b.c" gives schema "a" and table "b.c" quoted as one
      // identifier, and ".t" quotes only "t".
      String[] split = tableName.split("\\.", 2);
      if (split.length == 2) {
         // schema.table or catalog.schema
         if (split[0].length() > 0) {
            // schema.table
            String escapedSchema = backendHelper.escapeAndQuoteIdentifier(split[0]);
            qualifiedTableName += escapedSchema + ".";
         }
         escapedTableName = qualifiedTableName + backendHelper.escapeAndQuoteIdentifier(split[1]);

      } else {
         // no catalog or schema to process, just the table name
         escapedTableName = backendHelper.escapeAndQuoteIdentifier(tableName);
      }

      return escapedTableName;
   }

   //
   // Returns the specified string with all occurrences of single quote replaced by two single quotes.
   // Use this when embedding your own strings inside an SQL string literal
   // to avoid problems when a string contains single quotes.
   //
   public static String escapeStringLiteral(String inString) {
      // Only single quotes are doubled, e.g. it's becomes it''s.
      return inString.replace("'", "''");
   }

   /**
    Returns the input string with all occurrences of the search string wildcards
    ("_" and "%") escaped with the database's search string escape.
    */
   public static String escapeSearchString(String inString, Connection conn) throws Exception {
      // Each "_" and "%" gets the driver's escape prefixed. With "\" as escape, "a_b%" becomes
      // "a\_b\%".
      String escapeChar = conn.getMetaData().getSearchStringEscape();
      return inString.replace("_", escapeChar + '_').replace("%", escapeChar + '%');
   }

   /**
    Contains a geometry and a coordinate system string. Note that the geometry may be null.
    */
   @Data
   public static class GeomAndCoordSys {
      private final IFMEGeometry geom_;
      private final String coordSys_;

   }

   /**
    Tries to get the geometry of the given feature with the given partName.
    If the geometry isn't an FME Aggregate, or its MultipleGeometryFlag is false,
    the geometry of the feature is returned.
    Otherwise the GeomAndCoordSys.geom_ of the GeomAndCoordSys returned will be the part
    with the given partName. If no such part is found, the geometry is set to null
    and the coordinate system to the empty string.
    The coordinate system will be set to the value of the Coordsys attribute
    of the part specified by the partName.
    */
   public static GeomAndCoordSys getGeometryAndCoordSys(IFMEFeature feature, String partName) {
      // A geometry that is not a multiple-geometry aggregate keeps the feature's own geometry and
      // coordinate system.
      IFMEGeometry geometry = feature.getGeometry();
      IFMEGeometry geom_ = geometry;
      String coordSys = feature.getCoordSys();

      // Multiple geometry aggregates only
      if (geometry instanceof IFMEAggregate && ((IFMEAggregate) geometry).getMultipleGeometryFlag()) {
         // Reset so that no matching part yields a null geometry and "".
         geom_ = null;
         coordSys = "";
         IFMEAggregate aggregate = (IFMEAggregate) geometry;

         // get part with the same name from the aggregate
         for (int i = 0; i < aggregate.numParts(); i++) {
            IFMEGeometry part = aggregate.getPartAt(i);
            String partGeometryName;
            try {
               // A part whose name cannot be read is skipped.
               partGeometryName = part.getName();
            } catch (FMEException ex) {
               continue;
            }

            // The first part with an exactly equal name wins.
            if (partName.equals(partGeometryName)) {
               geom_ = part;
               try {
                  // If the attribute cannot be read, coordSys stays "".
                  coordSys = part.getAttributeString("Coordsys");
               } catch (FMEException ex) {
                  /* ignore exceptions */
               }
               break;
            }
         }
      }

      return new GeomAndCoordSys(geom_, coordSys);
   }

   public static boolean waiveErrors(String sqlStatement) {
      // Only the first character is checked with no trimming, so callers trim first.
      return sqlStatement.startsWith("-");
   }

   public static void commitIfSupported(Connection conn) throws SQLException {
      // Commits only in manual-commit mode and when the database reports transaction support;
      // otherwise nothing happens.
      if (!conn.getAutoCommit() && conn.getMetaData().supportsTransactions()) {
         conn.commit();
      }
   }
}
