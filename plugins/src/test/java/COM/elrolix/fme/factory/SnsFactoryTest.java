/*
 * Publishes features through SnsFactory to an SnsServer on the loopback address that knows only
 * the orders topic, then checks the output tags and what the server recorded. Every mapping sets
 * REJECTABLE Yes, so a refused publish comes out on FAILED with rejection attributes instead of
 * aborting the run.
 */
package COM.elrolix.fme.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fme.host.SnsServer;
import COM.elrolix.fme.host.SnsServer.Published;

/** The SNS factory run as the host runs it, against the stand-in SNS server on 127.0.0.1. */
class SnsFactoryTest
{
   @TempDir
   Path dir;

   private SnsServer server;

   private static final String kTopic = "arn:aws:sns:eu-west-1:000000000000:orders";

   @BeforeEach
   void start() throws Exception
   {
      // Turns off the AWS SDK v1 deprecation notice so it does not clutter the test output.
      System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
      server = SnsServer.start(new String[] { kTopic });
   }

   @AfterEach
   void stop()
   {
      server.stop();
   }

   private List<Output> run(String topic, String feature) throws Exception
   {
      Path file = dir.resolve("job.map");
      // Every run writes the same job.map, which is enough because each test runs once.
      Files.writeString(file, "FACTORY_DEF COM.elrolix.fme.factory.SnsFactory MESSAGE_ATTR msg SUBJECT_ATTR subj REJECTABLE Yes "
         + "TOPIC_ARN " + topic + " ACCESS_KEY local SECRET_KEY local\n" + feature);
      return new Runner(file).run();
   }

   @Test
   void publishesEachFeatureToTheTopicOfItsRegion() throws Exception
   {
      // Quoting keeps the spaced message as a single attribute. The server records both publishes
      // in feature order, each with its own subject.
      List<Output> out = run(kTopic, "FEATURE order subj=New \"msg=order 1 placed\"\nFEATURE order subj=Again msg=two\n");
      assertEquals(List.of("SUCCEEDED", "SUCCEEDED"), out.stream().map(Output::tag).toList());
      assertEquals(List.of(new Published(kTopic, "New", "order 1 placed"), new Published(kTopic, "Again", "two")),
         server.published());
   }

   @Test
   void aRejectedPublishGoesToFailedWithTheServiceCode() throws Exception
   {
      // Replacing orders with returns gives an ARN the server does not know, so nothing is
      // recorded as published.
      List<Output> out = run(kTopic.replace("orders", "returns"), "FEATURE order subj=Return msg=back\n");
      assertEquals("FAILED", out.get(0).tag());
      assertEquals("NotFound", out.get(0).feature().getStringAttribute("fme_rejection_code"));
      assertEquals("Topic does not exist", out.get(0).feature().getStringAttribute("fme_rejection_message"));
      assertEquals(List.of(), server.published());
   }
}
