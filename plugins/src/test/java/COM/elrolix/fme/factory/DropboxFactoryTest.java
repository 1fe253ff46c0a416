/*
 * Drives DropboxFactory end to end through Runner. Each test writes a mapping with two named
 * connections and one FACTORY_DEF whose OPERATION_TYPE picks the operation. It then appends
 * FEATURE lines, each choosing its connection and a semicolon-separated parameter list, runs the
 * job, and checks the tagged outputs against the files that DropboxServer keeps under its root. A
 * new temporary directory and server are set up before each test and stopped after it, so no test
 * sees another's remote changes. Failures are expected on the REJECTED port, with the message in
 * _error and in the runner log.
 */
package COM.elrolix.fme.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.DropboxServer;
import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/** DropboxFactory (019) run as the host runs it, against the stand-in Dropbox API. */
class DropboxFactoryTest
{
   /**
    * JUnit gives each test a new empty directory. It holds the seed tree, local upload sources,
    * download targets and the mapping file.
    */
   @TempDir
   Path dir;

   private DropboxServer server;

   @BeforeEach
   void start() throws Exception
   {
      // Seeds /docs/readme.txt (8 bytes) and /docs/notes/today.txt, because seed.getParent() is
      // seed/docs. The list, download and delete tests all rely on exactly this tree.
      Path seed = Files.createDirectories(dir.resolve("seed/docs/notes"));
      Files.writeString(seed.resolve("today.txt"), "Meeting at noon.");
      Files.writeString(seed.getParent().resolve("readme.txt"), "Read me.");
      // The first argument is the token matching the box connection. Features using the stale
      // connection are expected to fail with invalid_access_token.
      server = DropboxServer.start(new String[] { "tok", dir.resolve("seed").toString() });
   }

   @AfterEach
   void stop()
   {
      server.stop();
   }

   private Runner runner(String operation, String features) throws Exception
   {
      Path file = dir.resolve("job.map");
      // Every job declares both connections. @Value(conn) and @Value(p) let each feature pick its
      // own connection and parameters, and %DIR% becomes the temporary directory so that local
      // paths are absolute.
      Files.writeString(file, "NAMED_CONNECTION box ACCESS_TOKEN=tok\nNAMED_CONNECTION stale ACCESS_TOKEN=old\n"
         + "FACTORY_DEF COM.elrolix.fme.factory.DropboxFactory OPERATION_TYPE " + operation
         + " ERROR_ATTRIBUTE _error NAMED_CONNECTION @Value(conn) PARAMETER_SETUP @Value(p)\n" + features.replace("%DIR%", dir.toString()));
      return new Runner(file);
   }

   private static Map<String, IFMEFeature> byType(List<Output> out)
   {
      // Keys outputs by feature type, so a test's features must have distinct types; a repeated
      // type makes toMap throw IllegalStateException.
      return out.stream().collect(Collectors.toMap(o -> o.feature().getFeatureType(), Output::feature));
   }

   @Test
   void uploadsFileFolderAndAttributeWithLinks() throws Exception
   {
      Files.createDirectories(dir.resolve("project/sub"));
      Files.writeString(dir.resolve("project/sub/tasks.txt"), "tasks");
      Files.writeString(dir.resolve("report.txt"), "figures");
      // The three features cover each SOURCE_TYPE: a single file, an attribute value encoded
      // before upload, and a folder walked together with its subfolders.
      List<Output> out = runner("Upload", """
         FEATURE file conn=box p=SOURCE_TYPE;File;SOURCE_FILE;%DIR%/report.txt;UPLOAD_DESTINATION_PATH;/up;OBJECT_URL_ATTRIBUTE;_url;OBJECT_DIRECT_URL_ATTRIBUTE;_direct
         FEATURE text conn=box text=Hé p=SOURCE_TYPE;Attribute;DATA_TO_UPLOAD;text;UPLOAD_ENCODING;UTF-16BE;UPLOAD_ATTR_FILENAME;t.txt;UPLOAD_DESTINATION_PATH;/up;OBJECT_URL_ATTRIBUTE;_link
         FEATURE folder conn=box p=SOURCE_TYPE;Folder;SOURCE_FOLDER;%DIR%/project;INCLUDE_SUBFOLDERS;Yes;UPLOAD_DESTINATION_PATH;/up
         """).run();
      assertTrue(out.stream().allMatch(o -> o.tag().equals("OUTPUT")));
      Map<String, IFMEFeature> f = byType(out);
      Path up = server.root().resolve("up");
      assertEquals("figures", Files.readString(up.resolve("report.txt")));
      assertEquals("tasks", Files.readString(up.resolve("project/sub/tasks.txt")));
      // "Hé" must arrive as its four UTF-16BE bytes, two per character, not as UTF-8 text.
      assertArrayEquals("Hé".getBytes(StandardCharsets.UTF_16BE), Files.readAllBytes(up.resolve("t.txt")));
      // each feature keeps its own link attributes, whichever feature came later
      assertEquals("figures", new String(new URL(f.get("file").getStringAttribute("_direct")).openStream().readAllBytes()));
      assertTrue(f.get("file").getStringAttribute("_url").endsWith("/report.txt?dl=0"));
      assertTrue(f.get("text").getStringAttribute("_link").endsWith("/t.txt?dl=0"));
      // The folder feature names no link attribute, so _url must not appear on it even though the
      // file feature set one.
      assertFalse(f.get("folder").attributeExists("_url"));
   }

   @Test
   void downloadsFileFolderAndAttribute() throws Exception
   {
      Files.createDirectories(dir.resolve("target"));
      // The folder target receives the remote folder under its own name, so /docs/ lands as
      // target/docs with notes/today.txt inside.
      List<Output> out = runner("Download", """
         FEATURE file conn=box p=DATA_TARGET;File;SOURCE_FILE_PATH;/docs/readme.txt;TARGET_FILE;%DIR%/readme.txt
         FEATURE folder conn=box p=DATA_TARGET;Folder;SOURCE_FILE_PATH;/docs/;TARGET_FOLDER_PATH;%DIR%/target
         FEATURE attribute conn=box p=DATA_TARGET;Attribute;SOURCE_FILE_PATH;/docs/notes/today.txt;TARGET_ATTRIBUTE;_content
         """).run();
      assertTrue(out.stream().allMatch(o -> o.tag().equals("OUTPUT")));
      assertEquals("Read me.", Files.readString(dir.resolve("readme.txt")));
      assertEquals("Meeting at noon.", Files.readString(dir.resolve("target/docs/notes/today.txt")));
      // The attribute target holds raw bytes; decoding them with the default charset is enough for
      // this ASCII text.
      assertEquals("Meeting at noon.", new String(byType(out).get("attribute").getByteArrayAttribute("_content")));
   }

   @Test
   void listsAFolder() throws Exception
   {
      List<Output> out = runner("List", """
         FEATURE list conn=box p=LIST_PATH;/docs;OBJECT_NAME_ATTRIBUTE;_name;OBJECT_SIZE_ATTRIBUTE;_size;OBJECT_TYPE_ATTRIBUTE;_type
         """).run();
      // /docs holds the notes folder and readme.txt, so two features come out, and the folder is
      // expected first.
      assertEquals(2, out.size());
      IFMEFeature readme = out.get(1).feature();
      assertEquals("readme.txt", readme.getStringAttribute("_name"));
      // 8 is the byte length of "Read me.".
      assertEquals(8, readme.getLongAttribute("_size"));
      assertEquals("File", readme.getStringAttribute("_type"));
      assertEquals("Folder", out.get(0).feature().getStringAttribute("_type"));
   }

   @Test
   void deletesAFileThenAFolder() throws Exception
   {
      List<Output> out = runner("Delete", """
         FEATURE file conn=box p=PATH_TO_DELETE;/docs/notes/today.txt;DELETE_COUNT_ATTR;_count
         FEATURE folder conn=box p=PATH_TO_DELETE;/docs;DELETE_COUNT_ATTR;_count
         """).run();
      // The count of 2 for /docs depends on the first feature having already removed today.txt, so
      // the feature order matters.
      assertEquals(1, out.get(0).feature().getIntAttribute("_count"));
      assertEquals(2, out.get(1).feature().getIntAttribute("_count"));
      assertFalse(Files.exists(server.root().resolve("docs")));
   }

   @Test
   void failuresGoToRejectedWithTheError() throws Exception
   {
      Runner runner = runner("Download", """
         FEATURE missing conn=box p=DATA_TARGET;Attribute;SOURCE_FILE_PATH;/docs/none.txt;TARGET_ATTRIBUTE;_c
         FEATURE stale conn=stale p=DATA_TARGET;Attribute;SOURCE_FILE_PATH;/docs/readme.txt;TARGET_ATTRIBUTE;_c
         """);
      List<Output> out = runner.run();
      assertTrue(out.stream().allMatch(o -> o.tag().equals("REJECTED")));
      // The error attribute holds the message number followed by the missing path.
      assertEquals("930668: /docs/none.txt", byType(out).get("missing").getStringAttribute("_error"));
      assertTrue(byType(out).get("stale").getStringAttribute("_error").contains("invalid_access_token"));
      // The run also logs this error line, in addition to rejecting the features.
      assertTrue(runner.log().lines().contains("ERROR 930677"));
   }

   @Test
   void unknownUploadEncodingIsLoggedAndRejected() throws Exception
   {
      Runner runner = runner("Upload", """
         FEATURE text conn=box text=x p=SOURCE_TYPE;Attribute;DATA_TO_UPLOAD;text;UPLOAD_ENCODING;no-such-code;UPLOAD_ATTR_FILENAME;t.txt;UPLOAD_DESTINATION_PATH;/up
         """);
      List<Output> out = runner.run();
      assertEquals("REJECTED", out.get(0).tag());
      // An unknown charset name rejects the feature and logs the name; run itself still returns
      // normally.
      assertTrue(runner.log().lines().contains("ERROR 930669: no-such-code"));
   }
}
