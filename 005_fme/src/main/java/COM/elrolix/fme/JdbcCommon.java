package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;

import java.net.UnknownHostException;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers shared by the reader and writer for directives, connections, quoting and schema
 * lookup.
 */
public class JdbcCommon {

    // This is a wrapper class that could be extended to contain more
    // than just the columns, if the need arises.
    static class TableSchema {
        // We generally need the columns in the order they appear in the schema, so
        // we use a linked hash-map here
        LinkedHashMap<String, String> availableColumns = new LinkedHashMap<String, String>();
    }

    /**
     * Any exception from fetchString, including a missing directive, yields defaultVal. A null
     * returned by fetchString is passed through unchanged.
     */
    public static String getStringDirective(IFMEMappingFile factory, String directiveName, String defaultVal) {
        try {
            return factory.fetchString(directiveName);
        } catch (Exception e) {
            // nothing; use the default value.
        }
        return defaultVal;
    }

    /**
     * The default also goes through decoding, so it must already be in FME-parsable form.
     */
    public static String getWwjdStringDirective(IFMEMappingFile factory, IFMESession session, String name, String defaultVal) {
        String wwjdStr = getStringDirective(factory, name, defaultVal);
        return session.decodeFromFMEParsableText(wwjdStr);
    }

    /**
     * defaultVal must be non-null. A directive that is present but not numeric throws
     * NumberFormatException, because parsing happens outside the try.
     */
    public static int getIntDirective(IFMEMappingFile factory, String directiveName, Integer defaultVal) {
        return Integer.parseInt(getStringDirective(factory, directiveName, defaultVal.toString()));
    }

    /**
     * Same rules as getIntDirective: defaultVal must be non-null, and non-numeric text throws
     * NumberFormatException.
     */
    public static double getDoubleDirective(IFMEMappingFile factory, String directiveName, Double defaultVal) {
        return Double.parseDouble(getStringDirective(factory, directiveName, defaultVal.toString()));
    }

    /**
     * Metadata failures are only logged. The driver-location lookup after the try is not guarded,
     * so its exceptions reach the caller.
     */
    private static void logDatabaseDetails(Connection conn, JdbcLogger logger) throws Exception  {

        try {
            DatabaseMetaData meta = conn.getMetaData();
            int jdbcMajorVersion = meta.getJDBCMajorVersion();
            int jdbcMinorVersion = meta.getJDBCMinorVersion();
            logger.logMessage(JdbcPriv.kMsg930020_ConnectionInfo, 0,
                    meta.getDatabaseProductName(), meta.getDatabaseProductVersion(),
                    meta.getDriverName(), meta.getDriverVersion(),
                    jdbcMajorVersion, jdbcMinorVersion);

            // JDBC 4 is our target audience for now.
            if (jdbcMajorVersion != 4) {
                // Severity 1 is a warning; the connection is still used.
                logger.logMessage(JdbcPriv.kMsg930021_RiskyJdbcVersion, 1, jdbcMajorVersion, jdbcMinorVersion);
            }

        } catch (Exception e) {
            // This is logged as a notice.  We don't need the final message but it may help
            // troubleshoot in case the actual connection fails for some un-obvious error.
            logger.logMessage(JdbcPriv.kMsg932956_UnableToRetrieveDbMetadata, 0, e.getMessage());
        }

        // Log which driver class is in use and where it was loaded from.
        CodeSource codeSource = conn.getClass().getProtectionDomain().getCodeSource();
        String location = codeSource.getLocation().toURI().getPath();
        logger.logMessage(JdbcPriv.kMsg930028_DriverInfo, 0, conn.getClass().getName(), location);
    }

    private static Driver loadDriver(String driverClass, JdbcLogger logger) {
        logger.logMessage(JdbcPriv.kMsg930026_PreloadingDriver, 0, driverClass);

        try {
            // Requires a public no-argument constructor. The instance is used directly for
            // connect() instead of being looked up through DriverManager.
            Class driverType = Class.forName(driverClass);
            Object driver = driverType.newInstance();
            return (Driver) driver;
        } catch (UnsupportedClassVersionError e) {
            String driverVersion = "?";
            String specVersion = "?";
            try {
                // The message is like "file.jar or dir1/org/xerial/sqlitejdbc/jdbc4/org.xerial.sqlite.JDBC : Unsupported major.minor version 52.0"
                String [] words = e.getMessage().split(" ");
                // Take the last word and keep only the major class-file version.
                String majorVersion = words[words.length - 1].split("\\.")[0]; // 52
                driverVersion = majorVersion;
            } catch (Exception eeeUnexpected) {
                // don't actually log this...
            }
            // Class-file major 52 is Java 8 and 53 is Java 9; any other value leaves the spec
            // version as "?".
            switch (driverVersion) {
                case "52": specVersion = "1.8"; break;
                case "53": specVersion = "1.9"; break;
                default:
                    // No need to be exhaustive - log what we know and bail-out.
                    break;
            }
            logger.logMessage(JdbcPriv.kMsg930047_DriverFromFuture, 2,
                    driverClass, specVersion, driverVersion,
                    System.getProperty("java.specification.version"));
            throw e;
        } catch (Exception e) {
            // Other failures are only a warning. Returning null makes openConnection fall back to
            // DriverManager.
            logger.logMessage(JdbcPriv.kMsg930024_UnableToPreloadDriverClass, 1, driverClass, e.getMessage());
        }
        return null;
    }

    /**
     * We would like to be able to log meaningful errors messages for issues connecting.
     * The @REF heavily warns that the java library needs to resolve the driver using
     * the passed in jdbc and/or connection string to *the* unique driver that will
     * be able to perform the connection which is important in this case if a caller
     * asks the code to load something passed in via the
     * JVM parameter: -Djdbc.drivers=org.sqlite.JDBC
     *
     * However, in order to be able to handle types of jdbc-driver java classes that come
     * to us via a library path that includes them, we will do some hand-holding and actually
     * load the class in advance and specifically call it on the connect method.
     *
     */
    public static Connection openConnection(String connectionString, Properties connProperties, String driverClass, JdbcLogger logger) throws Exception {

        Driver hangOn = null;

        // A null or empty class name skips preloading, and DriverManager resolves the driver from
        // the URL.
        if ( (driverClass != null) && (driverClass.length() > 0)) {
            hangOn = loadDriver( driverClass, logger);
        }

        // The copy is what gets logged, so the masked password never reaches the real connect
        // call. connProperties must be non-null.
        Properties safe = (Properties)connProperties.clone();
        if (safe.getProperty("password") != null) {
            safe.setProperty("password", "************");
        }
        logger.logMessage(JdbcPriv.kMsg930025_ConnectingUsingParameters, 0, connectionString, safe);
        Connection conn;
        try {
            // If we marked the driver as hangOn, use that, otherwise let DriverManager find it
            if (hangOn != null) {
                conn = hangOn.connect(connectionString, connProperties);
            }
            else {
                conn = DriverManager.getConnection(connectionString, connProperties);
            }
        } catch (SQLException ce) {
            // In some cases the JDBC driver can be used to look-up the host name
            // if you specify something like dbserver as the connection URL.
            // In such cases, the failed lookup error is passed on within the
            // exception as the "Cause", which is also JDBC standard form of exception chaining.
            if (ce.getCause() instanceof UnknownHostException) {
                logger.logMessage(JdbcPriv.kMsg930000_FailedToLookUpHost, 2, connectionString);
            }
            else if (hangOn == null) {
                // This is only the DriverManager path. A top frame outside DriverManager means
                // some driver raised the error, so an extra hint is logged first.
                StackTraceElement[] stackTrace = ce.getStackTrace();
                boolean needMoreInfo = (stackTrace.length > 0) && (!stackTrace[0].getClassName().equals("java.sql.DriverManager"));
                if (needMoreInfo) {
                    logger.logMessage(JdbcPriv.kMsg930035_AmbiguousConnectionError, 1);
                }
                logger.logMessage(JdbcPriv.kMsg930037_RestartFmeAndTryAgain, 1);
            }
            // Every SQLException is rethrown after logging.
            throw ce;
        }

        try {
            logDatabaseDetails(conn, logger);
        } catch (SQLException e) {
            // Closes the connection so it is not leaked when metadata logging fails with an
            // SQLException.
            conn.close();
            throw e;
        }

        return conn;
    }

    /**
     * Handle  the format <schema_name>.<table_name> correctly, by using the
     * schemename as a database-name so the JdbcHelper methods may escape and
     * qualify it appropriately.
     */
    public static String escapeAndQuoteTableName(String tableName, Connection conn, JdbcBackendHelper bhelper) throws Exception {
        // The limit of 2 splits on the first dot only. For example, a.b.c quotes as "a"."b.c", and
        // .t gives "".“t”.
        String [] schemaTable = tableName.split("\\.", 2);
        if (schemaTable.length == 2) {
            String schemaStr = bhelper.escapeAndQuoteIdentifier(schemaTable[0], conn) + ".";
            String tableStr = bhelper.escapeAndQuoteIdentifier(schemaTable[1], conn);
            return schemaStr + tableStr;
        }
        return bhelper.escapeAndQuoteIdentifier(tableName, conn);
    }

    /**
     * Doubles single quotes, so it's becomes it''s. The caller still adds the surrounding quotes.
     */
    public static String escapeStringLiteral(String object) {
        return object.replace("'", "''");
    }

    /*
     * Escape the LIKE wildcards in a search string using the driver's search string escape.
     */
    public static String escapeSearchString(String searchText, Connection conn) throws Exception {
        // The escape is not applied to itself. With escape \ the text a_b% becomes a\_b\%.
        String escape = conn.getMetaData().getSearchStringEscape();
        // The "_" wildcard matches a single character, and "%" matches 0..n characters
        searchText = searchText.replace("_", escape + '_');
        searchText = searchText.replace("%", escape + '%');
        return searchText;
    }



    public static TableSchema getTableSchema(String tableName, Connection sql, int timeout, JdbcBackendHelper bhelper) throws Exception {
        TableSchema tableDesc = new TableSchema();

        // Try-with-resources closes the statement and result set even when the query fails.
        try (Statement stmt = sql.createStatement()) {
            stmt.setQueryTimeout(timeout);

            /*
             * Some of the bindVars are table or column names that should not be in string literals but
             * escaped as database objects that may have frills like spaces or capitalization that
             * needs to be carried over.
             */
            tableName = JdbcCommon.escapeAndQuoteTableName(tableName, sql, bhelper);
            // The condition 1=0 returns no rows, so only column metadata is read, and this works
            // on empty tables too.
            String meta_sql = "select * from " + tableName + " where 1=0";

            // The query returns no rows; only the result set metadata is used.
            try (ResultSet rsmd = stmt.executeQuery(meta_sql);) {
                ResultSetMetaData meta = rsmd.getMetaData();
                // JDBC column indices start at 1.
                for (int columnIndex = 1; columnIndex <= meta.getColumnCount(); columnIndex++) {

                    String columnName = meta.getColumnName(columnIndex);
                    String columnType = meta.getColumnTypeName(columnIndex);
                    // A repeated column name overwrites the type but keeps its first position in
                    // the map.
                    tableDesc.availableColumns.put(columnName, columnType);
                }
            }
        }
        return tableDesc;
    }

    /**
     * Returns spatial column names in schema order, or an empty list when none match.
     */
    public static ArrayList<String> getSpatialColNamesFromSchema(TableSchema schema,
                                                         JdbcBackendHelper bhelper) {
        ArrayList<String> spatialColNames = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> iter = schema.availableColumns.entrySet().iterator();
        // to traverse the elements of the map in insertion order
        while (iter.hasNext()) {
            Map.Entry<String, String> me = iter.next();
            String colTypeName = me.getValue(); // from jdbc metadata
            boolean is_spatial = bhelper.columnIsSpatial(colTypeName);
            if (is_spatial) {
                spatialColNames.add(me.getKey());
            }
        }
        return spatialColNames;
    }

    /**
     * geom_ is null when a named part was requested but not found.
     */
    static class GeomAndCoordSys {
        IFMEGeometry geom_;
        String coordSys_ = "";
    }

    /***
     * Given a list of named geometries, extract one of them and populate the storage container
     *
     * @param geom_name - identifier of the geometry part we're responsible for, or the empty string if feature
     *                    only has one geometry.
     */
    public static GeomAndCoordSys getGeometryAndCoordSys(IFMEFeature feat, String geom_name) {
        // Non-aggregates, and aggregates without the multiple-geometry flag, are returned with the
        // feature's coordinate system, and geom_name is ignored.
        IFMEGeometry geom = feat.getGeometry();
        String coordSys = feat.getCoordSys();
        if ((geom instanceof IFMEAggregate) && ((IFMEAggregate)geom).getMultipleGeometryFlag()) {
            IFMEGeometry geom_candidate = geom;
            geom = null;
            coordSys = ""; // this will allow the geom_candidate sys if we find our match
            IFMEAggregate agg = (IFMEAggregate)geom_candidate;
            // The first part whose name equals geom_name wins; unnamed parts are skipped.
            for (int part = 0; part < agg.numParts(); part++) {
                IFMEGeometry part_geom = agg.getPartAt(part);
                String part_name = "";
                try {
                    part_name = part_geom.getName();

                }
                catch (FMEException e){
                    // not even an empty string - this is an *unnamed* geometry input to an aggregate.
                    continue;
                }
                if (geom_name.equals(part_name)) {
                    geom = part_geom;
                    // In a multi-geometry each named part carries its own coordinate system
                    try {
                        // If the lookup fails, coordSys stays "".
                        coordSys = geom.getAttributeString("Coordsys");
                    } catch (FMEException eignore) { /* nothing to see here */ }
                    break;
                }
            }
        }
        // When no part matches, geom_ is null and coordSys_ is "".
        GeomAndCoordSys rc = new GeomAndCoordSys();
        rc.geom_ = geom;
        rc.coordSys_ = coordSys;
        return rc;
    }
}
