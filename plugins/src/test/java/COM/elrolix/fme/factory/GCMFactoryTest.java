/*
 * Runs GCMFactory through Runner against a GcmServer started in each test with an API key and the
 * device ids it knows. Each test checks the output ports, the per-device attributes and what each
 * device's inbox received. The message content comes either from GCM_DATA key/value parameters or
 * from a complete custom JSON body. The mapping text is written exactly as given, and the server
 * is stopped only if the test got far enough to start it.
 */
package COM.elrolix.fme.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.GcmServer;
import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;

/** GCMFactory (021) run as the host runs it, against the stand-in push server. */
class GCMFactoryTest
{
   @TempDir
   Path dir;

   private GcmServer server;

   /**
    * Every call writes the same job.map, which is enough because each test builds only one runner.
    */
   private Runner runner(String mapping) throws Exception
   {
      Path file = dir.resolve("job.map");
      Files.writeString(file, mapping);
      return new Runner(file);
   }

   @AfterEach
   void stop()
   {
      // Guards against a test that failed before starting its server.
      if (server != null)
      {
         server.stop();
      }
   }

   @Test
   void postsParametersAndReportsEachDevice() throws Exception
   {
      // The server accepts key k1, knows dev1, and treats old3 as an id now replaced by dev3. Any
      // other id is unknown to it.
      server = GcmServer.start(new String[] { "k1", "dev1", "old3=dev3" });
      // GCM_DATA pairs are written key}value and separated by {. Here title comes from the
      // feature, and <u0020> arrives as a space in body.
      List<Output> out = runner("""
         FACTORY_DEF COM.elrolix.fme.factory.GCMFactory GCM_API_KEY k1 GCM_MESSAGE_CONTENTS PARAMETERS OUTPUT_TYPE GCM GCM_DEVICE_ID ids GCM_TIME_TO_LIVE 60 GCM_DATA title}@Value(title){body}Hello<u0020>world
         FEATURE alert title=Storm ids{0}=dev1 ids{1}=old3 ids{2}=dev9 "ids{3}=bad id"
         """).run();
      // Per-device outcomes come first, in device order: old3 replaced, dev9 unregistered, "bad
      // id" invalid. dev1 succeeds without a feature of its own, and the INITIATOR feature
      // carrying the whole response comes last.
      assertEquals(List.of("REPLACE", "UNREGISTERED", "ERROR", "INITIATOR"), out.stream().map(Output::tag).toList());
      assertEquals("dev3", out.get(0).feature().getStringAttribute("_new_id"));
      assertEquals("old3", out.get(0).feature().getStringAttribute("_old_id"));
      assertEquals("dev9", out.get(1).feature().getStringAttribute("_unregistered_id"));
      assertEquals("bad id", out.get(2).feature().getStringAttribute("_rejected_id"));
      assertEquals("InvalidRegistration", out.get(2).feature().getStringAttribute("_error_type"));
      // success is 2: dev1, plus old3, whose message the server files under dev3.
      assertEquals(2, new JSONObject(out.get(3).feature().getStringAttribute("_gcm_response")).getInt("success"));
      JSONObject delivered = new JSONObject(server.inbox("dev3").get(0));
      assertEquals(60, delivered.getInt("time_to_live"));
      assertEquals("Storm", delivered.getJSONObject("data").getString("title"));
      assertEquals("Hello world", delivered.getJSONObject("data").getString("body"));
   }

   @Test
   void postsCustomJsonWithItsOwnDevices() throws Exception
   {
      server = GcmServer.start(new String[] { "k1", "dev1", "dev2" });
      // With CUSTOM_JSON, the body's own registration_ids choose the devices, so no GCM_DEVICE_ID
      // clause is given.
      List<Output> out = runner("""
         FACTORY_DEF COM.elrolix.fme.factory.GCMFactory GCM_API_KEY k1 GCM_MESSAGE_CONTENTS CUSTOM_JSON OUTPUT_TYPE GCM GCM_CUSTOM_JSON @Value(json)
         FEATURE alert json={"registration_ids":["dev1","dev2"],"data":{"text":"hi"}}
         """).run();
      // When every device succeeds, only the INITIATOR feature comes out.
      assertEquals(1, out.size());
      assertEquals(2, new JSONObject(out.get(0).feature().getStringAttribute("_gcm_response")).getInt("success"));
      assertEquals("hi", new JSONObject(server.inbox("dev2").get(0)).getJSONObject("data").getString("text"));
   }

   @Test
   void outputAttributeWritesTheMessageAndPostsNothing() throws Exception
   {
      server = GcmServer.start(new String[] { "k1", "dev1", "dev2" });
      // OUTPUT_ATTRIBUTE writes the built message into the attribute named by NEW_ATTR instead of
      // posting it. GCM_DRY_RUN appears as dry_run in that JSON.
      List<Output> out = runner("""
         FACTORY_DEF COM.elrolix.fme.factory.GCMFactory GCM_API_KEY k1 GCM_MESSAGE_CONTENTS PARAMETERS GCM_DRY_RUN TRUE OUTPUT_TYPE OUTPUT_ATTRIBUTE NEW_ATTR msg GCM_DEVICE_ID ids GCM_DATA a}1
         FEATURE alert ids{0}=dev1 ids{1}=dev2
         """).run();
      assertEquals("INITIATOR", out.get(0).tag());
      JSONObject message = new JSONObject(out.get(0).feature().getStringAttribute("msg"));
      assertEquals("[\"dev1\",\"dev2\"]", message.getJSONArray("registration_ids").toString());
      assertTrue(message.getBoolean("dry_run"));
      assertEquals("1", message.getJSONObject("data").getString("a"));
      // Nothing was posted, so dev1's inbox stays empty.
      assertTrue(server.inbox("dev1").isEmpty());
   }

   @Test
   void wrongApiKeyAbortsWithItsMessage() throws Exception
   {
      server = GcmServer.start(new String[] { "k1", "dev1" });
      Runner runner = runner("""
         FACTORY_DEF COM.elrolix.fme.factory.GCMFactory GCM_API_KEY k2 GCM_MESSAGE_CONTENTS PARAMETERS OUTPUT_TYPE GCM GCM_DEVICE_ID ids GCM_DATA a}1
         FEATURE alert ids{0}=dev1
         """);
      // A wrong key aborts the whole run with EmptyException rather than rejecting the feature,
      // and the log carries the error line.
      assertThrows(EmptyException.class, runner::run);
      assertTrue(runner.log().lines().contains("ERROR 929556"));
   }
}
