/*
 * Adapts the generic JDBC backend to an LDAP JDBC driver that runs SQL-like queries against a
 * directory. connectionString and connectionProperties read host, port, credentials, security and
 * timeout from the mapping file and keep them in fields. When no base DN is configured,
 * readTableList calls getBaseDNFromNamingContext, which reuses those fields for a direct JNDI
 * connection, so both methods must run before readTableList. Tables are the entries one level
 * below the base DN. Read errors from recognised driver failure points get a specific log message
 * before being rethrown, and column types map to three directory type names.
 */
package COM.elrolix.fme.jdbc.ldap;

import COM.elrolix.fme.jdbc.ColumnMetadata;
import COM.elrolix.fme.jdbc.FeatureBinder;
import COM.elrolix.fme.jdbc.JdbcBackendHelper;
import COM.elrolix.fme.jdbc.JdbcCommon;
import COM.elrolix.fme.jdbc.JdbcLogger;
import COM.elrolix.fme.jdbc.ResultSetReader;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.StringUtils;

class LdapBackendHelper extends JdbcBackendHelper {

    /**
     * Kept from construction so readTableList can read _BASE_DN from it.
     */
    private IFMEMappingFile mappingFile_;
    /**
     * Set by connectionString together with port_, and reused to build the JNDI provider URL.
     */
    private String hostname_;
    private int port_;

    // Used by getBaseDNFromNamingContext
    private String userName_;
    private String password_;
    private Boolean secureConnection_;
    /**
     * Query timeout in milliseconds, used both as the driver's TIME_LIMIT and as the JNDI read
     * timeout.
     */
    private long timeLimitMs_;

    LdapBackendHelper(JdbcLogger loggerInstance, Direction dir, IFMESession session, IFMEMappingFile mapFile) {
        super(loggerInstance, dir, session, null, new ResultSetReader(loggerInstance), new FeatureBinder(loggerInstance));
        mappingFile_ = mapFile;
    }

    @Override
    public String geometryTypeAttr() {
        return "ldap_type";
    }

    @Override
    public String geometryTypeNone() {
        return "ldap_none";
    }

    @Override
    public String connectionString(String host, IFMEMappingFile mapFile, IFMESession session) {
        hostname_ = session.decodeFromFMEParsableText(host).trim();
        port_ = JdbcCommon.getIntDirective(mapFile, "_PORT", 389);
        return "jdbc:ldap://" + hostname_ + ":" + port_;
    }

    @Override
    public Properties connectionProperties(String host, IFMEMappingFile mapFile, IFMESession session) throws Exception {
        Properties props = new Properties();
        setPropertyFromMappingFile(mapFile, session, props, "SEARCH_SCOPE", "_SEARCH_SCOPE");

        // An empty user name or password is left out of the properties, but the field still holds
        // the empty string for the JNDI connection.
        userName_ = JdbcCommon.getWwjdStringDirective(mapFile, session, "_USER_NAME", "");
        if(userName_.length() > 0) {
            props.setProperty("user", userName_);
        }

        password_ = JdbcCommon.getWwjdStringDirective(mapFile, session, "_PASSWORD", "");
        if(password_.length() > 0) {
            props.setProperty("password", password_);
        }

        secureConnection_ = mapFile.fetchBoolean("_SECURE_CONNECTION");
        props.setProperty("SECURE", secureConnection_.toString());

        // No size cap is requested from the driver, and _QUERY_TIMEOUT seconds are converted to
        // milliseconds: the default 30 becomes 30000.
        props.setProperty("SIZE_LIMIT", String.valueOf(Integer.MAX_VALUE));
        timeLimitMs_ = TimeUnit.SECONDS.toMillis(JdbcCommon.getIntDirective(mapFile, "_QUERY_TIMEOUT", 30));
        props.setProperty("TIME_LIMIT", String.valueOf(timeLimitMs_));
        props.setProperty("IGNORE_TRANSACTIONS", "true");
        props.setProperty("CONCAT_ATTS", "TRUE");

        return props;
    }

    @Override
    public String driverClassName(IFMEMappingFile mapFile, IFMESession session) {
        return "com.octetstring.jdbcLdap.sql.JdbcLdapDriver";
    }

    @Override
    public int remapCustomColumnType(int driver_type, String colTypeName) {
        if (driver_type == Types.NULL) {
            // Columns without a known type are read as strings.
            return Types.VARCHAR;
        }
        return driver_type;
    }

    /**
     * Recognises driver failures by exception type, message and the text of the top stack frame,
     * logs a more specific message for them, and always rethrows the original error so the read
     * still fails.
     */
    @Override
    public void handleReadException(Exception error) throws Exception {
        String errorMessage = error.getMessage();
        String errorStackTop = error.getStackTrace()[0].toString();

        // Only an index error raised inside the driver's result unpacking is treated as lost
        // search results.
        if (error instanceof ArrayIndexOutOfBoundsException && errorStackTop.startsWith("com.octetstring.jdbcLdap.jndi.UnpackResults.extractEntry(UnpackResults.java:")) {
            // UnpackResults.extractEntry fails on some search results. They're lost except for this error message.
            logger_.logMessage(932958, 2);
        }
        else if (error instanceof SQLException) {
            // Messages are compared exactly; a SQLException raised elsewhere, or one with any
            // other message, is rethrown with no extra log entry.
            if (errorStackTop.startsWith("com.octetstring.jdbcLdap.jndi.UnpackResults.getNextQueue(UnpackResults.java:")) {
                // getNextQueue throws a SQLException depending on the LDAP query's result code.

                if (errorMessage.equals("Operations Error") || errorMessage.equals("Referral") || errorMessage.equals("Invalid DN Syntax")) {
                    logger_.logMessage(932965, 2);
                } else if (errorMessage.equals("No Such Object")) {
                    logger_.logMessage(932966, 2);
                } else if (errorMessage.equals("Sizelimit Exceeded")) {
                    logger_.logMessage(932959, 2);
                }
            }
        }
        else if (error instanceof StringIndexOutOfBoundsException) {
            logger_.logMessage(932966, 2);
        }

        throw error;
    }

    @Override
    public String jdbcTypeToMetafile(ColumnMetadata md) throws FallbackMetafileTypeException {
        String type = null;
        // Untyped (NULL) columns are the distinguished name; every type other than NULL, VARCHAR
        // and INTEGER falls back to directorystring.
        switch (md.getType_()) {
        case Types.NULL:
            type = "distinguishedname";
            break;
        case Types.VARCHAR:
            type = "directorystring";
            break;
        case Types.INTEGER:
            type = "integer";
            break;
        default:
            throw new FallbackMetafileTypeException("directorystring");
        }
        return type;
    }

    @Override
    public void readTableList(List<String> tableNames) throws SQLException {
        // An empty _BASE_DN is replaced by the server's naming context; a NamingException there is
        // ignored and the log then shows unknown.
        String base_dn = JdbcCommon.getWwjdStringDirective(mappingFile_, session_, "_BASE_DN", "");

        if (base_dn.isEmpty()) {
            try {
                base_dn = getBaseDNFromNamingContext();
            } catch (NamingException e) {
                // Ignore
            }
            logger_.logMessage(932971, 0, StringUtils.defaultIfEmpty(base_dn, "unknown"));
        }

        // Retrieve all objects one level under base_dn (leaf objects, essentially, but not guaranteed)
        String query = "SELECT DN FROM oneLevelScope;" + base_dn;

        // The query names the driver's one-level scope pseudo-table followed by a semicolon and
        // the base DN, returning the DN of each entry directly under the base.
        Statement stmt = jdbcConnection_.createStatement();
        try (ResultSet results = stmt.executeQuery(query)) {
            while (results.next()) {
                String tableName = results.getString(1);
                // Rows whose DN starts with cn=Referral[ldap are left out of the table list.
                if (!tableName.startsWith("cn=Referral[ldap")) {
                    tableNames.add(tableName);
                }
            }
        }
    }

    // Uses the shortest naming context advertised by the server as the base DN.
    private String getBaseDNFromNamingContext() throws NamingException {

        // Opens a separate JNDI connection with the same host, port, credentials, SSL choice and
        // timeout the driver was given, so connectionString and connectionProperties must have run
        // first.
        Hashtable<String,String> env = new Hashtable<String,String>();
        String ldapAdURL = "ldap://" + hostname_ + ":" + port_;
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapAdURL);
        if (secureConnection_) {
            env.put(Context.SECURITY_PROTOCOL, "SSL");
        }
        env.put(Context.SECURITY_PRINCIPAL, userName_);
        env.put(Context.SECURITY_CREDENTIALS, password_);
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeLimitMs_));
        DirContext ldapContext = new InitialDirContext(env);

        //Attributes to select from the object that is selected
        String[] attrNames = {"namingContexts"};

        // The empty name addresses the server's root entry, and only namingContexts is requested
        // from it.
        Attributes attrs = ldapContext.getAttributes("", attrNames);
        NamingEnumeration attributesEnum = attrs.getAll();
        while(attributesEnum.hasMore()) {
            Attribute attr = (Attribute) attributesEnum.next();
            String shortestName = null;
            NamingEnumeration ne = attr.getAll();
            while (ne.hasMore()) {
                String namingContext = (String) ne.next();
                // Given dc=a,dc=b and ou=x,dc=a,dc=b, the first is kept because it is shorter, and
                // on equal lengths the earlier value stays; the first attribute with any value
                // decides, and null means none was found.
                if (shortestName == null || shortestName.length() > namingContext.length()) {
                    shortestName = namingContext;
                }
            }
            if (shortestName != null) {
                return shortestName;
            }
        }
        return null;
    }

    @Override
    public String escapeAndQuoteIdentifier(String name) {
        // Names go into queries unquoted and unchanged.
        return name;
    }

    @Override
    public String getSchemaScanSQL(String tableName) throws SQLException {
        tableName = JdbcCommon.escapeAndQuoteTableName(tableName, this);
        return "select * from " + tableName;
    }

    @Override
    public boolean useExecuteUpdate(String sql) {
        // Statements starting with select in any letter case run as queries and all others as
        // updates: "SELECT DN ..." is a query, while a leading space or any other verb goes to
        // executeUpdate.
        return (!sql.toLowerCase().startsWith("select"));
    }

    @Override
    public boolean isNumEntriesSupported() {
        // Entry counts are never requested from this driver.
        return false;
    }

    @Override
    public boolean statementHasMoreResults(Statement statement) {
        // Each statement is taken to yield a single result.
        return false;
    }
}
