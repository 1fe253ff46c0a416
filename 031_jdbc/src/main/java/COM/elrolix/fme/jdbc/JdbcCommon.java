package COM.elrolix.fme.jdbc;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEAggregate;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMEGeometry;
import COM.elrolix.fmeobjects.IFMESession;
import lombok.Data;

import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DecimalStyle;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class JdbcCommon
{
    private static final String kJDBC_CONNECTION_PREFIX = "jdbc:";
    private static final String MASK = "************";
    /**
     * This gives 14 digits (year to second), then an optional decimal point and 0 to 9 fraction
     * digits. The optional section runs to the end of this formatter.
     */
    private static final DateTimeFormatter FME_DATETIME_BASIC_FORMAT = new DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH, 2).appendValue(ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2).optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
            .toFormatter()
            .withDecimalStyle(DecimalStyle.STANDARD);
    /**
     * A zero offset prints as "+0000". The offset is mandatory when parsing.
     */
    public static final DateTimeFormatter FME_DATETIME_FORMAT_OFFSET_NOCOLON = new DateTimeFormatterBuilder().append(FME_DATETIME_BASIC_FORMAT)
            .appendOffset("+HHmm", "+0000")
            .toFormatter();
    /**
     * This is the same as the no-colon form, but the offset is "+HH:MM", with "+00:00" for zero.
     */
    public static final DateTimeFormatter FME_DATETIME_FORMAT_OFFSET_COLON = new DateTimeFormatterBuilder().append(FME_DATETIME_BASIC_FORMAT)
            .appendOffset("+HH:MM", "+00:00")
            .toFormatter();

    /**
     * Parsing is case-insensitive. A space replaces ISO's 'T', and an offset id is required after
     * the time.
     */
    public static final DateTimeFormatter SPACE_SEPARATED_ISO_DATETIME_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral(' ')
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .appendOffsetId()
            .toFormatter();

    /** Prefix that introduces a user-specified delimiter between SQL statements in a begin/end SQL directive */
    private static final String kFMESQLDelimiter = "FME_SQL_DELIMITER";

    /** Holds an SQL string and whether errors from executing it are waived */
    static class SQLDirective
    {
        /** the SQL action to execute - one or more contiguous SQL statements */
        private String sqlString_;
        /** true only when ALL commands can fail and still execute the script */
        private boolean waiveErrors_;


        public SQLDirective(String sqlString, boolean waiveErrors)
        {
            sqlString_ = sqlString;
            waiveErrors_ = waiveErrors;
        }

        public String getSQLString()
        {
            return sqlString_;
        }

        public boolean waiveErrors()
        {
            return waiveErrors_;
        }
    }

    public static String getSqlType(int i)
    {
        String s;
        try
        {
            s = JDBCType.valueOf(i).getName();
        } catch (IllegalArgumentException e)
        {
            s = null;
        }
        return s != null ? s : "UNKNOWN";
    }

    /**
     * Any exception from fetchString, such as a missing directive, yields the default.
     */
    public static String getStringDirective(IFMEMappingFile mappingFile, String directive, String defaultValue)
    {
        try
        {
            return mappingFile.fetchString(directive);
        } catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * The default also passes through decodeFromFMEParsableText, so it must be in that encoding as
     * well.
     */
    public static String getWwjdStringDirective(IFMEMappingFile mappingFile, IFMESession session, String directive, String defaultValue)
    {
        return session.decodeFromFMEParsableText(getStringDirective(mappingFile, directive, defaultValue));
    }

    public static String getTrimmedWwjdStringDirective(IFMEMappingFile mappingFile, IFMESession session, String directive, String defaultValue)
    {
        return getWwjdStringDirective(mappingFile, session, directive, defaultValue).trim();
    }

    public static void executeBeginSQL(IFMEMappingFile mappingFile, IFMESession session, JdbcLogger jdbcLogger, Connection connection, JdbcBackendHelper beHelper) throws
            SQLException
    {
        List<SQLDirective> sqlDirectives = getBeginSQLDirectives(mappingFile, session, jdbcLogger);
        executeSQLDirectives(sqlDirectives, connection, jdbcLogger, beHelper, 932961);
    }

    public static void executeEndSQL(IFMEMappingFile mappingFile, IFMESession session, JdbcLogger jdbcLogger, Connection connection, JdbcBackendHelper beHelper) throws
            SQLException
    {
        List<SQLDirective> sqlDirectives = getEndSQLDirectives(mappingFile, session, jdbcLogger);
        executeSQLDirectives(sqlDirectives, connection, jdbcLogger, beHelper, 932962);
        // The commit runs only after every unwaived end directive has succeeded.
        commitIfSupported(connection);
    }

    /**
     * Execution stops at the first directive that fails without a waiver, so later directives
     * never run. For end SQL, that also skips the commit.
     */
    private static void executeSQLDirectives(List<SQLDirective> sqlDirectives, Connection connection, JdbcLogger jdbcLogger, JdbcBackendHelper beHelper,
            int actionSuccessJmsgID) throws SQLException
    {
        for (SQLDirective sqlDirective : sqlDirectives)
        {
            String sqlStr = sqlDirective.getSQLString();
            // Empty directives, including empty pieces between delimiters, are skipped without
            // logging.
            if (sqlStr.isEmpty())
            {
                continue;
            }
            try
            {
                // Execute the SQLDirective, which may cover a single SQL command or multiple separated with
                // a semi-colon (i.e aka a command-file). If multiple commands have WAIVER_ERROR on any of
                // the commands in the file, ALL commands have waiveErrors in the SQLDirective. Hence, if the
                // SQLDirective fails it must be ignored.
                int lineCount = executeSQLDirective(sqlDirective, jdbcLogger, connection, beHelper);
                jdbcLogger.logMessage(actionSuccessJmsgID, 0, new Object[]{sqlStr, lineCount});
            } catch (SQLException sqlException)
            {
                // Waived failures are logged at level 0 and the loop continues. Unwaived failures
                // are logged at level 2 and rethrown.
                jdbcLogger.logMessage(932963, sqlDirective.waiveErrors() ? 0 : 2, new Object[]{sqlStr, sqlException.getMessage()});
                if (!sqlDirective.waiveErrors())
                {
                    // The extra message is logged only for multi-statement text, since a single
                    // unwaived statement needs no hint about splitting.
                    if (sqlStr.contains(";"))
                    {
                        jdbcLogger.logMessage(932960, 1, new Object[]{sqlStr});
                    }
                    throw sqlException;
                }
            }
        }
    }

    private static int executeSQLDirective(SQLDirective sqlDirective, JdbcLogger jdbcLogger, Connection connection, JdbcBackendHelper beHelper) throws
            SQLException
    {
        Statement statement = connection.createStatement();
        Throwable cause = null;

        try
        {
            String sqlStr = sqlDirective.getSQLString();
            if (beHelper.useExecuteUpdate(sqlStr))
            {
                statement.executeUpdate(sqlStr);
            } else
            {
                statement.execute(sqlStr);
            }
            // The update count is -1 when the statement produced a result set or no count, so -1
            // can be logged as the line count.
            int count = statement.getUpdateCount();
            return count;
        } catch (Throwable t) {
            cause = t;
            throw t;
        } finally {
            // This mirrors try-with-resources: a close failure after an execution failure is
            // attached as suppressed, so the original exception is the one thrown.
            if(statement != null) {
                if (cause != null) {
                    try {
                        statement.close();
                    } catch(Throwable closeError) {
                        cause.addSuppressed(closeError);
                    }
                } else {
                    statement.close();
                }
            }
        }
    }

    private static List<SQLDirective> getBeginSQLDirectives(IFMEMappingFile mappingFile, IFMESession session, JdbcLogger jdbcLogger)
    {
        return getSQLDirectives(mappingFile, session, "_BEGIN_SQL", jdbcLogger);
    }

    private static List<SQLDirective> getEndSQLDirectives(IFMEMappingFile mappingFile, IFMESession session, JdbcLogger jdbcLogger)
    {
        return getSQLDirectives(mappingFile, session, "_END_SQL", jdbcLogger);
    }

    private static List<SQLDirective> getSQLDirectives(IFMEMappingFile mappingFile, IFMESession session, String sqlDirectiveType, JdbcLogger jdbcLogger)
    {
        String directiveText = getWwjdStringDirective(mappingFile, session, sqlDirectiveType, "");
        List<SQLDirective> sqlDirectives = new ArrayList();

        if (directiveText.isEmpty())
        {
            return sqlDirectives;
        }

        // Without the marker, the whole text is one directive, semicolons included.
        if (!directiveText.startsWith(kFMESQLDelimiter))
        {
            sqlDirectives.add(getSQLDirectiveFromDirectiveString(directiveText));
            return sqlDirectives;
        }
        return getSQLDirectivesFromWwjdDecodedString(directiveText);
    }

    private static List<SQLDirective> getSQLDirectivesFromWwjdDecodedString(String wwjdDecodedString)
    {
        List<SQLDirective> sqlDirectives = new ArrayList();

        // Use the delimiter specified by the user, rather than a hard-coded semi-colon
        String[] delimitedCmd = wwjdDecodedString.split(Pattern.quote(String.valueOf(getSQLDelimiter(wwjdDecodedString))));

        // Element 0 holds the marker and the delimiter itself, so parsing starts at 1. For
        // example, "FME_SQL_DELIMITER | A | B" yields directives "A" and "B". Trailing empty
        // pieces are dropped by split, and empty middle pieces are skipped at execution.
        for (int i = 1; i < delimitedCmd.length; ++i)
        {
            sqlDirectives.add(getSQLDirectiveFromDirectiveString(delimitedCmd[i]));
        }

        return sqlDirectives;
    }

    private static SQLDirective getSQLDirectiveFromDirectiveString(String directiveString)
    {
        SQLDirective result = null;
        directiveString = directiveString.trim(); // defensive coding

        // is a WAIVE_ERROR flag
        // note that if a single SQLStatement in the directive contains a WAIVER_ERROR flag,
        // the *entire* SQLDirective waives error
        if (waiveErrors(directiveString))
        {
            // Only the single leading '-' is removed, and the remainder is not trimmed again, so
            // "- DROP t" executes " DROP t". The trim above means leading spaces before the '-'
            // still mark the directive as waived.
            directiveString = directiveString.substring(1); // strip the waive error flag
            result = new SQLDirective(directiveString, true);
        } else
        {
            result = new SQLDirective(directiveString, false);
        }

        return result;
    }

    private static char getSQLDelimiter(String decodedDirectiveStr)
    {
        // The marker is matched as a regex, which is safe only because it has no metacharacters.
        // At least one non-space character must follow the marker.
        String[] splitDel = decodedDirectiveStr.split(kFMESQLDelimiter);

        // the first character after the marker is the user delimiter
        return splitDel[1].trim().charAt(0);
    }

    /**
     * Unlike getLongDirective, a non-numeric value throws NumberFormatException here. defaultValue
     * must be non-null.
     */
    public static int getIntDirective(IFMEMappingFile mappingFile, String directive, Integer defaultValue)
    {
        return Integer.parseInt(getStringDirective(mappingFile, directive, defaultValue.toString()));
    }

    /**
     * An unparsable value is logged as a warning and replaced by the default.
     */
    public static long getLongDirective(IFMEMappingFile mappingFile, String directive, long defaultValue, JdbcLogger logger)
    {
        String sValue = getStringDirective(mappingFile, directive, String.valueOf(defaultValue));
        try
        {
            return Long.parseLong(sValue);
        } catch (NumberFormatException e)
        {
            logger.logMessageString(String.format("Unable to parse '%s' into long value for directive '%s'. Using default value of '%d'", sValue, directive, defaultValue),
                    1);
            return defaultValue;
        }
    }

    /**
     * A non-numeric value throws NumberFormatException. defaultValue must be non-null.
     */
    public static double getDoubleDirective(IFMEMappingFile mappingFile, String directive, Double defaultValue)
    {
        return Double.parseDouble(getStringDirective(mappingFile, directive, defaultValue.toString()));
    }

    private static String getClassSource(Class<?> cls)
    {
        String loc = null;
        try
        {
            // getCodeSource can be null, which is why NullPointerException is caught. This path
            // returns a file path, while the fallback returns a full URL string.
            loc = cls.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .getPath();
        } catch (SecurityException | NullPointerException | URISyntaxException e)
        {
            // Resort to less-safe method
            URL locUrl = cls.getResource(cls.getSimpleName() + ".class");
            if (locUrl != null)
            {
                loc = locUrl.toString();
            }
        }
        // This may return null when neither lookup succeeds.
        return loc;
    }

    private static void logDatabaseDetails(Connection conn, JdbcLogger logger) throws
            Exception
    {
        // Do this first so if we fail to log database metadata, we still at least know what the connection driver is.
        logger.logMessage(930028, 0, new Object[]{"Connection", conn.getClass().getName(), getClassSource(conn.getClass())});

        DatabaseMetaData meta = null;
        try
        {
            meta = conn.getMetaData();
            int jdbcMajorVer = meta.getJDBCMajorVersion();
            int jdbcMinorVer = meta.getJDBCMinorVersion();
            logger.logMessage(930020, 0, new Object[]{meta.getDatabaseProductName(), meta.getDatabaseProductVersion(), meta.getDriverName(),
                    meta.getDriverVersion(), jdbcMajorVer, jdbcMinorVer});
        } catch (Exception e)
        {
            // Failing to read the metadata is only logged as information.
            logger.logMessage(932956, 0, new Object[]{e.getMessage()});
        }

    }

    /**
     * This returns null on any failure other than a class version mismatch, after logging a
     * warning. The caller then falls back to DriverManager. A version mismatch is logged and
     * rethrown.
     */
    private static Driver loadDriver(String driverClassName, JdbcLogger logger)
    {
        Driver driver = null;

        logger.logMessage(930026, 0, driverClassName);
        try
        {
            driver = (Driver) Class.forName(driverClassName).newInstance();
        } catch (UnsupportedClassVersionError e)
        {
            String reqJavaVer = "?";
            try
            {
                // Example message:
                // COM/elrolix/fme/jdbc/JdbcReader (Unsupported major.minor version 52.0)
                final String[] errParts = e.getMessage().split(" ");
                // The last token of "(Unsupported major.minor version 52.0)" is "52.0)", which
                // gives "52". Any parsing failure leaves "?".
                reqJavaVer = errParts[errParts.length - 1].split("\\.")[0];
            } catch (Exception stringProcessingErr)
            {
                // Ignore, just display question marks.
            }

            String reqJavaVerText = "?";
            switch (reqJavaVer)
            {
                case "52":
                    reqJavaVerText = "1.8";
                    break;
                case "53":
                    reqJavaVerText = "1.9";
                    break;
            }
            logger.logMessage(930047, 2, new Object[]{driverClassName, reqJavaVerText, reqJavaVer, System.getProperty("java.specification.version")});
            throw e;
        } catch (Exception e)
        {
            logger.logMessage(930024, 1, new Object[]{driverClassName, e.getMessage()});
        }

        return driver;
    }

    /**
     * Open a connection to a database.
     *
     * @param connectionString the connection string
     * @param properties non-null possibly empty collection of connection properties
     * @param driverClassName the fully qualified class name of a Java class which implements java.sql.Driver
     * @param logger used to log the connection details and errors
     * @param maskConnectionDetails true to mask the connection string and all property values in the log
     * @return the new connection. Guaranteed non-null.
     * @throws IllegalArgumentException if connectionString is invalid
     * @throws Exception if opening the database connection failed
     */
    public static Connection openConnection(
            String connectionString,
            Properties properties,
            String driverClassName,
            JdbcLogger logger,
            boolean maskConnectionDetails)
            throws Exception
    {
        String connectionStringForLog = getConnectionStringForLog(maskConnectionDetails, connectionString);
        // The prefix check is case-sensitive, and it runs before any driver is loaded or logged.
        if (!isConnectionStringValid(connectionString))
        {
            logger.logMessage(930045, 2, connectionStringForLog);
            throw new IllegalArgumentException("Connection string: '" + connectionStringForLog + "' doesn't start with '" + kJDBC_CONNECTION_PREFIX + "'");
        }

        Driver driver = null;

        if (driverClassName != null && driverClassName.length() > 0)
        {
            driver = loadDriver(driverClassName, logger);
        }

        // This is captured before the DriverManager fallback, so error handling below can tell
        // whether the user named the driver.
        boolean isSpecifiedDriver = (driver != null);

        logConnection(connectionStringForLog, properties, logger, maskConnectionDetails);

        // This is reached both when no class name was given and when loading it failed.
        if (driver == null)
        {
            try
            {
                driver = DriverManager.getDriver(connectionString);
            } catch (SQLException e)
            {
                // None of the registered JDBC drivers can handle the given connection string.
                logger.logMessage(932977, 2);
                throw new TranslationFailureException(e);
            }
        }

        Connection conn;
        try
        {
            logger.logMessage(930028, 0, new Object[]{"Driver", driver.getClass().getName(), getClassSource(driver.getClass())});
            // The driver is called directly rather than through DriverManager, so a loaded driver
            // need not be registered.
            conn = driver.connect(connectionString, properties); // returns null if it can't handle the specified connection string
        } catch (SQLException e)
        {
            if (e.getCause() instanceof UnknownHostException)
            {
                logger.logMessage(930000, 2, connectionStringForLog);
            } else if (!isSpecifiedDriver)
            {
                // No driver class name was given and the driver has thrown an exception.
                // Check to see if this is a DriverManager exception or the driver's
                StackTraceElement[] stackTrace = e.getStackTrace();
                // If the top stack frame is outside DriverManager, the exception came from the
                // driver itself, so an extra warning is logged.
                if ((stackTrace.length > 0) && !stackTrace[0].getClassName().equals("java.sql.DriverManager"))
                {
                    logger.logMessage(930035, 1);
                }
                logger.logMessage(930037, 1);
            }
            throw e;
        }

        if (conn == null)
        {
            // The driver returns null when it cannot handle the given connection string.
            throw new IllegalStateException("Failed to connect");
        }

        // This runs before metadata logging, and its failures are ignored.
        setApplicationName(conn, logger);

        // The connection is closed before rethrowing so it is not returned half-initialised or
        // left open.
        try
        {
            logDatabaseDetails(conn, logger);
        } catch (SQLException e)
        {
            conn.close();
            throw e;
        }

        return conn;
    }

    private static boolean isConnectionStringValid(String connectionString)
    {
        return connectionString.startsWith(kJDBC_CONNECTION_PREFIX);
    }

    private static String getConnectionStringForLog(boolean maskConnectionDetails, String connectionString)
    {
        if (!maskConnectionDetails)
        {
            return connectionString;
        }

        // An invalid string is masked entirely, because there is no known prefix to keep.
        if (!isConnectionStringValid(connectionString))
        {
            return MASK;
        }

        int colonIndex = connectionString.indexOf(':', kJDBC_CONNECTION_PREFIX.length());
        int endIndex = (colonIndex != -1) ? colonIndex + 1 : kJDBC_CONNECTION_PREFIX.length();
        return connectionString.substring(0, endIndex) + MASK;
    }

    private static void logConnection(String connectionString, Properties properties, JdbcLogger logger, boolean maskConnectionDetails)
    {
        List<String> sensitivePropertyNames = Arrays.asList("oauthtoken");
        // Masking happens on a copy, so the properties passed to the driver are untouched.
        Properties sanitizedProperties = new Properties();

        for (String key : properties.stringPropertyNames())
        {
            String keyLowerCase = key.toLowerCase(Locale.ROOT);
            // Keys are lower-cased with Locale.ROOT, so "PassWord" and "OAuthToken" match. When
            // masking connection details, every value is masked.
            boolean isSensitiveProperty = keyLowerCase.contains("password") || sensitivePropertyNames.contains(keyLowerCase) || maskConnectionDetails;
            if (isSensitiveProperty)
            {
                sanitizedProperties.setProperty(key, MASK);
            } else
            {
                sanitizedProperties.setProperty(key, properties.getProperty(key));
            }
        }

        logger.logMessage(930025, 0, connectionString, sanitizedProperties);
    }

    /**
     * Set the JDBC client info ApplicationName feature so that at least some database providers have an indication that one of
     * FME's products is connecting to its database. Ignores all exceptions since this is a non-critical feature.
     */
    private static void setApplicationName(Connection conn, JdbcLogger logger) {
        // Only the first property named ApplicationName, in any case, is set, using the driver's
        // spelling of the name.
        try (ResultSet clientInfoProp = conn.getMetaData().getClientInfoProperties())
        {
            while (clientInfoProp.next())
            {
                String propertyName = clientInfoProp.getString(1);
                if (propertyName.equalsIgnoreCase("ApplicationName"))
                {
                    conn.setClientInfo(propertyName, "Acme Spatial Suite");
                    break;
                }
            }
        } catch (Throwable t)
        {
            // Ignore.
        }
    }

    /**
     * Quotes and escapes a table name, which may be prefixed by a schema name and a dot.
     *
     * @param name the name to escape
     * @param beHelper used to determine the quote character and how to escape it
     * @return the escaped name delimited by quote characters
     */
    public static String escapeAndQuoteTableName(String name, JdbcBackendHelper beHelper) throws
            SQLException
    {
        String escaped;
        // With a limit of 2, only the first dot separates schema from table. For example, "a.b.c"
        // gives schema "a" and table "b.c".
        String[] parts = name.split("\\.", 2);
        if (parts.length == 2)
        // There are 2 '.' separated identifiers: [schema].[table]
        {
            String escapedTable;
            String escapedSchema = "";
            // The schema portion is optional
            if (parts[0].length() > 0)
            {
                // With an empty schema, as in ".t", the result is just the quoted table name with
                // no leading dot.
                escapedSchema = beHelper.escapeAndQuoteIdentifier(parts[0])
                        + ".";  // The dot that separates the schema from the table
            }
            escapedTable = beHelper.escapeAndQuoteIdentifier(parts[1]);
            escaped = escapedSchema + escapedTable;
        } else
        {
            // Simple table identifier: [table]
            escaped = beHelper.escapeAndQuoteIdentifier(name);
        }
        return escaped;
    }

    /**
     * Use for literal values ('foo') only.
     *
     * <ul><li>Escape single quote with an extra leading single quote. Typical semantics: "'" becomes "''".</li></ul>
     * @param value non null
     * @return a non-null value escaped for single quote
     */
    public static String escapeStringLiteral(String value)
    {
        return value.replace("'", "''");
    }

    /**
     * Escape the special characters in a search string literal:
     *
     * <quote>Your search string may contain the search string wildcards _ and %; these must be "escaped" that is, preceded by the search string escape identified as returned by DatabaseMetaData.getSearchStringEscape() in order to be taken literally.</quote>
     *
     * @param value the string to escape for a LIKE expression
     * @param conn used to look up the escape character
     * @return the escaped string literal. Guaranteed non-null.
     */
    public static String escapeSearchString(String value, Connection conn) throws Exception
    {
        String searchStrEscape = conn.getMetaData().getSearchStringEscape();
        // Both LIKE wildcards are prefixed with the driver's escape string. For example, "a_b%"
        // with "\" becomes "a\_b\%".
        return value.replace("_", searchStrEscape + "_").replace("%", searchStrEscape + "%");
    }

    /** A geometry paired with its coordinate system. */
    @Data
    public static class GeomAndCoordSys
    {
        private final IFMEGeometry geom_;
        private final String coordSys_;
    }

    /**
     * Extracts the geometry and coordsys of the specified part of the feature's geometry. If the feature's geometry
     * is not a MultipleGeometry aggregate, returns the geometry and coordsys of the feature. If it is one but no part
     * has the given name, returns a null geometry and an empty coordsys.
     *
     * @param feat non null
     * @param partName the case-sensitive name of an FME geometry part. Non null
     */
    public static GeomAndCoordSys getGeometryAndCoordSys(IFMEFeature feat, String partName)
    {
        IFMEGeometry geom = feat.getGeometry();
        IFMEGeometry topGeom = geom;
        String retCoordSys = feat.getCoordSys();
        // For a multiple-geometry aggregate, the feature's own coordsys is discarded. A null
        // geometry with "" is returned unless a part matches.
        if (geom instanceof IFMEAggregate && ((IFMEAggregate) geom).getMultipleGeometryFlag())
        {
            topGeom = null;
            retCoordSys = "";
            IFMEAggregate aggGeom = (IFMEAggregate) geom;
            for (int i = 0; i < aggGeom.numParts(); ++i)
            {
                IFMEGeometry currPart = aggGeom.getPartAt(i);
                String currPartName = "";
                try
                {
                    // A part whose name cannot be read is skipped rather than failing the lookup.
                    currPartName = currPart.getName();
                } catch (FMEException ignored)
                {
                    continue;
                }
                // The first part with an exactly matching name wins. If its Coordsys attribute
                // cannot be read, the coordsys stays "".
                if (partName.equals(currPartName))
                {
                    topGeom = currPart;
                    try
                    {
                        retCoordSys = currPart.getAttributeString("Coordsys");
                    } catch (FMEException ignored)
                    {
                    }
                    break;
                }
            }
        }
        return new GeomAndCoordSys(topGeom, retCoordSys);
    }

    /**
     * Returns true when the string starts with the '-' prefix that marks SQL errors as ignorable.
     *
     * @param dataDef the SQL string to check
     * @return true if the error should be ignored
     */
    public static boolean waiveErrors(String dataDef)
    {
        return dataDef.startsWith("-");
    }

    /**
     * Call {@link Connection#commit} if auto-commit is off and the JDBC driver supports transactions,
     * DatabaseMetaData.supportsTransactions() is true.
     *
     * @param connection must be non-null
     * @throws SQLException if any error
     */
    public static void commitIfSupported(Connection connection) throws SQLException
    {
        // Auto-commit connections have already committed each statement, so commit is called only
        // when auto-commit is off.
        if (!connection.getAutoCommit() && connection.getMetaData()
                .supportsTransactions())
        {
            connection.commit();
        }
    }
}
