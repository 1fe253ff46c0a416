/*
 * Stand-in for Amazon SNS (the service cannot be reached here): a JDK HttpServer on 127.0.0.1 at a free
 * port that answers the Query-protocol action Publish for the topics it is started with, and keeps
 * what was published. A request signed for another region than the topic's, an unknown topic or
 * another action is rejected with the service's error document. start() sets the system property
 * fme.sns.endpoint (read by SNSClient) to its URL; in a mapping file: SERVER COM.elrolix.fme.host.SnsServer <topic ARN>...
 */
package COM.elrolix.fme.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SnsServer
{
   /** One published message. */
   public record Published(String topicArn, String subject, String message)
   {
   }

   private static final Pattern kScope = Pattern.compile("Credential=[^/]*/[^/]*/([^/]*)/sns/");

   private final Set<String> topics_;
   private final List<Published> published_ = new ArrayList<>();
   private final HttpServer server_;

   private SnsServer(Set<String> topics) throws IOException
   {
      topics_ = topics;
      server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server_.createContext("/", this::handle);
      server_.start();
   }

   public static SnsServer start(String[] topicArns) throws IOException
   {
      SnsServer server = new SnsServer(Set.of(topicArns));
      System.setProperty("fme.sns.endpoint", server.url());
      return server;
   }

   public String url()
   {
      return "http://127.0.0.1:" + server_.getAddress().getPort();
   }

   public synchronized List<Published> published()
   {
      return new ArrayList<>(published_);
   }

   public void stop()
   {
      server_.stop(0);
   }

   private static Map<String, String> form(String body)
   {
      Map<String, String> form = new HashMap<>();
      for (String pair : body.split("&"))
      {
         int eq = pair.indexOf('=');
         if (eq > 0)
         {
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                     URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
         }
      }
      return form;
   }

   private static String escape(String text)
   {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String topic = form.getOrDefault("TopicArn", "");
      String[] arn = topic.split(":");
      Matcher scope = kScope.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      String ns = "http://sns.amazonaws.com/doc/2010-03-31/";
      String requestId = UUID.randomUUID().toString();
      int status = 200;
      String body;
      // Only the Publish action is answered here. Amazon SNS also serves other actions, such as
      // CreateTopic and Subscribe, which this server rejects with InvalidAction.
      if (!"POST".equals(exchange.getRequestMethod()) || !"Publish".equals(form.get("Action")))
      {
         status = 400;
         body = error("InvalidAction", "The action " + form.get("Action") + " is not valid for this endpoint.", requestId);
      }
      else if (arn.length == 6 && scope.find() && !scope.group(1).equals(arn[3]))
      {
         // The signature itself is never checked, and a request without an Authorization header or
         // with a topic ARN that does not have six parts skips this test. Amazon SNS rejects
         // unsigned or wrongly signed requests; here only the region in the credential scope is
         // compared with the topic's region.
         status = 403;
         body = error("SignatureDoesNotMatch", "Credential should be scoped to a valid region, not '" + scope.group(1) + "'.",
                      requestId);
      }
      else if (!topics_.contains(topic))
      {
         status = 404;
         body = error("NotFound", "Topic does not exist", requestId);
      }
      else if (form.get("Message") == null || form.get("Message").isEmpty())
      {
         status = 400;
         body = error("InvalidParameter", "Invalid parameter: Empty message", requestId);
      }
      else
      {
         synchronized (this)
         {
            published_.add(new Published(topic, form.get("Subject"), form.get("Message")));
         }
         body = "<PublishResponse xmlns=\"" + ns + "\"><PublishResult><MessageId>" + UUID.randomUUID()
            + "</MessageId></PublishResult><ResponseMetadata><RequestId>" + requestId
            + "</RequestId></ResponseMetadata></PublishResponse>";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }

   private static String error(String code, String message, String requestId)
   {
      return "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>" + code
         + "</Code><Message>" + escape(message) + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>";
   }
}
