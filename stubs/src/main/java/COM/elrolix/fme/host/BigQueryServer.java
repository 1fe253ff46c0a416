/*
 * Stand-in for the Google BigQuery REST service (v2), which cannot be had here: a JDK HttpServer on
 * 127.0.0.1 at a free port that answers the calls the BigQuery reader makes, from tables it keeps in
 * H2. Each project is an in-memory H2 database, each dataset a schema in it, each table a table.
 *   projects.list, datasets.list, tables.list, tables.get (schema from the table's columns),
 *   jobs.insert (runs the query at once: [project:dataset.table] becomes "dataset"."table" in that
 *   project's database, \' and \\ in string literals become '' and \), jobs.get, and
 *   jobs.getQueryResults, paged by pageToken (the next row's index).
 * Every call needs an "Authorization: Bearer <token>" header. Gzipped request bodies are accepted.
 * start(args), also called by the runner's SERVER directive, takes "<project>=<SQL script file>"
 * (creates the project and runs the script in it) and "pageSize=<rows>" (default 1000), and sets
 * the system property googlebigquery.root.url to the server's root URL.
 */
package COM.elrolix.fme.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves BigQuery v2 REST calls from H2 databases: handle checks the bearer header and the path
 * prefix, answer routes by method and path segments, and handle writes every reply, errors
 * included, as JSON. The handler is synchronized, so calls run one at a time over the shared
 * projects_ and jobs_ maps. A job's query runs, and all its rows are kept in jobs_, when the job
 * is inserted, so jobs.get and getQueryResults only read that map and never run the query again.
 */
public final class BigQueryServer
{
   public static final String kRootUrlProperty = "googlebigquery.root.url";

   private static final Pattern kTable = Pattern.compile("\\[([^\\]]+):([^\\].]+)\\.([^\\]]+)\\]");
   private static final String kPrefix = "/bigquery/v2/";
   private static final ObjectMapper kJson = new ObjectMapper();

   /** A query job: its project and configuration, and its result (fields and rows) or its error. */
   private record Job(String projectId, String jobId, JsonNode configuration, ArrayNode fields, List<JsonNode> rows,
                      String error)
   {
   }

   /** An answer with an HTTP status. */
   private static final class Failure extends Exception
   {
      final int code;

      Failure(int code, String message)
      {
         super(message);
         this.code = code;
      }
   }

   private final Map<String, Connection> projects_ = new TreeMap<>();
   private final Map<String, Job> jobs_ = new HashMap<>();
   private final HttpServer server_;
   private int pageSize_ = 1000;

   private BigQueryServer() throws IOException
   {
      server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server_.createContext("/", this::handle);
   }

   public static BigQueryServer start(String[] args) throws Exception
   {
      BigQueryServer server = new BigQueryServer();
      for (String arg : args)
      {
         int eq = arg.indexOf('=');
         if (arg.startsWith("pageSize="))
         {
            server.pageSize_ = Integer.parseInt(arg.substring(eq + 1));
         }
         else
         {
            server.createProject(arg.substring(0, eq), Path.of(arg.substring(eq + 1)));
         }
      }
      server.server_.start();
      System.setProperty(kRootUrlProperty, server.rootUrl());
      return server;
   }

   public String rootUrl()
   {
      return "http://127.0.0.1:" + server_.getAddress().getPort() + "/";
   }

   public void stop()
   {
      server_.stop(0);
   }

   private void createProject(String projectId, Path script) throws Exception
   {
      Connection c = DriverManager.getConnection("jdbc:h2:mem:bigquery_" + projectId + "_" + System.nanoTime()
         + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
      projects_.put(projectId, c);
      try (Statement s = c.createStatement())
      {
         for (String sql : Files.readString(script, StandardCharsets.UTF_8).split(";\\s*(\\R|$)"))
         {
            if (!sql.isBlank())
            {
               s.execute(sql);
            }
         }
      }
   }

   private synchronized void handle(HttpExchange exchange) throws IOException
   {
      int code = 200;
      JsonNode reply;
      try
      {
         String auth = exchange.getRequestHeaders().getFirst("Authorization");
         // Any non-blank token passes here, because the token is never checked against anything,
         // whereas BigQuery answers 401 to a token that is not valid.
         if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank())
         {
            throw new Failure(401, "Request is missing a valid access token");
         }
         String path = exchange.getRequestURI().getPath();
         if (!path.startsWith(kPrefix))
         {
            throw new Failure(404, "Not found: " + path);
         }
         reply = answer(exchange.getRequestMethod(), path.substring(kPrefix.length()).split("/"),
            query(exchange.getRequestURI().getRawQuery()), exchange);
      }
      catch (Failure f)
      {
         code = f.code;
         reply = error(f.code, f.getMessage());
      }
      catch (Exception e)
      {
         code = 500;
         reply = error(500, String.valueOf(e));
      }
      byte[] body = kJson.writeValueAsBytes(reply);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   private static ObjectNode error(int code, String message)
   {
      ObjectNode e = kJson.createObjectNode();
      e.putObject("error").put("code", code).put("message", message).putArray("errors").addObject()
         .put("message", message).put("reason", code == 404 ? "notFound" : code == 401 ? "unauthorized" : "invalid");
      return e;
   }

   private static Map<String, String> query(String raw)
   {
      Map<String, String> q = new HashMap<>();
      for (String pair : raw == null ? new String[0] : raw.split("&"))
      {
         int eq = pair.indexOf('=');
         if (eq > 0)
         {
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
         }
      }
      return q;
   }

   /** Routes projects[/{p}/datasets[/{d}/tables[/{t}]] | /{p}/jobs[/{j}] | /{p}/queries/{j}]. */
   private JsonNode answer(String method, String[] p, Map<String, String> q, HttpExchange exchange) throws Exception
   {
      // No list call here pages: projects, datasets and tables always come back whole, with no
      // nextPageToken, and maxResults and pageToken are read only by getQueryResults, whereas
      // BigQuery pages these lists too.
      boolean get = method.equals("GET");
      if (get && p.length == 1 && p[0].equals("projects"))
      {
         ObjectNode r = kJson.createObjectNode().put("kind", "bigquery#projectList");
         ArrayNode list = r.putArray("projects");
         projects_.keySet().forEach(id -> list.addObject().put("id", id).put("friendlyName", id)
            .putObject("projectReference").put("projectId", id));
         return r.put("totalItems", projects_.size());
      }
      Connection c = p.length > 2 && p[0].equals("projects") ? projects_.get(p[1]) : null;
      if (c == null)
      {
         throw new Failure(404, p.length > 2 ? "Not found: Project " + p[1] : "Not found: " + String.join("/", p));
      }
      if (get && p.length == 3 && p[2].equals("datasets"))
      {
         return datasets(c, p[1]);
      }
      if (get && p.length == 5 && p[2].equals("datasets") && p[4].equals("tables"))
      {
         return tables(c, p[1], p[3]);
      }
      if (get && p.length == 6 && p[2].equals("datasets") && p[4].equals("tables"))
      {
         return table(c, p[1], p[3], p[5]);
      }
      if (method.equals("POST") && p.length == 3 && p[2].equals("jobs"))
      {
         return job(insert(p[1], body(exchange)));
      }
      if (get && p.length == 4 && p[2].equals("jobs"))
      {
         return job(find(p[1], p[3]));
      }
      if (get && p.length == 4 && p[2].equals("queries"))
      {
         return results(find(p[1], p[3]), q);
      }
      throw new Failure(404, "Not found: " + method + " " + String.join("/", p));
   }

   private static JsonNode body(HttpExchange exchange) throws IOException
   {
      InputStream in = exchange.getRequestBody();
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
      {
         in = new GZIPInputStream(in);
      }
      return kJson.readTree(in);
   }

   private static ObjectNode datasets(Connection c, String projectId) throws SQLException
   {
      ObjectNode r = kJson.createObjectNode().put("kind", "bigquery#datasetList");
      ArrayNode list = r.putArray("datasets");
      try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
         "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA' ORDER BY 1"))
      {
         while (rs.next())
         {
            list.addObject().put("id", projectId + ":" + rs.getString(1)).putObject("datasetReference")
               .put("projectId", projectId).put("datasetId", rs.getString(1));
         }
      }
      return r;
   }

   private static ObjectNode tables(Connection c, String projectId, String datasetId) throws SQLException
   {
      ObjectNode r = kJson.createObjectNode().put("kind", "bigquery#tableList");
      ArrayNode list = r.putArray("tables");
      try (PreparedStatement s = c.prepareStatement(
         "SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? ORDER BY 1"))
      {
         s.setString(1, datasetId);
         try (ResultSet rs = s.executeQuery())
         {
            while (rs.next())
            {
               ObjectNode t = list.addObject().put("id", projectId + ":" + datasetId + "." + rs.getString(1))
                  .put("type", rs.getString(2).equals("VIEW") ? "VIEW" : "TABLE");
               t.putObject("tableReference").put("projectId", projectId).put("datasetId", datasetId)
                  .put("tableId", rs.getString(1));
            }
         }
      }
      return r.put("totalItems", list.size());
   }

   private static ObjectNode table(Connection c, String projectId, String datasetId, String tableId) throws Exception
   {
      // The reply carries only the ids and the schema; BigQuery's tables.get also returns fields
      // such as type, numRows and creationTime.
      ObjectNode r = kJson.createObjectNode().put("kind", "bigquery#table")
         .put("id", projectId + ":" + datasetId + "." + tableId);
      r.putObject("tableReference").put("projectId", projectId).put("datasetId", datasetId).put("tableId", tableId);
      try (Statement s = c.createStatement();
           ResultSet rs = s.executeQuery("SELECT * FROM " + quote(datasetId) + "." + quote(tableId) + " WHERE 1 = 0"))
      {
         r.putObject("schema").set("fields", fields(rs.getMetaData()));
      }
      catch (SQLException e)
      {
         throw new Failure(404, "Not found: Table " + projectId + ":" + datasetId + "." + tableId);
      }
      return r;
   }

   private static String quote(String identifier)
   {
      return "\"" + identifier.replace("\"", "\"\"") + "\"";
   }

   /** Runs the job's query at once and keeps its result (or its error) under a new job id. */
   private Job insert(String projectId, JsonNode job)
   {
      JsonNode configuration = job.path("configuration");
      String jobId = "job_" + (jobs_.size() + 1) + "_" + System.nanoTime();
      Matcher m = kTable.matcher(configuration.path("query").path("query").asText());
      String tableProject = null;
      StringBuilder sql = new StringBuilder();
      while (m.find())
      {
         tableProject = tableProject == null ? m.group(1) : tableProject;
         m.appendReplacement(sql, Matcher.quoteReplacement(quote(m.group(2)) + "." + quote(m.group(3))));
      }
      m.appendTail(sql);
      // Only the first project named in the query picks the database, so a query naming tables of
      // two projects looks for all of them in that one database, whereas BigQuery reads each table
      // from its own project.
      tableProject = tableProject == null ? projectId : tableProject;
      Job result;
      Connection c = projects_.get(tableProject);
      try (Statement s = c == null ? null : c.createStatement();
           ResultSet rs = s == null ? null : s.executeQuery(standardLiterals(sql.toString())))
      {
         if (rs == null)
         {
            throw new SQLException("Not found: Project " + tableProject);
         }
         ArrayNode fields = fields(rs.getMetaData());
         List<JsonNode> rows = new ArrayList<>();
         while (rs.next())
         {
            ArrayNode cells = kJson.createObjectNode().putArray("f");
            for (int i = 1; i <= fields.size(); i++)
            {
               cells.addObject().set("v", kJson.valueToTree(value(rs, i, fields.get(i - 1).get("type").asText())));
            }
            rows.add(kJson.createObjectNode().set("f", cells));
         }
         result = new Job(projectId, jobId, configuration, fields, rows, null);
      }
      catch (SQLException e)
      {
         result = new Job(projectId, jobId, configuration, null, null, "Invalid query: " + e.getMessage());
      }
      jobs_.put(projectId + "/" + jobId, result);
      return result;
   }

   /** Legacy-SQL string literals to standard ones: \' becomes '' and \x becomes x. */
   private static String standardLiterals(String sql)
   {
      StringBuilder out = new StringBuilder();
      boolean literal = false;
      for (int i = 0; i < sql.length(); i++)
      {
         char ch = sql.charAt(i);
         if (literal && ch == '\\' && i + 1 < sql.length())
         {
            char next = sql.charAt(++i);
            out.append(next == '\'' ? "''" : String.valueOf(next));
            continue;
         }
         if (ch == '\'')
         {
            literal = !literal;
         }
         out.append(ch);
      }
      return out.toString();
   }

   private Job find(String projectId, String jobId) throws Failure
   {
      Job job = jobs_.get(projectId + "/" + jobId);
      if (job == null)
      {
         throw new Failure(404, "Not found: Job " + projectId + ":" + jobId);
      }
      return job;
   }

   private static ObjectNode job(Job job)
   {
      ObjectNode r = kJson.createObjectNode().put("kind", "bigquery#job").put("id", job.projectId() + ":" + job.jobId());
      r.putObject("jobReference").put("projectId", job.projectId()).put("jobId", job.jobId());
      r.set("configuration", job.configuration());
      // The state is always DONE because insert has already run the query; BigQuery may answer
      // PENDING or RUNNING until a job finishes.
      ObjectNode status = r.putObject("status").put("state", "DONE");
      if (job.error() != null)
      {
         status.putObject("errorResult").put("reason", "invalidQuery").put("message", job.error());
      }
      return r;
   }

   private ObjectNode results(Job job, Map<String, String> q) throws Failure
   {
      if (job.error() != null)
      {
         throw new Failure(400, job.error());
      }
      // The page token is a plain row index here, while BigQuery's page tokens are opaque strings;
      // the startIndex and timeoutMs parameters of BigQuery's getQueryResults are ignored here.
      int start = Integer.parseInt(q.getOrDefault("pageToken", "0"));
      int end = Math.min(job.rows().size(), start + Integer.parseInt(q.getOrDefault("maxResults", String.valueOf(pageSize_))));
      ObjectNode r = kJson.createObjectNode().put("kind", "bigquery#getQueryResultsResponse").put("jobComplete", true)
         .put("totalRows", String.valueOf(job.rows().size()));
      r.putObject("jobReference").put("projectId", job.projectId()).put("jobId", job.jobId());
      r.putObject("schema").set("fields", job.fields());
      r.putArray("rows").addAll(job.rows().subList(start, end));
      if (end < job.rows().size())
      {
         r.put("pageToken", String.valueOf(end));
      }
      return r;
   }

   /** The BigQuery field of each column: its label, its type and NULLABLE or REQUIRED. */
   private static ArrayNode fields(ResultSetMetaData md) throws SQLException
   {
      ArrayNode fields = kJson.createArrayNode();
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
         fields.addObject().put("name", md.getColumnLabel(i)).put("type", md.getColumnTypeName(i).equals("DECFLOAT") ? "FLOAT" : type(md.getColumnType(i)))
            .put("mode", md.isNullable(i) == ResultSetMetaData.columnNoNulls ? "REQUIRED" : "NULLABLE");
      }
      return fields;
   }

   private static String type(int jdbcType)
   {
      switch (jdbcType)
      {
         case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            return "INTEGER";
         case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
            return "FLOAT";
         case Types.NUMERIC: case Types.DECIMAL:
            return "NUMERIC";
         case Types.BOOLEAN: case Types.BIT:
            return "BOOLEAN";
         case Types.DATE:
            return "DATE";
         case Types.TIME: case Types.TIME_WITH_TIMEZONE:
            return "TIME";
         case Types.TIMESTAMP:
            return "DATETIME";
         case Types.TIMESTAMP_WITH_TIMEZONE:
            return "TIMESTAMP";
         case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return "BYTES";
         default:
            return "STRING";
      }
   }

   /** A cell's value as the REST service writes it: text (TIMESTAMP as seconds since the epoch), or null. */
   private static String value(ResultSet rs, int i, String type) throws SQLException
   {
      if (rs.getObject(i) == null)
      {
         return null;
      }
      switch (type)
      {
         case "FLOAT":
            return String.valueOf(rs.getDouble(i));
         case "NUMERIC":
            return rs.getBigDecimal(i).toPlainString();
         case "BOOLEAN":
            return String.valueOf(rs.getBoolean(i));
         case "DATETIME":
            return rs.getString(i).replace(' ', 'T');
         case "TIMESTAMP":
            OffsetDateTime t = rs.getObject(i, OffsetDateTime.class);
            return BigDecimal.valueOf(t.toEpochSecond()).add(BigDecimal.valueOf(t.getNano(), 9)).stripTrailingZeros()
               .toPlainString();
         case "BYTES":
            return Base64.getEncoder().encodeToString(rs.getBytes(i));
         default:
            return rs.getString(i);
      }
   }
}
