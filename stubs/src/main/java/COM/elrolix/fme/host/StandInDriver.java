/*
 * Stand-in for the vendor database servers and their JDBC drivers (not bundled; the formats name a
 * fixed vendor URL). One java.sql.Driver, registered in META-INF/services/java.sql.Driver, accepts the
 * vendor URL prefixes in kVendors and hands each URL to an H2 in-memory database named after its host
 * and database (kept alive for the JVM), in the nearest H2 mode. Each vendor has the SQL that prepares
 * a connection, the rewrites its formats' own SQL needs (regular expression, replacement; applied in
 * order) and the vendor type names that ResultSetMetaData answers instead of H2's. The user and password
 * are not checked. A vendor is added with one entry in kVendors.
 * As a SERVER of the runner, start(url, sql...) runs the given SQL on that database first (its content).
 */
package COM.elrolix.fme.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbc.JdbcConnection;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public class StandInDriver implements Driver
{
   /** A vendor: URL prefix, H2 mode, setup SQL (${db} is the database), rewrites, type names "H2=vendor;...". */
   record Vendor(String prefix, String mode, String[] setup, String[] rewrites, String typeNames)
   {
      Map<String, String> types()
      {
         Map<String, String> m = new HashMap<>();
         for (String pair : typeNames.split(";"))
            if (!pair.isEmpty())
               m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
         return m;
      }
   }

   private static final String[] kNone = {};

   /** Lookahead: the match stands outside quotes (an even number of ' follows). */
   private static final String kOutsideQuotes = "(?=(?:[^']*'[^']*')*[^']*$)";

   /** Db2 and Ingres long character columns, written "long varchar" (also long nvarchar, long vargraphic). */
   private static final String kLongType = "(?i)\\blong (?:n?varchar|vargraphic)\\b";

   /** Geometry functions the rewrites call (see envelopeCoord and pointCoord). */
   private static final String[] kFunctions = {
      "CREATE ALIAS IF NOT EXISTS ENVELOPE_COORD FOR 'COM.elrolix.fme.host.StandInDriver.envelopeCoord'",
      "CREATE ALIAS IF NOT EXISTS POINT_COORD FOR 'COM.elrolix.fme.host.StandInDriver.pointCoord'" };

   /** Geometry from (E)WKB with the given SRID, and the SRID of a geometry (see geometryWithSrid, geometrySrid). */
   private static final String[] kSridFunctions = {
      "CREATE ALIAS IF NOT EXISTS GEOMETRY_WITH_SRID FOR 'COM.elrolix.fme.host.StandInDriver.geometryWithSrid'",
      "CREATE ALIAS IF NOT EXISTS GEOMETRY_SRID FOR 'COM.elrolix.fme.host.StandInDriver.geometrySrid'" };

   /** SQL Server batches: DECLARE/SET of geometry variables, STGeomFromText, STIntersects, EnvelopeAggregate, STPointN. */
   private static final String[] kMssqlRewrites = {
      "(?i)DECLARE @\\w+ \\w+", "",
      "(?i)\\w+::STGeomFromText\\(('[^']*'), \\(SELECT TOP 1 [^()]*\\)\\)", "CAST($1 AS GEOMETRY)",
      "(\\[[^\\]]*\\])\\.STIntersects\\((@\\w+)\\) = 1", "$1 && $2",
      "(?i)\\w+::EnvelopeAggregate\\(", "ENVELOPE(",
      "(@\\w+)\\.STPointN\\((\\d)\\)\\.(\\w+)", "POINT_COORD($1, $2, '$3')",
      "(?i)\\bgeography\\b(?!\\])", "GEOMETRY" };

   /** SAP HANA: row/column tables, ST_GEOMETRY(srid) columns, EWKB in and out, ST_Intersects, ST_XMin..., SRS table. */
   private static final String[] kHanaRewrites = {
      "(?i)CREATE (ROW|COLUMN) TABLE", "CREATE TABLE",
      "(?i)\\bST_GEOMETRY\\(\\d+\\)", "GEOMETRY",
      "(?i)ST_GeomFromEWKB\\(\\?\\)", "?",
      "(?i)(\"[^\"]*\")\\.ST_AsEWKB\\(\\)", "$1",
      "(?i)(\"[^\"]*\")\\.ST_Intersects\\(NEW ST_Polygon\\(('[^']*')(?:, \\d+)?\\)\\) = 1", "$1 && CAST($2 AS GEOMETRY)",
      "(?i)(\"[^\"]*\")\\.ST_([XYZ]M[a-z]{2})\\(\\)", "ENVELOPE_COORD($1, '$2')" };

   private static final String[] kHanaSetup = { kFunctions[0],
      "CREATE TABLE IF NOT EXISTS ST_SPATIAL_REFERENCE_SYSTEMS (SRS_ID INT PRIMARY KEY, ORGANIZATION VARCHAR(64), "
         + "ORGANIZATION_COORDSYS_ID INT, DEFINITION VARCHAR(4000), TRANSFORM_DEFINITION VARCHAR(4000), ROUND_EARTH VARCHAR(5))",
      "MERGE INTO ST_SPATIAL_REFERENCE_SYSTEMS KEY (SRS_ID) VALUES (4326, 'EPSG', 4326, NULL, NULL, 'TRUE')" };

   /** Teradata: LOCKING prefixes, DELETE ... ALL, UNIQUE PRIMARY INDEX, Unicode columns, its types and ST_ methods. */
   private static final String kTdName = "(?:\"(?:[^\"]|\"\")*\"|[\\w$]+)";
   /**
    * A LOCKING statement on its own becomes the no-op CALL 0, and a LOCKING prefix is dropped, so
    * no lock is ever placed. Teradata locks the named table or database for the request.
    */
   private static final String[] kTeradataRewrites = {
      "(?i)^\\s*LOCKING\\s+(?:TABLE\\s+)?" + kTdName + "(?:\\.\\s*" + kTdName + ")?\\s+FOR\\s+\\w+\\s*$", "CALL 0",
      "(?i)^\\s*LOCKING\\s+(?:TABLE\\s+)?" + kTdName + "(?:\\.\\s*" + kTdName + ")?\\s+FOR\\s+\\w+\\s+", "",
      "(?i)^\\s*DELETE\\s+(.+)\\s+ALL\\s*$", "DELETE FROM $1",
      "(?i)\\)\\s*UNIQUE PRIMARY INDEX\\s*\\((.*)\\)\\s*$", ", PRIMARY KEY ($1))",
      "(?i)\\)\\s*PRIMARY INDEX\\s*\\((.*)\\)\\s*$", ")", // a non-unique primary index only spreads the rows
      "(?i)\\s+Character Set Unicode", "",
      "(?i)\\bbyteint\\b", "TINYINT",
      "(?i)\\bvarbyte\\(", "VARBINARY(",
      "(?i)\\bbyte\\(", "BINARY(",
      "(?i)NEW SYSUDTLIB\\.ST_Geometry\\(\\?(?:\\s*,\\s*\\d+)?\\)", "?",
      "(?i)NEW SYSUDTLIB\\.ST_Geometry\\(('[^']*')(?:\\s*,\\s*\\d+)?\\)", "CAST($1 AS GEOMETRY)",
      "(?i)NEW ST_GEOMETRY\\(\\?, \\?\\)", "GEOMETRY_WITH_SRID(?, ?)", // 032: WKB and SRID
      "(?i)NEW SYSUDTLIB\\.ST_Geometry\\(('[^']*'), \"[^\"]*\"\\.ST_SRID\\(\\)\\)", "CAST($1 AS GEOMETRY)",
      "(?i)\"([^\"]*)\", \"\\1\"\\.ST_SRID\\(\\)", "GEOMETRY_WITH_SRID(\"$1\", 0) AS \"$1\", GEOMETRY_SRID(\"$1\") AS \"$1.ST_SRID()\"",
      "(?i)\\bST_GEOMETRY\\b", "GEOMETRY",
      "(?i)(" + kTdName + ")\\.ST_Intersects\\((.*?)\\) = 1", "$1 && $2",
      "(?i)(" + kTdName + ")\\.ST_Mbr\\(\\)\\.([xy]m(?:in|ax))\\(\\)", "ENVELOPE_COORD($1, '$2')" };

   /**
    * The DBCINFO row gives one fixed version whatever database is used, where a Teradata system
    * reports its own release.
    */
   private static final String[] kTeradataSetup = { "CREATE SCHEMA IF NOT EXISTS \"${db}\"", "SET SCHEMA \"${db}\"",
      kFunctions[0], kSridFunctions[0], kSridFunctions[1], "CREATE SCHEMA IF NOT EXISTS DBC",
      "CREATE TABLE IF NOT EXISTS DBC.DBCINFO (INFOKEY VARCHAR(30) PRIMARY KEY, INFODATA VARCHAR(30))",
      "MERGE INTO DBC.DBCINFO KEY (INFOKEY) VALUES ('VERSION', '17.20.03.01')", "CREATE SCHEMA IF NOT EXISTS SYSSPATIAL",
      "CREATE TABLE IF NOT EXISTS SYSSPATIAL.GEOMETRY_COLUMNS (F_TABLE_CATALOG VARCHAR(128), F_TABLE_SCHEMA VARCHAR(128), "
         + "F_TABLE_NAME VARCHAR(128), F_GEOMETRY_COLUMN VARCHAR(128), SRID INTEGER, GEOM_TYPE VARCHAR(30))",
      "CREATE TABLE IF NOT EXISTS SYSSPATIAL.SPATIAL_REF_SYS (SRID INTEGER PRIMARY KEY, AUTH_NAME VARCHAR(256), "
         + "AUTH_SRID INTEGER, SRTEXT VARCHAR(2000), PROJ4TEXT VARCHAR(2000))",
      "MERGE INTO SYSSPATIAL.SPATIAL_REF_SYS KEY (SRID) VALUES (1001, 'EPSG', 4326, 'GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\","
         + "SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433],"
         + "AUTHORITY[\"EPSG\",\"4326\"]]', NULL)" };

   /** Ingres (032): geometry [SRID n] columns, ST_GEOMETRYFROMWKB(wkb, srid), ST_ASBINARY and ST_SRID, its SRS table. */
   private static final String[] kIngresRewrites = { kLongType, "VARCHAR",
      "(?i)\\bgeometry SRID \\d+", "GEOMETRY",
      "(?i)ST_GEOMETRYFROMWKB\\(\\?, \\?\\)", "GEOMETRY_WITH_SRID(?, ?)",
      "(?i)ST_ASBINARY\\((\"[^\"]*\")\\)", "CAST($1 AS VARBINARY)",
      "(?i)ST_SRID\\((\"[^\"]*\")\\)", "GEOMETRY_SRID($1)",
      "(?i)ST_INTERSECTS\\((\"[^\"]*\"), POLYFROMTEXT\\(('[^']*')\\)\\) = 1", "$1 && CAST($2 AS GEOMETRY)",
      "(?i)^SELECT ST_X\\(ST_POINTN\\(b\\.boundary, 1\\)\\).* FROM \\(SELECT ST_BOUNDARY\\(ST_EXTENT\\((\"[^\"]*\")\\)\\) AS boundary FROM (.*)\\) AS b$",
      "SELECT MIN(ENVELOPE_COORD($1, 'XMIN')) AS minX, MIN(ENVELOPE_COORD($1, 'YMIN')) AS minY, MAX(ENVELOPE_COORD($1, 'XMAX')) AS maxX, MAX(ENVELOPE_COORD($1, 'YMAX')) AS maxY FROM $2" };

   private static final String[] kIngresSetup = { kFunctions[0], kSridFunctions[0], kSridFunctions[1],
      "CREATE TABLE IF NOT EXISTS SPATIAL_REF_SYS (SRID INT PRIMARY KEY, AUTH_NAME VARCHAR(256), AUTH_SRID INT, "
         + "SRTEXT VARCHAR(2000), PROJ4TEXT VARCHAR(2000))",
      "MERGE INTO SPATIAL_REF_SYS KEY (SRID) VALUES (4326, 'EPSG', 4326, NULL, NULL)" };

   private static final Vendor[] kVendors = {
      new Vendor("jdbc:sqlserver:", "MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE", kFunctions, kMssqlRewrites, "GEOMETRY=geometry"),
      new Vendor("jdbc:db2:", "DB2", kNone, new String[] { kLongType, "VARCHAR" }, ""),
      new Vendor("jdbc:sap:", "LEGACY", kHanaSetup, kHanaRewrites, "GEOMETRY=ST_GEOMETRY"),
      new Vendor("jdbc:informix-sqli:", "LEGACY;DATABASE_TO_LOWER=TRUE", kNone, new String[] { "(?i)datetime YEAR to FRACTION", "TIMESTAMP",
         "(?i)\\bsmallfloat\\b", "REAL" }, ""),
      new Vendor("jdbc:sybase:Tds:", "MSSQLServer", kNone, kNone, ""),
      new Vendor("jdbc:vdb:", "PostgreSQL;DATABASE_TO_LOWER=TRUE", kNone, kNone, "INTEGER=int;BIGINT=long;CHARACTER VARYING=text;"
         + "CHARACTER=text;REAL=float;DOUBLE PRECISION=double;BOOLEAN=boolean;DECIMAL=decimal;NUMERIC=decimal;DATE=date;"
         + "BINARY LARGE OBJECT=blob"),
      new Vendor("jdbc:teradata:", "LEGACY;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", kTeradataSetup, kTeradataRewrites,
         "CHARACTER=CHAR;CHARACTER VARYING=VARCHAR;BINARY=BYTE;BINARY VARYING=VARBYTE;TINYINT=BYTEINT;REAL=FLOAT;"
         + "DOUBLE PRECISION=FLOAT;NUMERIC=DECIMAL;CHARACTER LARGE OBJECT=CLOB;BINARY LARGE OBJECT=BLOB;"
         + "GEOMETRY=SYSUDTLIB.ST_GEOMETRY"),
      new Vendor("jdbc:awsathena:", "PostgreSQL;DATABASE_TO_LOWER=TRUE", kNone, kNone, ""),
      new Vendor("jdbc:ingres:", "Regular", kIngresSetup, kIngresRewrites, "GEOMETRY=geometry"),
      new Vendor("jdbc:snowflake:", "PostgreSQL", kNone, new String[] { "(?i)\\bGEOGRAPHY\\b", "GEOMETRY", "(?i)\\bnumber\\(", "NUMERIC(",
         "(?i)ST_INTERSECTS\\((\"[^\"]*\"), TO_GEOGRAPHY\\(('[^']*')\\)\\)", "$1 && CAST($2 AS GEOMETRY)" }, "GEOMETRY=GEOGRAPHY"),
      // Cloud Spanner DDL: PRIMARY KEY (...) after the column list; column types INT64, FLOAT64, STRING(n|MAX), BYTES(n).
      new Vendor("jdbc:cloudspanner:", "REGULAR", kNone, new String[] { "\\) PRIMARY KEY (\\([^()]*\\))$", ", PRIMARY KEY $1)",
         "(?i)(?<=\" )int64\\b", "BIGINT", "(?i)(?<=\" )float64\\b", "DOUBLE PRECISION",
         "(?i)(?<=\" )(string|bytes)\\(MAX\\)", "$1", "(?i)(?<=\" )string\\b", "VARCHAR", "(?i)(?<=\" )bytes\\b", "VARBINARY" },
         "BIGINT=INT64;DOUBLE PRECISION=FLOAT64;CHARACTER VARYING=STRING;BINARY VARYING=BYTES;BOOLEAN=BOOL"),
      // LDAP: handed to the in-memory directory's connection (LdapDirectory).
      new Vendor("jdbc:ldap:", "", kNone, kNone, "") };

   static
   {
      try
      {
         DriverManager.registerDriver(new StandInDriver());
      }
      catch (SQLException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   private static Vendor vendor(String url)
   {
      for (Vendor v : kVendors)
         if (url != null && url.startsWith(v.prefix()))
            return v;
      return null;
   }

   @Override
   public boolean acceptsURL(String url)
   {
      return vendor(url) != null;
   }

   /** The database: a DATABASE= or databaseName= setting, else the path after the host, else the property. */
   static String database(String rest, Properties info)
   {
      Matcher m = Pattern.compile("(?i)[/;,?&](?:database|databaseName)=([^;,&]*)").matcher(rest);
      if (m.find())
         return m.group(1);
      m = Pattern.compile("^[^/]*/([^/;,?&:]+)").matcher(rest);
      if (m.find())
         return m.group(1);
      String db = info.getProperty("databaseName", info.getProperty("database", ""));
      return db;
   }

   @Override
   public Connection connect(String url, Properties info) throws SQLException
   {
      Vendor v = vendor(url);
      if (v == null)
         return null;
      if (v.prefix().equals("jdbc:ldap:"))
         return LdapDirectory.connect(url, info);
      String rest = url.substring(v.prefix().length()).replaceFirst("^//", "");
      String host = rest.split("[:/;,\\\\?]", 2)[0];
      String db = database(rest, info);
      String name = (host + "_" + db).replaceAll("[^A-Za-z0-9_]", "_");
      // Every URL with the same host and database reaches one shared in-memory H2 database that
      // lasts until the JVM ends, not a server. The port and any URL settings other than the
      // database name are ignored.
      StandInConnection c = new StandInConnection("jdbc:h2:mem:" + name + ";MODE=" + v.mode() + ";DB_CLOSE_DELAY=-1", v);
      c.setUp(db);
      return c;
   }

   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      // This returns an empty list, where vendor drivers describe the connection properties they
      // accept.
      return new DriverPropertyInfo[0];
   }

   @Override
   public int getMajorVersion()
   {
      // The version is fixed at 1.0 for every vendor, whereas each vendor driver reports its own
      // version.
      return 1;
   }

   @Override
   public int getMinorVersion()
   {
      return 0;
   }

   @Override
   public boolean jdbcCompliant()
   {
      return false;
   }

   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }

   /** Runner SERVER entry: runs each SQL statement after the URL on that vendor database. */
   public static void start(String[] args) throws SQLException
   {
      try (Connection c = new StandInDriver().connect(args[0], new Properties()); Statement s = c.createStatement())
      {
         for (int i = 1; i < args.length; i++)
            s.execute(args[i]);
      }
   }

   /** ENVELOPE_COORD(g, 'XMIN'|'YMIN'|'XMAX'|'YMAX'|'ZMIN'|'ZMAX'): a bound of g, null without one. */
   public static Double envelopeCoord(Geometry g, String which)
   {
      if (g == null || g.isEmpty())
         return null;
      Envelope e = g.getEnvelopeInternal();
      boolean isZ = which.toUpperCase().startsWith("Z");
      double z = Double.NaN;
      for (Coordinate c : isZ ? g.getCoordinates() : new Coordinate[0])
         z = Double.isNaN(z) ? c.getZ() : which.equalsIgnoreCase("ZMIN") ? Math.min(z, c.getZ()) : Math.max(z, c.getZ());
      double r = switch (which.toUpperCase()) {
         case "XMIN" -> e.getMinX();
         case "YMIN" -> e.getMinY();
         case "XMAX" -> e.getMaxX();
         case "YMAX" -> e.getMaxY();
         default -> z;
      };
      return Double.isNaN(r) ? null : r;
   }

   /** GEOMETRY_WITH_SRID(wkb, srid): the geometry of the (E)WKB bytes with that SRID (0: none); null stays null. */
   public static Geometry geometryWithSrid(byte[] wkb, int srid) throws org.locationtech.jts.io.ParseException
   {
      if (wkb == null)
         return null;
      Geometry g = new org.locationtech.jts.io.WKBReader().read(wkb);
      g.setSRID(srid);
      return g;
   }

   /** GEOMETRY_SRID(g): the SRID of g. */
   public static Integer geometrySrid(Geometry g)
   {
      return g == null ? null : g.getSRID();
   }

   /** POINT_COORD(g, n, axis): coordinate STX/Long (x), STY/Lat (y) or Z of g's n-th vertex (1-based). */
   public static Double pointCoord(Geometry g, int n, String axis)
   {
      if (g == null || g.getNumPoints() < n)
         return null;
      Coordinate c = g.getCoordinates()[n - 1];
      double r = axis.equals("STX") || axis.equals("Long") ? c.getX() : axis.equals("STY") || axis.equals("Lat") ? c.getY() : c.getZ();
      return Double.isNaN(r) ? null : r;
   }

   /** An H2 connection whose statements rewrite the vendor SQL and answer vendor type names. */
   static final class StandInConnection extends JdbcConnection
   {
      private static final Set<String> kSqlMethods = Set.of("execute", "executeQuery", "executeUpdate");
      private final Vendor vendor_;
      private final Map<String, String> types_;

      StandInConnection(String h2Url, Vendor vendor) throws SQLException
      {
         super(h2Url, new Properties(), "sa", "", false);
         vendor_ = vendor;
         types_ = vendor.types();
      }

      void setUp(String db) throws SQLException
      {
         try (Statement s = super.createStatement())
         {
            for (String sql : vendor_.setup())
               s.execute(sql.replace("${db}", db));
         }
      }

      /**
       * Only the SQL forms matched by the vendor's rewrite list are translated. Any other SQL
       * reaches H2 unchanged, and H2's own grammar in the chosen mode decides whether it runs,
       * unlike the vendor server, which parses its full dialect.
       */
      String rewrite(String sql) throws SQLException
      {
         for (int i = 0; i + 1 < vendor_.rewrites().length; i += 2)
            sql = sql.replaceAll(vendor_.rewrites()[i], vendor_.rewrites()[i + 1]);
         if (vendor_.prefix().equals("jdbc:teradata:")) // databases match in any case, H2 schemas exactly: quote each in its case
            try (Statement s = super.createStatement(); ResultSet r = s.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"))
            {
               while (r.next())
                  sql = sql.replaceAll("(?i)(?<![\\w$\".])" + Pattern.quote(r.getString(1)) + "(?=\\s*\\.)" + kOutsideQuotes,
                     Matcher.quoteReplacement("\"" + r.getString(1) + "\""));
            }
         return sql;
      }

      private <T> T wrap(Object target, Class<T> type)
      {
         return wrap(target, type, null);
      }

      /** declared: the parameter metadata of a twin statement that is never bound, as vendor drivers report it. */
      @SuppressWarnings("unchecked")
      private <T> T wrap(Object target, Class<T> type, ParameterMetaData declared)
      {
         InvocationHandler h = (proxy, m, args) -> {
            if (declared != null && m.getName().equals("getParameterMetaData"))
               return declared;
            if (args != null && args.length > 0 && args[0] instanceof String sql && kSqlMethods.contains(m.getName())
               && target instanceof Statement s)
            {
               // A batch of statements separated by ';' (outside quotes): all but the last run first.
               List<String> parts = List.of(rewrite(sql).split(";" + kOutsideQuotes));
               // The statements before the last one in a batch run here, and their results are
               // dropped. Only the last statement's result reaches the caller, whereas a vendor
               // driver returns each statement's result in turn through getMoreResults.
               for (String part : parts.subList(0, parts.size() - 1))
                  if (!part.isBlank())
                     s.execute(part);
               args[0] = parts.get(parts.size() - 1);
            }
            if (vendor_.prefix().equals("jdbc:snowflake:") && m.getName().equals("setString") && target instanceof PreparedStatement ps
               && args[1] instanceof String hex && hex.matches("([0-9A-F]{2})+")
               && Set.of("GEOMETRY", "BINARY VARYING").contains(declared.getParameterTypeName((Integer) args[0])))
            {
               ps.setBytes((Integer) args[0], java.util.HexFormat.of().parseHex(hex)); // BINARY and GEOGRAPHY take hex text
               return null;
            }
            Object r;
            try
            {
               r = m.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
               throw e.getCause();
            }
            if (r instanceof ResultSet && m.getReturnType() == ResultSet.class)
               return wrap(r, ResultSet.class);
            if (r instanceof ResultSetMetaData && m.getName().equals("getMetaData"))
               return wrap(r, ResultSetMetaData.class);
            // Type names missing from the vendor's list are returned as H2 names them, not as the
            // vendor driver would name them.
            if (r instanceof String name && m.getName().equals("getColumnTypeName"))
               return types_.getOrDefault(name, name);
            return r;
         };
         return (T) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { type }, h);
      }

      @Override
      public Statement createStatement() throws SQLException
      {
         return wrap(super.createStatement(), Statement.class);
      }

      @Override
      public PreparedStatement prepareStatement(String sql) throws SQLException
      {
         // Once a value is bound, H2 reports the value's type and size for that parameter; a vendor
         // driver reports the column's, as H2 does for a statement that is never bound.
         String h2Sql = rewrite(sql);
         return wrap(super.prepareStatement(h2Sql), PreparedStatement.class, super.prepareStatement(h2Sql).getParameterMetaData());
      }
   }
}
