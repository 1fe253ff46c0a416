/*
 * Round-trips a server-configuration package through the FMESERVERCONFIGURATION writer and reader.
 * Before each test the writer builds sample.fsconfig from four features: the repository category,
 * the Samples repository, a workspace with one weak dependency and one in-memory file, and the
 * service category. Tests then read that file back, import it into a ConfigurationServer, or read
 * it through a server started with it, and check the workspace feature each time. Every server
 * started through server() is kept in servers_ and stopped after the test. The last test checks
 * that a refused login and a missing declared file raise exceptions.
 */
package COM.elrolix.fme.fmeconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fme.fmeconfig.exception.FMEServerSecurityException;
import COM.elrolix.fme.host.ConfigurationServer;
import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/** The server-configuration format (FMESERVERCONFIGURATION) run as the host runs it, on files and the stand-in server. */
class ServerConfigurationFormatTest
{
   /**
    * Version attributes appended to every item feature.
    */
   private static final String kVersions = "fmeconfig_version.server=21000 fmeconfig_version.format=1.0 fmeconfig_version.schema=1.0";
   private static final String kWorkspace = "/categories/repository/repository/Samples/workspace/a.fmw";

   @TempDir
   Path dir;

   private Path pkg;
   /**
    * Holds every server a test starts, so stopServers can stop them all even when an assertion
    * fails first.
    */
   private final List<ConfigurationServer> servers_ = new ArrayList<>();

   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      // PKG in a mapping becomes the package path, and nanoTime keeps each job's file separate.
      Files.writeString(file, mapping.replace("PKG", pkg.toString()));
      return new Runner(file);
   }

   private String server(String... args) throws Exception
   {
      servers_.add(ConfigurationServer.start(args));
      // Returns the URL of the server just started.
      return servers_.get(servers_.size() - 1).url();
   }

   /**
    * Builds one FEATURE line whose type is the category and whose fmeconfig_content is the item
    * JSON, with extra inserted before the closing brace; a non-empty extra must begin with a
    * comma. For ("service", "categories", "service", "/categories/service", "") the content is
    * {"type":"categories","name":"service","uri":"/categories/service"}.
    */
   private static String item(String category, String type, String name, String uri, String extra)
   {
      return "FEATURE " + category + " fmeconfig_category=" + category + " fmeconfig_type=" + type + " fmeconfig_name=" + name
         + " fmeconfig_uri=" + uri + " " + kVersions + " fmeconfig_content={\"type\":\"" + type + "\",\"name\":\"" + name
         + "\",\"uri\":\"" + uri + "\"" + extra + "}";
   }

   /** Writer to a file: a repository with a workspace and its file, and a service category. */
   @BeforeEach
   void writePackage() throws Exception
   {
      // Writes four items. The workspace declares one file in its JSON and supplies it through
      // fmeconfig_file{0} attributes with mode memory and the content WORKSPACE.
      pkg = dir.resolve("out/sample.fsconfig");
      List<Output> written = runner("WRITER_TYPE FMESERVERCONFIGURATION\nWRITER_KEYWORD FSC\nFSC_DATASET PKG\n"
         + item("repository", "categories", "repository", "/categories/repository", "") + "\n"
         + item("repository", "repository", "Samples", "/categories/repository/repository/Samples", "") + "\n"
         + item("repository", "workspace", "a.fmw", kWorkspace, ",\"dependencies\":[{\"uri\":\"/categories/service\",\"type\":\"weak\"}],"
            + "\"files\":[{\"name\":\"a.fmw\",\"type\":\"workspace\",\"uri\":\"" + kWorkspace + "/file\"}]")
         + " fmeconfig_file{0}.name=a.fmw fmeconfig_file{0}.type=workspace fmeconfig_file{0}.uri=" + kWorkspace
         + "/file fmeconfig_file{0}.mode=memory fmeconfig_file{0}.content=WORKSPACE\n"
         + item("service", "categories", "service", "/categories/service", "") + "\n").run();
      // The writer passes each of the four features on as output.
      assertEquals(4, written.size());
      assertTrue(Files.isRegularFile(pkg));
   }

   @AfterEach
   void stopServers() throws Exception
   {
      for (ConfigurationServer server : servers_)
      {
         server.stop();
      }
   }

   private static void assertWorkspace(IFMEFeature f) throws Exception
   {
      // The workspace comes back with its dependency and file as list attributes, and the file
      // content as bytes.
      assertEquals("repository", f.getFeatureType());
      assertEquals(kWorkspace, f.getStringAttribute("fmeconfig_uri"));
      assertEquals("/categories/service", f.getStringAttribute("fmeconfig_dependency{0}.uri"));
      assertEquals("weak", f.getStringAttribute("fmeconfig_dependency{0}.type"));
      assertArrayEquals("WORKSPACE".getBytes(StandardCharsets.UTF_8), f.getByteArrayAttribute("fmeconfig_file{0}.content"));
   }

   @Test
   void fileReaderReturnsTheRequestedCategoryAndSchemaModeListsAll() throws Exception
   {
      // FSC_DEF repository selects that category only: three items, with the workspace third.
      List<Output> read = runner("READER_TYPE FMESERVERCONFIGURATION\nREADER_KEYWORD FSC\nFSC_DATASET PKG\nFSC_DEF repository\n").run();
      assertEquals(3, read.size());
      assertWorkspace(read.get(2).feature());

      // Schema mode with all schemas gives one feature per category. The list is sorted here,
      // while the server test expects the same order without sorting.
      List<Output> schema = runner("READER_TYPE FMESERVERCONFIGURATION\nREADER_KEYWORD FSC\nFSC_DATASET PKG\n"
         + "FSC_RETRIEVE_ALL_SCHEMAS YES\nSCHEMA YES\n").run();
      assertEquals(List.of("repository", "service"), schema.stream().map(o -> o.feature().getFeatureType()).sorted().toList());
   }

   @Test
   void writerImportsThePackageIntoTheServer() throws Exception
   {
      String url = server("user=admin", "password=secret");
      // Reads both categories from the file and writes them into the server with the insert import
      // mode.
      runner("READER_TYPE FMESERVERCONFIGURATION\nREADER_KEYWORD IN\nIN_DATASET PKG\nIN_DEF repository\nIN_DEF service\n"
         + "WRITER_TYPE FMESERVERCONFIGURATION\nWRITER_KEYWORD OUT\nOUT_DATASET " + url + "\nOUT_USERNAME admin\nOUT_PASSWORD secret\n"
         + "WRITER_PARAMS _IMPORT_MODE insert\n").run();
      var imported = servers_.get(0).configurationPackage();
      assertEquals(2, imported.getItems().size());
      assertNotNull(imported.getItemFromURI(kWorkspace));
      // The workspace file is imported with its content intact.
      assertEquals("WORKSPACE", Files.readString(imported.getItemFromURI(kWorkspace).getFiles().get(0).getFile().toPath()));
   }

   @Test
   void serverReaderExportsThePackageAndListsItsCategories() throws Exception
   {
      // package= makes the server export the written file.
      String url = server("user=admin", "password=secret", "package=" + pkg);
      String reader = "READER_TYPE FMESERVERCONFIGURATION\nREADER_KEYWORD FSC\nFSC_DATASET " + url + "\nFSC_USERNAME admin\nFSC_PASSWORD secret\n";
      List<Output> read = runner(reader + "FSC_DEF repository\n").run();
      assertEquals(3, read.size());
      assertWorkspace(read.get(2).feature());

      List<Output> schema = runner(reader + "FSC_RETRIEVE_ALL_SCHEMAS YES\nSCHEMA YES\n").run();
      assertEquals(List.of("repository", "service"), schema.stream().map(o -> o.feature().getFeatureType()).toList());
   }

   /** A V1 server (no properties call). */
   @Test
   void readerFallsBackToVersion1WhenTheServerHasNoPropertiesCall() throws Exception
   {
      // api=1.0 starts the server without the properties call. The reader must still return the
      // same three features.
      String url = server("api=1.0", "user=admin", "password=secret", "package=" + pkg);
      List<Output> read = runner("READER_TYPE FMESERVERCONFIGURATION\nREADER_KEYWORD FSC\nFSC_DATASET " + url
         + "\nFSC_USERNAME admin\nFSC_PASSWORD secret\nFSC_DEF repository\n").run();
      assertEquals(3, read.size());
      assertWorkspace(read.get(2).feature());
   }

   @Test
   void wrongPasswordAndFileCountMismatchAreErrors() throws Exception
   {
      String url = server("user=admin", "password=secret", "package=" + pkg);
      FMEException denied = assertThrows(FMEServerSecurityException.class, () -> runner("READER_TYPE FMESERVERCONFIGURATION\n"
         + "READER_KEYWORD FSC\nFSC_DATASET " + url + "\nFSC_USERNAME admin\nFSC_PASSWORD wrong\nFSC_DEF repository\n").run());
      // The exception text must contain "Authentication failed".
      assertTrue(denied.toString().contains("Authentication failed"), denied.toString());

      // a server that refuses in plain text, not in the service's XML, is refused all the same
      HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Answers every request with 401 and the 12-byte plain-text body "Unauthorized".
      plain.createContext("/", exchange -> {
         exchange.sendResponseHeaders(401, 12);
         exchange.getResponseBody().write("Unauthorized".getBytes(StandardCharsets.US_ASCII));
         exchange.close();
      });
      plain.start();
      try
      {
         assertThrows(FMEServerSecurityException.class, () -> runner("READER_TYPE FMESERVERCONFIGURATION\nREADER_KEYWORD FSC\n"
            + "FSC_DATASET http://127.0.0.1:" + plain.getAddress().getPort() + "\nFSC_USERNAME admin\nFSC_PASSWORD wrong\nFSC_DEF repository\n").run());
      }
      finally
      {
         // Stopped without delay whether or not the assertion passed.
         plain.stop(0);
      }

      // The workspace JSON lists one file, but the feature has no fmeconfig_file attributes, so
      // the writer fails with a count of 0 where 1 was expected.
      FMEException mismatch = assertThrows(FMEException.class, () -> runner("WRITER_TYPE FMESERVERCONFIGURATION\nWRITER_KEYWORD FSC\n"
         + "FSC_DATASET " + dir.resolve("bad.fsconfig") + "\n" + item("repository", "workspace", "a.fmw", kWorkspace,
            ",\"files\":[{\"name\":\"a.fmw\",\"type\":\"workspace\",\"uri\":\"x\"}]") + "\n").run());
      assertTrue(mismatch.toString().endsWith("`" + kWorkspace + "' provides `0' files but `1' were expected"), mismatch.toString());
   }
}
