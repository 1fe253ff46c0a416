/*
 * Stand-in for the push-messaging service's HTTP send endpoint (the service cannot be had here): a JDK
 * HttpServer on 127.0.0.1 at a free port, holding a registry of devices and the messages delivered to
 * each. start(args): args[0] is the API key that the "Authorization: key=" header must carry; every
 * further argument registers a device "id", or "old=new" for a registration replaced by the canonical
 * id "new". It sets the system property fme.gcm.endpoint to its URL.
 * Each posted registration id is answered in order: registered -> message_id (plus registration_id when
 * replaced); malformed (empty, or characters outside letters, digits and _:-) -> InvalidRegistration;
 * any other -> NotRegistered. A wrong key answers 401; a body that is no JSON object with
 * registration_ids answers 400.
 */
package COM.elrolix.fme.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GcmServer
{
   private final String apiKey_;
   private final Map<String, String> canonical_ = new ConcurrentHashMap<>();
   private final Map<String, List<String>> inbox_ = new ConcurrentHashMap<>();
   private final AtomicLong nextId_ = new AtomicLong(1);
   private final HttpServer server_;

   private GcmServer(String[] args) throws IOException
   {
      apiKey_ = args[0];
      for (int i = 1; i < args.length; i++)
      {
         String[] device = args[i].split("=", 2);
         canonical_.put(device[0], device[device.length - 1]);
         canonical_.putIfAbsent(device[device.length - 1], device[device.length - 1]);
      }
      server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server_.createContext("/gcm/send", this::send);
      server_.start();
   }

   public static GcmServer start(String[] args) throws IOException
   {
      GcmServer server = new GcmServer(args);
      System.setProperty("fme.gcm.endpoint", server.url());
      return server;
   }

   public String url()
   {
      return "http://127.0.0.1:" + server_.getAddress().getPort() + "/gcm/send";
   }

   /** The messages (JSON) delivered so far to the device with this canonical id. */
   public List<String> inbox(String id)
   {
      return inbox_.getOrDefault(id, new ArrayList<>());
   }

   public void stop()
   {
      server_.stop(0);
   }

   private void send(HttpExchange exchange) throws IOException
   {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (!("key=" + apiKey_).equals(exchange.getRequestHeaders().getFirst("Authorization")))
      {
         answer(exchange, 401, "Unauthorized");
         return;
      }
      JSONObject message;
      JSONArray ids;
      try
      {
         message = new JSONObject(body);
         // A message that names a single device with "to", instead of registration_ids, gets 400
         // from this stub, while the service accepts that form.
         ids = message.getJSONArray("registration_ids");
      }
      catch (JSONException e)
      {
         answer(exchange, 400, e.getMessage());
         return;
      }
      boolean dryRun = message.optBoolean("dry_run");
      message.remove("registration_ids");
      int success = 0;
      int canonicalIds = 0;
      JSONArray results = new JSONArray();
      // Any number of ids is answered here, one by one; the service refuses a multicast with more
      // than 1000 registration ids.
      for (int i = 0; i < ids.length(); i++)
      {
         String id = ids.optString(i);
         String target = canonical_.get(id);
         JSONObject result = new JSONObject();
         if (target != null)
         {
            success++;
            result.put("message_id", "0:" + nextId_.getAndIncrement());
            if (!target.equals(id))
            {
               canonicalIds++;
               result.put("registration_id", target);
            }
            if (!dryRun)
            {
               inbox_.computeIfAbsent(target, k -> new ArrayList<>()).add(message.toString());
            }
         }
         else
         {
            result.put("error", id.matches("[A-Za-z0-9_:-]+") ? "NotRegistered" : "InvalidRegistration");
         }
         results.put(result);
      }
      JSONObject response = new JSONObject();
      response.put("multicast_id", nextId_.getAndIncrement());
      response.put("success", success);
      response.put("failure", ids.length() - success);
      response.put("canonical_ids", canonicalIds);
      response.put("results", results);
      answer(exchange, 200, response.toString());
   }

   private static void answer(HttpExchange exchange, int status, String text) throws IOException
   {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(bytes);
      }
   }
}
