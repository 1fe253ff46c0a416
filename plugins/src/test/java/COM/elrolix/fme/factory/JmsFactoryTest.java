/*
 * Exercises JmsFactory in producer and consumer mode against an ActiveMQ broker that JmsBroker
 * starts on a loopback port before each test. The test holds its own connection and session to
 * that broker: it uses them to queue messages for consumer jobs and to receive what producer jobs
 * sent. Producer jobs return when they are done. Consumer jobs end only with an error, so they run
 * on another thread and the test stops the broker to end them. Every mapping starts with kFactory,
 * whose BROKER placeholder is replaced by the broker URL.
 */
package COM.elrolix.fme.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.JmsBroker;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.IFMEFeature;

/** The JMS factory as the runner drives it, against an embedded broker on 127.0.0.1. */
class JmsFactoryTest
{
   /**
    * PROVIDER_PROPERTIES binds the name ORDERS to the physical queue orders, which is why jobs use
    * ORDERS while the test reads and writes orders. NOSUCH has no binding, so its look-up fails.
    */
   private static final String kFactory = "FACTORY_DEF COM.elrolix.fme.factory.JmsFactory PROVIDER_TYPE ActiveMQ PROVIDER_URL BROKER "
      + "PROVIDER_PROPERTIES queue.ORDERS=orders CONNECTION_FACTORY ConnectionFactory ";

   @TempDir
   Path dir;

   private BrokerService broker;
   private String url;
   private Connection connection;
   private Session session;

   @BeforeEach
   void startBroker() throws Exception
   {
      broker = JmsBroker.start(new String[0]);
      // The broker chooses its own port, so the URL is built from the actual port of the first
      // transport connector.
      url = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
      connection = new ActiveMQConnectionFactory(url).createConnection();
      // The connection must be started before consumers created in receive can be handed any
      // message.
      connection.start();
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
   }

   @AfterEach
   void stopBroker() throws Exception
   {
      connection.close();
      broker.stop();
   }

   private Runner runner(String mapping) throws Exception
   {
      // The nanoTime suffix keeps each runner's mapping file separate.
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, mapping.replace("BROKER", url));
      return new Runner(file);
   }

   private String receive(String queue) throws Exception
   {
      MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
      // Waits up to five seconds and returns null if nothing arrives. A message that is not text
      // would fail the cast.
      TextMessage message = (TextMessage) consumer.receive(5000);
      consumer.close();
      return message == null ? null : message.getText();
   }

   /** Runs a consumer job on its own thread; it ends only with an error. */
   private static CompletableFuture<Void> consume(Runner consumer)
   {
      // Checked exceptions are wrapped so that a failed run reaches the caller as an
      // ExecutionException from get.
      return CompletableFuture.runAsync(() -> {
         try
         {
            consumer.run();
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
   }

   @Test
   void producerSendsEachMessageToEveryDestination() throws Exception
   {
      // The bound name ORDERS and dynamicQueues/audit both receive the message, which arrives on
      // the physical queues orders and audit. A producer outputs no features.
      Runner producer = runner(kFactory + "MODE PRODUCER DESTINATIONS ORDERS,dynamicQueues/audit MESSAGE_ATTR text\n"
         + "FEATURE f text=bolts\n");
      assertEquals(0, producer.run().size());
      assertEquals("bolts", receive("orders"));
      assertEquals("bolts", receive("audit"));
   }

   @Test
   void producerReportsADestinationTheProviderCannotLookUp() throws Exception
   {
      // NOSUCH is listed first to show that its failure does not stop delivery to ORDERS, and both
      // log lines name it.
      Runner producer = runner(kFactory + "MODE PRODUCER DESTINATIONS NOSUCH,ORDERS MESSAGE_ATTR text\nFEATURE f text=bolts\n");
      producer.run();
      assertTrue(producer.log().lines().containsAll(List.of("ERROR 926509: NOSUCH", "ERROR 926512: NOSUCH")));
      assertEquals("bolts", receive("orders"));
   }

   @Test
   void consumerOutputsTextAndMapMessagesUntilTheProviderFails() throws Exception
   {
      // A text message and then a map message are queued before the consumer starts, so the output
      // order is fixed.
      session.createProducer(session.createQueue("orders")).send(session.createTextMessage("bolts"));
      MapMessage map = session.createMapMessage();
      map.setString("item", "washer");
      session.createProducer(session.createQueue("orders")).send(map);
      Runner consumer = runner(kFactory + "MODE CONSUMER DESTINATION ORDERS\n");
      CompletableFuture<Void> run = consume(consumer);
      // Polls every 20 ms, for at most 30 seconds, until two lines starting with INFORM 926500
      // appear, and only then takes the broker away.
      for (long end = System.nanoTime() + 30_000_000_000L; consumer.log().lines().stream().filter(l -> l.startsWith("INFORM 926500")).count() < 2
         && System.nanoTime() < end;)
      {
         Thread.sleep(20);
      }
      connection.close(); // before its broker goes, or closing it fails
      broker.stop();
      // Stopping the broker is the only way this consumer ends. The failure is wrapped twice:
      // ExecutionException, then the RuntimeException from consume, then the factory's own
      // exception.
      ExecutionException failed = assertThrows(ExecutionException.class, () -> run.get(30, TimeUnit.SECONDS));
      assertEquals("Aborting because of a JMS-related error.", failed.getCause().getCause().toString());
      // Features output before the failure are still collected by the runner.
      List<Output> out = consumer.output();
      assertEquals(2, out.size());
      IFMEFeature text = out.get(0).feature();
      assertEquals("OUTPUT", out.get(0).tag());
      assertEquals("ORDERS", text.getStringAttribute("jms_destination"));
      assertEquals("jms_text", text.getStringAttribute("jms_message_type"));
      assertEquals("bolts", text.getStringAttribute("jms_content"));
      IFMEFeature entries = out.get(1).feature();
      assertEquals("jms_map", entries.getStringAttribute("jms_message_type"));
      assertEquals("washer", entries.getStringAttribute("item"));
      // The map message's entries become attributes of their own, and no jms_content is set.
      assertNull(entries.getStringAttribute("jms_content"));
   }

   @Test
   void consumerStopsOnADestinationTheProviderCannotLookUp() throws Exception
   {
      Runner consumer = runner(kFactory + "MODE CONSUMER DESTINATION NOSUCH\n");
      CompletableFuture<Void> run = consume(consumer);
      // No broker failure is needed here; the failed look-up alone ends the consumer.
      assertThrows(ExecutionException.class, () -> run.get(30, TimeUnit.SECONDS));
      // The look-up error ends the run; what the consumer task queues after it may not be logged.
      assertTrue(consumer.log().lines().contains("ERROR 926509: NOSUCH"), consumer.log().lines().toString());
   }
}
