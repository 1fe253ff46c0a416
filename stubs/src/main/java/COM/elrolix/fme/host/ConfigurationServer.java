/*
 * Stand-in for the configuration server that 001_fmeconfig talks to (it cannot be had here): a JDK
 * HttpServer on 127.0.0.1 at a free port that keeps one configuration package and answers the REST
 * calls of 001's connection classes from it: the version probes, the properties, the filter, export
 * as a package zip and import of a package zip (import_mode INSERT keeps existing items, UPDATE
 * replaces them), and, when started with api=1.0, the V1 calls (capabilities, XML export, exportfile)
 * with no properties call. Errors are the XML body the plug-in reads, with 401 for wrong credentials.
 * start(args) takes key=value arguments: user, password (Basic auth, checked when user is given),
 * api (default 2.0), package (a .fsconfig file to start
 * with); it sets the system property FMECONFIG_SERVER to the server's URL.
 */
package COM.elrolix.fme.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.FMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackageFactory;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemParent;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

/**
 * Keeps one configuration package in memory and serves it over HTTP: handle checks Basic
 * credentials only when a user argument was given, requires every path to end in /.xml, strips
 * that suffix and routes by method and path, with v1_ choosing which routes answer. An export
 * builds a new package from the kept top-level items named in the request. An import unpacks the
 * uploaded zip into its own numbered folder under dir_, merges its items into a copy of the
 * top-level list and then swaps that list into package_. Unpacked and exported files stay under
 * dir_, which stop deletes after shutting the server down.
 */
public class ConfigurationServer
{
   public static final String kUrlProperty = "FMECONFIG_SERVER";
   private static final String kMig = "/fmerest/configuration/migration";

   private final HttpServer server_;
   private final Map<String, String> args_ = new HashMap<>();
   private final boolean v1_;
   private final Path dir_;
   private final IFMEPropertyAccessor properties_ = new FMEPropertyAccessor();
   private IFMEConfigurationPackage package_;
   private int imports_;

   public static ConfigurationServer start(String[] args) throws Exception
   {
      ConfigurationServer server = new ConfigurationServer(args);
      System.setProperty(kUrlProperty, server.url());
      return server;
   }

   private ConfigurationServer(String[] args) throws Exception
   {
      for (String arg : args)
      {
         args_.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
      }
      v1_ = "1.0".equals(args_.get("api"));
      properties_.setProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION", args_.getOrDefault("api", "2.0"));
      properties_.setProperty("CONFIG_MIGRATION", "CONFIG_FORMAT_VERSION", "1.0");
      properties_.setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION", "1.0");
      properties_.setProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION", "21000");
      dir_ = Files.createTempDirectory("configuration-server");
      package_ = args_.containsKey("package")
         ? FMEConfigurationPackageFactory.fromZip(new File(args_.get("package")), dir_.resolve("seed").toString())
         : new FMEConfigurationPackage(properties_);
      server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server_.createContext("/", this::handle);
      server_.start();
   }

   public String url()
   {
      return "http://127.0.0.1:" + server_.getAddress().getPort();
   }

   /** The package the server keeps. */
   public synchronized IFMEConfigurationPackage configurationPackage()
   {
      return package_;
   }

   public void stop() throws IOException
   {
      server_.stop(0);
      try (Stream<Path> files = Files.walk(dir_))
      {
         files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
   }

   private synchronized void handle(HttpExchange exchange) throws IOException
   {
      try
      {
         String path = exchange.getRequestURI().getPath();
         String method = exchange.getRequestMethod();
         String auth = exchange.getRequestHeaders().getFirst("Authorization");
         String expected = "Basic " + Base64.getEncoder().encodeToString((args_.get("user") + ":" + args_.getOrDefault("password", ""))
            .getBytes(StandardCharsets.UTF_8));
         if (args_.containsKey("user") && !expected.equals(auth))
         {
            error(exchange, 401, "Authentication failed");
            return;
         }
         if (!path.endsWith("/.xml"))
         {
            error(exchange, 404, "Unknown request " + path);
            return;
         }
         path = path.substring(0, path.length() - "/.xml".length());
         String query = exchange.getRequestURI().getQuery();
         if (method.equals("GET") && (path.equals("/fmerest") || path.equals(kMig)))
         {
            send(exchange, 200, "application/xml", "<serviceResponse><statusInfo><status>success</status></statusInfo></serviceResponse>");
         }
         else if (method.equals("GET") && path.equals(kMig + "/properties") && !v1_)
         {
            Element root = DocumentHelper.createElement("properties");
            for (Map.Entry<String, String> p : ((FMEPropertyAccessor) properties_).asMap().get("CONFIG_MIGRATION").entrySet())
            {
               root.addElement("property").addAttribute("category", "CONFIG_MIGRATION").addAttribute("name", p.getKey()).setText(p.getValue());
            }
            send(exchange, 200, "application/xml", root.asXML());
         }
         else if (method.equals("GET") && path.equals(kMig + "/filter") && !v1_)
         {
            IFMEConfigurationFilter filter = new FMEConfigurationFilter("root");
            package_.getItems().forEach(item -> filter.add(item.getName()));
            send(exchange, 200, "application/xml", "<xml>" + FMEConfigurationPackageFactory.serializeFilterElement(filter).asXML() + "</xml>");
         }
         else if (method.equals("POST") && path.equals(kMig + "/export") && !v1_)
         {
            List<String> names = new ArrayList<>();
            Element filter = DocumentHelper.parseText(body(exchange)).getRootElement().element("filter");
            FMEConfigurationPackageFactory.buildFilter(filter).getChildren().forEach(f -> names.add(f.getName()));
            File zip = dir_.resolve("export.fsconfig").toFile();
            FMEConfigurationPackageFactory.toZip(select(names), zip);
            send(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
         }
         else if (method.equals("PUT") && path.equals(kMig + "/import") && !v1_)
         {
            String mode = query == null || !query.startsWith("import_mode=") ? "" : query.substring("import_mode=".length());
            if (!mode.equals("INSERT") && !mode.equals("UPDATE"))
            {
               error(exchange, 400, "Unknown import mode `" + mode + "'");
               return;
            }
            Path folder = dir_.resolve("import" + imports_++);
            Files.createDirectories(folder);
            Path zip = folder.resolve("import.fsconfig");
            try (InputStream in = exchange.getRequestBody())
            {
               Files.copy(in, zip);
            }
            IFMEConfigurationPackage imported = FMEConfigurationPackageFactory.fromZip(zip.toFile(), folder.toString());
            List<IFMEConfigurationItem> top = package_.getItems(); // a copy: merged, then put back
            merge(() -> top, imported.getItems(), mode.equals("UPDATE"));
            package_.getItems().forEach(package_::removeItem);
            top.forEach(package_::addItem);
            System.out.println("ConfigurationServer: imported " + count(imported.getItems()) + " item(s), mode " + mode + ", now "
               + count(package_.getItems()));
            send(exchange, 200, "application/xml", "<serviceResponse><statusInfo><status>success</status></statusInfo></serviceResponse>");
         }
         else if (method.equals("GET") && path.equals(kMig + "/capabilities"))
         {
            IFMEConfigurationPackage categories = new FMEConfigurationPackage(properties_);
            package_.getItems().forEach(i -> categories.addItem(new FMEConfigurationItem(i.getType(), i.getName(), i.getURI())));
            send(exchange, 200, "application/xml", "<capabilities><dataversion>" + properties_.getProperty("CONFIG_MIGRATION",
               "CONFIG_SERVER_VERSION") + "</dataversion>" + FMEConfigurationPackageFactory.serializePackage(categories) + "</capabilities>");
         }
         else if (method.equals("POST") && path.equals(kMig + "/export") && v1_)
         {
            List<String> names = new ArrayList<>();
            FMEConfigurationPackageFactory.buildPackage(DocumentHelper.parseText(body(exchange)).getRootElement(), properties_)
               .getItems().forEach(i -> names.add(i.getName()));
            send(exchange, 200, "application/xml", "<export>" + FMEConfigurationPackageFactory.serializePackage(select(names)) + "</export>");
         }
         else if (method.equals("GET") && path.startsWith(kMig + "/exportfile/") && findFile(package_.getItems(), path.substring((kMig + "/exportfile").length())) != null)
         {
            File file = findFile(package_.getItems(), path.substring((kMig + "/exportfile").length())).getFile();
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
         }
         else
         {
            error(exchange, 404, "Unknown request " + method + " " + path);
         }
      }
      catch (Exception e)
      {
         error(exchange, 500, e.toString());
      }
   }

   /** A package of the kept top-level items with these names, with the server's properties. */
   private IFMEConfigurationPackage select(List<String> names)
   {
      IFMEConfigurationPackage selected = new FMEConfigurationPackage(properties_);
      package_.getItems().stream().filter(i -> names.contains(i.getName())).forEach(selected::addItem);
      return selected;
   }

   /** Adds the items under parent; an item with a URI already there is kept (INSERT) or replaced (UPDATE), its children merged. */
   private static void merge(IFMEConfigurationItemParent parent, List<IFMEConfigurationItem> items, boolean update)
   {
      for (IFMEConfigurationItem item : items)
      {
         int index = 0;
         while (index < parent.getItems().size() && !parent.getItems().get(index).getURI().equals(item.getURI()))
         {
            index++;
         }
         if (index == parent.getItems().size())
         {
            parent.getItems().add(item);
            continue;
         }
         IFMEConfigurationItem kept = parent.getItems().get(index);
         List<IFMEConfigurationItem> children = new ArrayList<>(item.getItems());
         if (update)
         {
            item.getItems().clear();
            item.getItems().addAll(kept.getItems());
            parent.getItems().set(index, item);
            kept = item;
         }
         merge(kept, children, update);
      }
   }

   private static int count(List<IFMEConfigurationItem> items)
   {
      return items.stream().mapToInt(i -> 1 + count(i.getItems())).sum();
   }

   private static IFMEConfigurationItemFile findFile(List<IFMEConfigurationItem> items, String uri)
   {
      for (IFMEConfigurationItem item : items)
      {
         for (IFMEConfigurationItemFile file : item.getFiles())
         {
            if (uri.equals(file.getURI()))
            {
               return file;
            }
         }
         IFMEConfigurationItemFile found = findFile(item.getItems(), uri);
         if (found != null)
         {
            return found;
         }
      }
      return null;
   }

   private static String body(HttpExchange exchange) throws IOException
   {
      try (InputStream in = exchange.getRequestBody())
      {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static void error(HttpExchange exchange, int status, String message) throws IOException
   {
      Element root = DocumentHelper.createElement("serviceResponse");
      Element info = root.addElement("statusInfo");
      info.addElement("status").setText("error");
      info.addElement("message").setText(message);
      send(exchange, status, "application/xml", root.asXML());
   }

   private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
   {
      send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
   }

   private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }
}
