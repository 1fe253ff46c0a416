/*
 * Stand-in for the Dropbox API v2 (the service cannot be had here): a JDK HttpServer on 127.0.0.1 at a
 * free port that keeps the files of one account in a folder. start(args): args[0] is the access token
 * that "Authorization: Bearer" must carry; args[1], when given, is a folder whose contents are copied
 * into the store first. It sets the system property fme.dropbox.endpoint to its URL.
 * Calls answered (RPC with a JSON body, content with the Dropbox-API-Arg header): files/get_metadata,
 * files/list_folder (+/continue, pages of 100 or the asked limit), files/delete_v2,
 * files/create_folder_v2, files/upload (overwrite, makes parent folders), files/download (result in
 * Dropbox-API-Result), sharing/create_shared_link_with_settings (one link per path; a second call
 * answers shared_link_already_exists with the link). A link /s/<id>/<name> serves the file.
 * Errors as the API gives them: 401 invalid_access_token, 400 for a body it cannot read, 409 with the
 * route's error (path not_found, conflict). Answers keep their keys in order (".tag" first), as the SDK
 * reads them.
 */
package COM.elrolix.fme.host;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DropboxServer
{
   private final String token_;
   private final Path root_;
   private final HttpServer server_;
   private final Map<String, String> links_ = new ConcurrentHashMap<>();

   private DropboxServer(String[] args) throws IOException
   {
      token_ = args[0];
      root_ = Files.createTempDirectory("dropbox-store").toRealPath();
      if (args.length > 1)
      {
         Path seed = Path.of(args[1]);
         try (Stream<Path> files = Files.walk(seed))
         {
            for (Path p : (Iterable<Path>) files::iterator)
            {
               Files.copy(p, root_.resolve(seed.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
      server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server_.createContext("/2/", this::api);
      server_.createContext("/s/", this::link);
      server_.start();
   }

   public static DropboxServer start(String[] args) throws IOException
   {
      DropboxServer server = new DropboxServer(args);
      System.setProperty("fme.dropbox.endpoint", server.url());
      return server;
   }

   public String url()
   {
      return "http://127.0.0.1:" + server_.getAddress().getPort();
   }

   /** The folder that holds the account's files. */
   public Path root()
   {
      return root_;
   }

   public void stop()
   {
      server_.stop(0);
   }

   /** An error the route answers with 409. */
   private static class RouteError extends Exception
   {
      private static final long serialVersionUID = 1L;

      final Map<String, Object> error_;

      RouteError(Map<String, Object> error)
      {
         super(String.valueOf(error));
         error_ = error;
      }
   }

   /** A JSON object of key, value, key, value ... in this order. */
   private static Map<String, Object> obj(Object... keyValues)
   {
      Map<String, Object> o = new LinkedHashMap<>();
      for (int i = 0; i + 1 < keyValues.length; i += 2)
      {
         o.put((String) keyValues[i], keyValues[i + 1]);
      }
      return o;
   }

   private static Map<String, Object> tag(String tag, Object value)
   {
      return value == null ? obj(".tag", tag) : obj(".tag", tag, tag, value);
   }

   private static String json(Object value) throws IOException
   {
      return new ObjectMapper().writeValueAsString(value);
   }

   private static RouteError notFound(String lookupTag)
   {
      return new RouteError(tag(lookupTag, tag("not_found", null)));
   }

   /** The file or folder of a Dropbox path ("" or "/" is the root); null for a path outside the store. */
   private Path file(String path)
   {
      // Paths are mapped onto the local file system as written, so on a case-sensitive disk
      // "/Report.txt" and "/report.txt" are two files in this stub, while Dropbox ignores case in
      // paths and finds one file under either spelling.
      Path p = root_.resolve(path.replaceFirst("^/+", "")).normalize();
      return p.startsWith(root_) ? p : null;
   }

   private String display(Path p)
   {
      return "/" + root_.relativize(p).toString().replace('\\', '/');
   }

   private Map<String, Object> metadata(Path p) throws IOException
   {
      String path = display(p);
      // The id here is a hash of the lower-cased path, so it changes whenever the path does; a
      // Dropbox id stays with a file that is moved or renamed.
      Map<String, Object> m = obj(".tag", Files.isDirectory(p) ? "folder" : "file", "name", p.getFileName().toString(),
         "path_display", path, "path_lower", path.toLowerCase(), "id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
      if (Files.isDirectory(p))
      {
         return m;
      }
      Instant modified = Files.getLastModifiedTime(p).toInstant();
      String time = modified.truncatedTo(ChronoUnit.SECONDS).toString();
      m.putAll(obj("size", Files.size(p), "rev", String.format("%016x", modified.toEpochMilli()), "client_modified", time,
         "server_modified", time, "is_downloadable", true));
      return m;
   }

   private Path existing(String path, String lookupTag) throws RouteError
   {
      Path p = file(path);
      if (p == null || !Files.exists(p))
      {
         throw notFound(lookupTag);
      }
      return p;
   }

   private void api(HttpExchange exchange) throws IOException
   {
      try
      {
         String route = exchange.getRequestURI().getPath().substring("/2/".length());
         if (!("Bearer " + token_).equals(exchange.getRequestHeaders().getFirst("Authorization")))
         {
            answer(exchange, 401, json(obj("error_summary", "invalid_access_token/", "error", tag("invalid_access_token", null))), null);
            return;
         }
         String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
         byte[] body = exchange.getRequestBody().readAllBytes();
         JSONObject arg;
         try
         {
            arg = new JSONObject(header != null ? header : new String(body, StandardCharsets.UTF_8));
         }
         catch (JSONException e)
         {
            answer(exchange, 400, "Error in call to API function \"" + route + "\": " + e.getMessage(), null);
            return;
         }
         try
         {
            switch (route)
            {
            case "files/upload" -> answer(exchange, 200, json(upload(arg.getString("path"), body)), null);
            case "files/download" -> download(exchange, existing(arg.getString("path"), "path"));
            default -> answer(exchange, 200, json(rpc(route, arg)), null);
            }
         }
         catch (RouteError e)
         {
            answer(exchange, 409, json(obj("error_summary", e.getMessage(), "error", e.error_)), null);
         }
         catch (JSONException | IllegalArgumentException e)
         {
            answer(exchange, 400, "Error in call to API function \"" + route + "\": " + e.getMessage(), null);
         }
      }
      catch (IOException | UncheckedIOException e)
      {
         answer(exchange, 500, String.valueOf(e), null);
      }
   }

   private Map<String, Object> rpc(String route, JSONObject arg) throws IOException, RouteError
   {
      switch (route)
      {
      case "files/get_metadata":
         return metadata(existing(arg.getString("path"), "path"));
      case "files/list_folder":
         Path folder = existing(arg.getString("path"), "path");
         if (!Files.isDirectory(folder))
         {
            throw new RouteError(tag("path", tag("not_folder", null)));
         }
         return page(display(folder), arg.optBoolean("recursive"), 0, arg.optInt("limit", 100));
      case "files/list_folder/continue":
         // This stub's cursor holds only the folder, the recursive flag, the next offset and the
         // limit, and each continue lists the folder again. In Dropbox the cursor follows the
         // folder's changes: once has_more is false, a later continue reports added entries and
         // entries tagged deleted. Here it gives an empty page, and edits made between pages can
         // shift or skip entries.
         String[] cursor = new String(Base64.getUrlDecoder().decode(arg.getString("cursor")), StandardCharsets.UTF_8).split("\n");
         return page(cursor[0], Boolean.parseBoolean(cursor[1]), Integer.parseInt(cursor[2]), Integer.parseInt(cursor[3]));
      case "files/delete_v2":
         Path gone = existing(arg.getString("path"), "path_lookup");
         Map<String, Object> deleted = metadata(gone);
         try (Stream<Path> files = Files.walk(gone))
         {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList())
            {
               Files.delete(p);
            }
         }
         return obj("metadata", deleted);
      case "files/create_folder_v2":
         Path made = file(arg.getString("path"));
         if (made == null || Files.exists(made))
         {
            throw new RouteError(tag("path", tag("conflict", tag("folder", null))));
         }
         return obj("metadata", metadata(Files.createDirectories(made)));
      case "sharing/create_shared_link_with_settings":
         Path shared = existing(arg.getString("path"), "path");
         String path = display(shared);
         String existing = links_.get(path);
         String url = existing != null ? existing
            : url() + "/s/" + Integer.toHexString(path.hashCode()) + "/" + shared.getFileName() + "?dl=0";
         links_.put(path, url);
         Map<String, Object> link = metadata(shared);
         link.putAll(obj("url", url, "link_permissions", obj("can_revoke", true, "visibility_policies", List.of(),
            "can_set_expiry", false, "can_remove_expiry", false, "allow_download", true, "can_allow_download", false,
            "can_disallow_download", false, "allow_comments", false, "team_restricts_comments", false)));
         if (existing != null)
         {
            throw new RouteError(tag("shared_link_already_exists", tag("metadata", link)));
         }
         return link;
      default:
         throw new IllegalArgumentException("Unknown API function");
      }
   }

   /** One page of a listing, from entry offset on, sorted by path; the cursor holds where the next begins. */
   private Map<String, Object> page(String folder, boolean recursive, int offset, int limit) throws IOException
   {
      List<Path> all;
      try (Stream<Path> files = recursive ? Files.walk(file(folder)) : Files.list(file(folder)))
      {
         all = files.filter(p -> !p.equals(file(folder))).sorted().toList();
      }
      List<Object> entries = new ArrayList<>();
      for (Path p : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())))
      {
         entries.add(metadata(p));
      }
      int next = offset + limit;
      String cursor = Base64.getUrlEncoder().encodeToString((folder + "\n" + recursive + "\n" + next + "\n" + limit).getBytes(StandardCharsets.UTF_8));
      return obj("entries", entries, "cursor", cursor, "has_more", next < all.size());
   }

   private Map<String, Object> upload(String path, byte[] data) throws IOException, RouteError
   {
      Path p = file(path);
      if (p == null || p.equals(root_) || Files.isDirectory(p))
      {
         throw new RouteError(tag("path", obj("reason", tag("conflict", tag("folder", null)))));
      }
      Files.createDirectories(p.getParent());
      Files.write(p, data);
      return metadata(p);
   }

   private void download(HttpExchange exchange, Path p) throws IOException, RouteError
   {
      if (Files.isDirectory(p))
      {
         throw new RouteError(tag("path", tag("not_file", null)));
      }
      answer(exchange, 200, Files.readAllBytes(p), json(metadata(p)));
   }

   /** A shared link: the file's bytes. */
   private void link(HttpExchange exchange) throws IOException
   {
      String prefix = exchange.getRequestURI().getPath();
      for (Map.Entry<String, String> link : links_.entrySet())
      {
         Path p = file(link.getKey());
         if (link.getValue().startsWith(url() + prefix) && Files.isRegularFile(p))
         {
            answer(exchange, 200, Files.readAllBytes(p), null);
            return;
         }
      }
      answer(exchange, 404, "Not found", null);
   }

   private static void answer(HttpExchange exchange, int status, String text, String result) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", status == 200 || status == 409 || status == 401 ? "application/json" : "text/plain");
      answer(exchange, status, text.getBytes(StandardCharsets.UTF_8), result);
   }

   private static void answer(HttpExchange exchange, int status, byte[] bytes, String result) throws IOException
   {
      if (result != null)
      {
         exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
         exchange.getResponseHeaders().set("Dropbox-API-Result", result);
      }
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(bytes);
      }
   }
}
