/*
 * Adapts the generic JDBC reader and writer to an LDAP directory reached through a JDBC driver for
 * LDAP, listing the entries one level below a base DN as tables. connectionString decodes the
 * dataset into a host and stores it in hostName_. readTableList reuses that host when it has to
 * query the server's root entry through JNDI, so the connection string must be built before the
 * table list is read. The driver properties and the JNDI fallback read the same port, secure flag,
 * credentials and time limit directives. Read errors are logged with a message chosen from the
 * exception and then rethrown, and statements starting with select run as queries while all others
 * run as updates.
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
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.StringUtils;

class LdapBackendHelper extends JdbcBackendHelper {

  private IFMEMappingFile mappingFile_;
  private String hostName_;

  LdapBackendHelper(JdbcLogger logger, JdbcBackendHelper.Direction mode, IFMESession session,
      IFMEMappingFile mappingFile) {
    super(logger, mode, session, null, new ResultSetReader(logger), new FeatureBinder(logger));
    // The mapping file is kept so that readTableList can read _BASE_DN and the JNDI fallback can
    // reread the connection directives later.
    mappingFile_ = mappingFile;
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
  public String connectionString(String server_host_name, IFMEMappingFile mappingFile, IFMESession session) {
    hostName_ = session.decodeFromFMEParsableText(server_host_name).trim();
    int ldap_server_port = getPort(mappingFile);
    return "jdbc:ldap://" + hostName_ + ":" + ldap_server_port;
  }

  /**
   * Reads the LDAP server port from the mapping file, defaulting to 389.
   */
  private int getPort(IFMEMappingFile mapfile) {
    int portDefaultVal = 389;
    return JdbcCommon.getIntDirective(mapfile, "_PORT", portDefaultVal);
  }

  @Override
  public Properties connectionProperties(String fme_shape_path, IFMEMappingFile mapfile, IFMESession session) {
    Properties mDriverInfo = new Properties();
    setPropertyFromMappingFile(mapfile, session, mDriverInfo, "SEARCH_SCOPE", "_SEARCH_SCOPE");

    // User and password are set only when non-empty, so an empty directive leaves the property
    // absent rather than blank.
    String un = getUserName(mapfile, session);
    if (un.length() > 0)
      mDriverInfo.setProperty("user", un);

    String pw = getPassword(mapfile, session);
    if (pw.length() > 0)
      mDriverInfo.setProperty("password", pw);

    // Always allow unlimited sizes, enforce only time limits.
    mDriverInfo.setProperty("SECURE", String.valueOf(isSecureConnection(mapfile)));
    mDriverInfo.setProperty("SIZE_LIMIT", String.valueOf(Integer.MAX_VALUE));
    mDriverInfo.setProperty("TIME_LIMIT", String.valueOf(getTimeLimit(mapfile)));

    // Ignore transactions if the 'driver' supports them.
    mDriverInfo.setProperty("IGNORE_TRANSACTIONS", "true");

    mDriverInfo.setProperty("CONCAT_ATTS", "TRUE");

    return mDriverInfo;
  }

  /**
   * _QUERY_TIMEOUT is given in seconds with a default of 30; TIME_LIMIT and the JNDI read timeout
   * both take milliseconds, so 30 becomes 30000.
   */
  private long getTimeLimit(IFMEMappingFile mapfile) {
    // convert the timeout in seconds into milliseconds
    return TimeUnit.SECONDS.toMillis(JdbcCommon.getIntDirective(mapfile, "_QUERY_TIMEOUT", 30));
  }

  /**
   * Reads the password from the mapping file.
   */
  private String getPassword(IFMEMappingFile mapfile, IFMESession session) {
    return JdbcCommon.getWwjdStringDirective(mapfile, session, "_PASSWORD", "");
  }

  /**
   * Any exception while reading _SECURE_CONNECTION is treated as false, which gives a plain
   * connection.
   */
  private boolean isSecureConnection(final IFMEMappingFile mapfile) {
    try {
      return mapfile.fetchBoolean("_SECURE_CONNECTION");
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Reads the username from the mapping file.
   */
  private String getUserName(IFMEMappingFile mapfile, IFMESession session) {
    return JdbcCommon.getWwjdStringDirective(mapfile, session, "_USER_NAME", "");
  }

  @Override
  public String driverClassName(IFMEMappingFile mapfile, IFMESession session) {
    return "com.octetstring.jdbcLdap.sql.JdbcLdapDriver";
  }

  @Override
  public int remapCustomColumnType(int jdbc_type, String jdbc_type_name) {
    switch (jdbc_type) {
      // map the unknown type 0 to Types.VARCHAR
      case java.sql.Types.NULL:
        return java.sql.Types.VARCHAR;
      default:
        return jdbc_type;
    }
  }

  @Override
  public void handleReadException(Exception ex) throws Exception {
    String exServerMsg = ex.getMessage();
    
    String exLoc = ex.getStackTrace()[0].toString();

    // The choice rests on the exception class plus the first stack frame, matched by the driver's
    // class and method prefix, so the line number in the frame does not matter.
    if (ex instanceof ArrayIndexOutOfBoundsException
        && exLoc.startsWith("com.octetstring.jdbcLdap.jndi.UnpackResults.extractEntry(UnpackResults.java:"))
      logger_.logMessage(932958, 2);
    else if (ex instanceof SQLException
        && exLoc.startsWith("com.octetstring.jdbcLdap.jndi.UnpackResults.getNextQueue(UnpackResults.java:")) {
      // Inside the driver's queue handling, the server's message text picks the log entry; any
      // other text logs nothing extra.
      if (exServerMsg.equals("Operations Error") || exServerMsg.equals("Referral")
          || exServerMsg.equals("Invalid DN Syntax"))
        logger_.logMessage(932965, 2);
      else if (exServerMsg.equals("No Such Object"))
        logger_.logMessage(932966, 2);
      else if (exServerMsg.equals("Sizelimit Exceeded"))
        logger_.logMessage(932959, 2);
    } else if (ex instanceof StringIndexOutOfBoundsException)
      logger_.logMessage(932966, 2);

    // Logging only adds context; the original exception is rethrown to the caller in every case.
    throw ex;
  }

  @Override
  public String jdbcTypeToMetafile(ColumnMetadata col_meta_data) throws JdbcBackendHelper.FallbackMetafileTypeException {
    int colType = col_meta_data.getType_();
    // VARCHAR and INTEGER have direct metafile names and Types.NULL maps to distinguishedname; any
    // other type raises FallbackMetafileTypeException carrying directorystring as the substitute.
    switch (colType) {
      case Types.VARCHAR:
        return "directorystring";
      case Types.INTEGER:
        return "integer";
      case Types.NULL:
        return "distinguishedname";
      default:
        // treat all other types as string
        throw new JdbcBackendHelper.FallbackMetafileTypeException("directorystring");
    }
  }

  @Override
  public String escapeAndQuoteIdentifier(String ident) {
    // Identifiers come back unchanged, so DNs reach the SQL unquoted; getSchemaScanSQL passes this
    // helper into escapeAndQuoteTableName.
    return ident;
  }

  @Override
  public String getSchemaScanSQL(String table_name_formatted) throws SQLException {
    String escaped_tablename = JdbcCommon.escapeAndQuoteTableName(table_name_formatted, this);
    return "select * from " + escaped_tablename;
  }

  @Override
  public boolean isNumEntriesSupported() {
    return false;
  }

  @Override
  public void readTableList(final List<String> table_names) throws SQLException {
    // An explicit _BASE_DN takes precedence; the server is asked for one only when the directive
    // is empty.
    String user_aliased_base_dn = JdbcCommon.getWwjdStringDirective(mappingFile_, session_, "_BASE_DN", "");
    // If the WWJD_... is not populated then try to get the base_dn from the schema context
    if (user_aliased_base_dn.isEmpty()) {
      try {
        user_aliased_base_dn = getBaseDNFromNamingContext();
      } catch (NamingException ex) {
        // keep the empty base DN
      }
      // Logs the base DN in use, or 'unknown' when the lookup threw or found none.
      logger_.logMessage(932971, 0, StringUtils.defaultIfEmpty(user_aliased_base_dn, "unknown"));
    }
    // The base DN is appended after the semicolon; for example, base dc=example,dc=com gives
    // SELECT DN FROM oneLevelScope;dc=example,dc=com.
    try (ResultSet subtrees = jdbcConnection_.createStatement()
        .executeQuery("SELECT DN FROM oneLevelScope;" + user_aliased_base_dn);) {
      while (subtrees.next()) {
        String this_dn = subtrees.getString(1);
        // Referral entries are left out, so they never appear as table names.
        if (!this_dn.startsWith("cn=Referral[ldap"))
          table_names.add(this_dn);
      }
    }
  }
  
  /**
   * Reads namingContexts from the server root entry through JNDI directly. It uses the same port,
   * SSL choice, credentials and timeout as the JDBC connection, and the host it was opened
   * with. Returns null when no value exists.
   */
  private String getBaseDNFromNamingContext() throws NamingException {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + hostName_ + ":"
        + getPort(mappingFile_));
    if (isSecureConnection(mappingFile_))
      env.put(Context.SECURITY_PROTOCOL, "SSL");
    env.put(Context.SECURITY_PRINCIPAL, getUserName(mappingFile_, session_));
    env.put(Context.SECURITY_CREDENTIALS, getPassword(mappingFile_, session_));
    // The read timeout is the same millisecond value the driver gets as TIME_LIMIT.
    env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getTimeLimit(mappingFile_)));
    NamingEnumeration<? extends Attribute> entries = new InitialDirContext(env).getAttributes("", new String[] {"namingContexts"}).getAll();
    // Only namingContexts was requested, and the first attribute holding at least one value
    // decides the result.
    while (entries.hasMore()) {
      NamingEnumeration<?> values = entries.next().getAll();
      // pick the shortest naming context
      String base_dn = null;
      while (values.hasMore()) {
        String dn = (String) values.next();
        // The shortest DN wins: between ou=people,dc=example,dc=com and dc=example,dc=com the
        // latter is chosen, and a tie keeps the one seen first.
        if (base_dn == null || base_dn.length() > dn.length())
          base_dn = dn;
      }
      if (base_dn != null)
        return base_dn;
    }
    return null;
  }

  @Override
  public boolean statementHasMoreResults(Statement stmt) {
    // Reports no further result sets for any statement.
    return false;
  }

  @Override
  public boolean useExecuteUpdate(String raw_sql_statement) {
    boolean can_use_executeupdate = true;
    // Lowercasing makes the check case-insensitive, so SELECT and select both run as queries; any
    // other text, including select preceded by spaces, goes to executeUpdate.
    raw_sql_statement = raw_sql_statement.toLowerCase();
    if (raw_sql_statement.startsWith("select"))
      can_use_executeupdate = false;
    return can_use_executeupdate;
  }
}
