/*
 * Part of the host stand-in in stubs/: the LDAP peer of the LDAP format (its vendor JDBC-LDAP driver
 * and a directory server cannot be had here).
 * - start(String[]): an in-memory directory server (UnboundID) on 127.0.0.1 at a free port, for the
 *   runner's "SERVER COM.elrolix.fme.host.LdapDirectory <base DN> [LDIF file ...]" and for tests; it
 *   sets the system property LDAP_PORT.
 * - connect(url, properties): the "jdbc:ldap://host:port" connection the stand-in driver hands on.
 *   It answers "SELECT <attributes|*> FROM [<scope>;]<DN> [WHERE ...]" (scope objectScope,
 *   oneLevelScope or subTreeScope; default the SEARCH_SCOPE property, else subTreeScope) by searching
 *   the directory, loading the entries (column DN, then one column per attribute, multiple values
 *   joined with ",") into a table of a private in-memory H2 database, and running the statement on
 *   that table. Properties used: user, password, SEARCH_SCOPE, SIZE_LIMIT, TIME_LIMIT (ms).
 */
package COM.elrolix.fme.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public final class LdapDirectory
{
   private static final Pattern kSelect = Pattern.compile(
      "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(?:(objectScope|oneLevelScope|subTreeScope);)?(.+?)(\\s+WHERE\\s+.*)?");

   private static final Map<String, SearchScope> kScopes = Map.of("objectscope", SearchScope.BASE,
      "onelevelscope", SearchScope.ONE, "subtreescope", SearchScope.SUB);

   private final LDAPConnection ldap_;
   private final Properties info_;
   private Connection h2_;
   private int tables_ = 0;

   private LdapDirectory(LDAPConnection ldap, Properties info)
   {
      ldap_ = ldap;
      info_ = info;
   }

   /** Starts a directory server holding base DN args[0], filled from the LDIF files args[1..]. */
   public static InMemoryDirectoryServer start(String[] args) throws Exception
   {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(args[0]);
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0, null));
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      for (int i = 1; i < args.length; i++)
      {
         server.importFromLDIF(false, args[i]);
      }
      server.startListening();
      System.setProperty("LDAP_PORT", String.valueOf(server.getListenPort()));
      return server;
   }

   /** A connection for "jdbc:ldap://host:port": statements go to H2 once rewritten by translate(). */
   public static Connection connect(String url, Properties info) throws SQLException
   {
      URI uri = URI.create(url.substring("jdbc:".length()));
      LDAPConnection ldap;
      try
      {
         ldap = new LDAPConnection(uri.getHost(), uri.getPort() < 0 ? 389 : uri.getPort());
         if (info.getProperty("user") != null)
         {
            ldap.bind(info.getProperty("user"), info.getProperty("password", ""));
         }
      }
      catch (LDAPException e)
      {
         throw new SQLException(e.getMessage(), e);
      }
      LdapDirectory directory = new LdapDirectory(ldap, info);
      directory.h2_ = DriverManager.getConnection("jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
      return (Connection) directory.wrap(Connection.class, directory.h2_);
   }

   /**
    * target behind a proxy that rewrites the SQL of prepare* and execute* calls, wraps the statements
    * that createStatement returns and closes the LDAP connection with the H2 one.
    */
   private Object wrap(Class<?> type, Object target)
   {
      InvocationHandler handler = (self, method, args) -> {
         String name = method.getName();
         if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare") || name.startsWith("execute")))
         {
            args[0] = translate((String) args[0]);
         }
         if (target == h2_ && name.equals("close"))
         {
            ldap_.close();
         }
         try
         {
            Object result = method.invoke(target, args);
            return name.equals("createStatement") ? wrap(Statement.class, result) : result;
         }
         catch (InvocationTargetException e)
         {
            throw e.getCause();
         }
      };
      return Proxy.newProxyInstance(LdapDirectory.class.getClassLoader(), new Class<?>[] { type }, handler);
   }

   /**
    * For a SELECT on a DN: searches the directory, loads the entries into a new H2 table and returns
    * the statement on that table. Any other statement is returned as it is.
    */
   private String translate(String sql) throws SQLException
   {
      Matcher m = kSelect.matcher(sql);
      if (!m.matches())
      {
         return sql;
      }
      String scopeName = m.group(2) != null ? m.group(2) : info_.getProperty("SEARCH_SCOPE", "subTreeScope");
      SearchScope scope = kScopes.get(scopeName.toLowerCase());
      if (scope == null)
      {
         throw new SQLException("Unknown search scope '" + scopeName + "'");
      }
      // Columns by lower-case name: DN, the selected attributes, then those the entries hold.
      Map<String, String> columns = new LinkedHashMap<>();
      columns.put("dn", "DN");
      // Every user attribute is asked for, as a WHERE clause may name those not selected.
      List<String> requested = new ArrayList<>(List.of("*"));
      for (String column : m.group(1).split(","))
      {
         column = column.trim();
         if (!column.equals("*"))
         {
            columns.putIfAbsent(column.toLowerCase(), column);
            requested.add(column);
         }
      }
      List<SearchResultEntry> entries;
      try
      {
         SearchRequest request = new SearchRequest(m.group(3).trim(), scope, "(objectClass=*)", requested.toArray(new String[0]));
         request.setSizeLimit(Integer.parseInt(info_.getProperty("SIZE_LIMIT", "0")));
         request.setTimeLimitSeconds((int) (Long.parseLong(info_.getProperty("TIME_LIMIT", "0")) / 1000));
         entries = ldap_.search(request).getSearchEntries();
      }
      catch (LDAPException e)
      {
         throw new SQLException(e.getMessage(), e);
      }
      for (SearchResultEntry entry : entries)
      {
         for (Attribute a : entry.getAttributes())
         {
            columns.putIfAbsent(a.getName().toLowerCase(), a.getName());
         }
      }
      String table = "\"LDAP_" + (++tables_) + "\"";
      StringBuilder create = new StringBuilder("CREATE TABLE " + table + " (");
      StringBuilder insert = new StringBuilder("INSERT INTO " + table + " VALUES (");
      for (String column : columns.values())
      {
         create.append(create.charAt(create.length() - 1) == '(' ? "" : ", ").append('"').append(column.replace("\"", "\"\"")).append("\" VARCHAR");
         insert.append(insert.charAt(insert.length() - 1) == '(' ? "?" : ", ?");
      }
      try (Statement s = h2_.createStatement())
      {
         s.execute(create.append(')').toString());
      }
      try (PreparedStatement p = h2_.prepareStatement(insert.append(')').toString()))
      {
         for (SearchResultEntry entry : entries)
         {
            int i = 0;
            for (String column : columns.keySet())
            {
               p.setString(++i, column.equals("dn") ? entry.getDN()
                  : entry.hasAttribute(column) ? String.join(",", entry.getAttributeValues(column)) : null);
            }
            p.executeUpdate();
         }
      }
      return "SELECT " + m.group(1) + " FROM " + table + (m.group(4) != null ? m.group(4) : "");
   }
}
