/*
 * Tests the WebSocket factory end to end over loopback, mostly by writing small mapping files that
 * a Runner executes, one as the ESTABLISH side and one as the CONNECT side. The ESTABLISH side
 * runs on a background future, and each test waits for it to reach a known log line before
 * starting its peer. A fresh port is picked before each test and substituted for the PORT
 * placeholder in every mapping. One test builds two factories by hand to control close order, and
 * one test stands up its own TLS server to check host-name verification.
 */
package COM.elrolix.fme.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import COM.elrolix.fme.host.HostFactoryBridge;
import COM.elrolix.fme.host.HostFactoryBridge.Output;
import COM.elrolix.fme.host.HostLogFile;
import COM.elrolix.fme.host.Runner;
import COM.elrolix.fmeobjects.FMESession;
import COM.elrolix.fmeobjects.IFMEFeature;

/** The WebSocket factory as the runner drives it: two factory instances in one JVM, on 127.0.0.1. */
class WebSocketFactoryTest
{
   /**
    * Every mapping starts its factory line from this text; runner() replaces PORT with the port
    * chosen in freePort().
    */
   private static final String kFactory = "FACTORY_DEF COM.elrolix.fme.factory.WebSocketFactory HOST ws://127.0.0.1:PORT/ ";

   @TempDir
   Path dir;

   private int port;

   /**
    * Binding port 0 on loopback lets the OS pick a free port; the socket closes at once so the
    * factory can bind or dial that port.
    */
   @BeforeEach
   void freePort() throws Exception
   {
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         port = socket.getLocalPort();
      }
   }

   private Runner runner(String mapping) throws Exception
   {
      // The nanoTime suffix keeps file names apart when one test writes several mappings into the
      // same temp directory.
      Path file = dir.resolve("job" + System.nanoTime() + ".map");
      Files.writeString(file, mapping.replace("PORT", String.valueOf(port)));
      return new Runner(file);
   }

   /** Runs the ESTABLISH side on its own thread and returns once it waits for its client. */
   private CompletableFuture<List<Output>> server(Runner server) throws Exception
   {
      CompletableFuture<List<Output>> out = CompletableFuture.supplyAsync(() -> {
         try
         {
            return server.run();
         }
         catch (Exception e)
         {
            // The supplier cannot throw checked exceptions, so a failure surfaces later from get()
            // as an ExecutionException.
            throw new RuntimeException(e);
         }
      });
      // Polls the shared log every 10 ms for a line starting with that prefix; the isDone check
      // stops the wait if the run ends or fails first, so it never spins forever.
      while (!out.isDone() && server.log().lines().stream().noneMatch(l -> l.startsWith("INFORM 927861")))
      {
         Thread.sleep(10);
      }
      return out;
   }

   private static List<String> texts(List<Output> out) throws Exception
   {
      List<String> texts = new ArrayList<>();
      for (Output o : out)
      {
         // The receiving mappings use ATTRNAME text, so each received message is read back from
         // that attribute in output order.
         texts.add(o.feature().getStringAttribute("text"));
      }
      return texts;
   }

   /**
    * One trigger feature starts the receiving server; PERSISTENT no is set in this shared mapping.
    */
   private static final String kReceiveServer = kFactory + "INITIATION_SEQUENCE ESTABLISH DIRECTION RECEIVE PERSISTENT no ATTRNAME text\nFEATURE trigger\n";

   @Test
   void serverReceivesEachMessageTheClientSendsAndEmptyDataIsSkipped() throws Exception
   {
      CompletableFuture<List<Output>> received = server(runner(kReceiveServer));
      // Four features go out: x, two with m empty, and a quoted "m=y z" so the space stays inside
      // one value. Only x and y z should reach the server.
      Runner client = runner(kFactory + "INITIATION_SEQUENCE CONNECT DIRECTION SEND DATA @Value(m)\n"
         + "FEATURE n m=x\nFEATURE n m=\nFEATURE n m=\nFEATURE n \"m=y z\"\n");
      assertEquals(4, client.run().size());
      assertEquals(List.of("x", "y z"), texts(received.get(30, TimeUnit.SECONDS)));
      // Exactly one line with this prefix is expected, even though two features carry empty data.
      assertEquals(1, client.log().lines().stream().filter(l -> l.startsWith("WARN 927866")).count());
      assertTrue(client.log().lines().contains("WARN 927868: WebSocketSender, 2, 2"));
   }

   @Test
   void clientReceivesEachMessageTheServerSends() throws Exception
   {
      CompletableFuture<List<Output>> sent = server(runner(kFactory + "INITIATION_SEQUENCE ESTABLISH DIRECTION SEND DATA @Value(m)\n"
         + "FEATURE n m=alpha\nFEATURE n m=beta\n"));
      // The client runs on this thread and returns only once its receiving run completes.
      List<Output> received = runner(kFactory + "INITIATION_SEQUENCE CONNECT DIRECTION RECEIVE ATTRNAME text\nFEATURE trigger\n").run();
      assertEquals(List.of("alpha", "beta"), texts(received));
      assertEquals("OUTPUT", received.get(0).tag());
      assertEquals(2, sent.get(30, TimeUnit.SECONDS).size());
   }

   @Test
   void twoSendersShareOneConnection() throws Exception
   {
      CompletableFuture<List<Output>> received = server(runner(kReceiveServer));
      // Two factory definitions in one mapping each send one attribute per feature; the expected
      // order a1, b1, a2, b2 shows both send for each feature before the next feature is sent.
      Runner senders = runner(kFactory + "INITIATION_SEQUENCE CONNECT DIRECTION SEND DATA @Value(a)\n"
         + kFactory + "INITIATION_SEQUENCE CONNECT DIRECTION SEND DATA @Value(b)\n"
         + "FEATURE n a=a1 b=b1\nFEATURE n a=a2 b=b2\n");
      senders.run();
      assertEquals(List.of("a1", "b1", "a2", "b2"), texts(received.get(30, TimeUnit.SECONDS)));
      // Exactly one line with this prefix is expected for the two senders.
      assertEquals(1, senders.log().lines().stream().filter(l -> l.startsWith("INFORM 927871")).count());
   }

   /** A sender that closes first leaves the shared connection open for the other. */
   @Test
   void closingOneSharerKeepsTheConnectionForTheOther() throws Exception
   {
      CompletableFuture<List<Output>> received = server(runner(kReceiveServer));
      // The factories are built by hand here, not through a Runner, so each close() can be placed
      // between sends.
      FMESession session = new FMESession();
      HostLogFile log = new HostLogFile(System.out);
      List<WebSocketFactory> senders = new ArrayList<>();
      for (int i = 0; i < 2; i++)
      {
         HostFactoryBridge bridge = new HostFactoryBridge();
         WebSocketFactory sender = new WebSocketFactory(bridge);
         // Both senders share one log and one session, but each gets its own bridge that holds its
         // HOST and DATA clauses.
         sender.initialize(null, log, session.coordSysManager(), session);
         for (String[] clause : new String[][] { { "INITIATION_SEQUENCE", "CONNECT" }, { "DIRECTION", "SEND" } })
         {
            sender.processClause(new ArrayList<>(List.of(clause)));
         }
         bridge.putClause("HOST", "ws://127.0.0.1:" + port + "/");
         bridge.putClause("DATA", "@Value(m)");
         senders.add(sender);
      }
      IFMEFeature f = session.createFeature();
      f.setStringAttribute("m", "one");
      senders.get(0).process(f, "INPUT");
      senders.get(1).process(f, "INPUT");
      // Sender 0 closes before sender 1 sends "two"; the expected list one, one, two shows that
      // message still arrives.
      senders.get(0).close();
      f.setStringAttribute("m", "two");
      senders.get(1).process(f, "INPUT");
      senders.get(1).close();
      assertEquals(List.of("one", "one", "two"), texts(received.get(30, TimeUnit.SECONDS)));
   }

   @Test
   void refusedConnectionIsAnError() throws Exception
   {
      // No server listens on the chosen port because freePort() already closed its socket, so the
      // connect is refused.
      Runner client = runner(kFactory + "INITIATION_SEQUENCE CONNECT DIRECTION SEND DATA x\nFEATURE n\n");
      assertThrows(WebSocketFactoryException.class, client::run);
      assertTrue(client.log().lines().contains("ERROR 927865: WebSocketSender, 127.0.0.1, " + port));
   }

   /** With verification on, a certificate for localhost is taken at localhost and refused at 127.0.0.1. */
   @Test
   void verifiedSecureConnectionChecksTheHostName() throws Exception
   {
      // keytool from the running JDK makes a key pair whose CN and SAN name only localhost; a
      // non-zero exit fails the test.
      Path store = dir.resolve("localhost.p12");
      char[] secret = "secret".toCharArray();
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
         "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
         "-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(KeyStore.getInstance(store.toFile(), secret), secret);
      // The server context gets key managers only; null trust managers and random source take the
      // JSSE defaults.
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      // Pointing the default trust store at the same file lets clients trust the self-signed
      // certificate; the finally block clears both properties so later tests are unaffected.
      System.setProperty("javax.net.ssl.trustStore", store.toString());
      System.setProperty("javax.net.ssl.trustStorePassword", "secret");
      List<Boolean> handshakes = new ArrayList<>();
      try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 2, InetAddress.getLoopbackAddress()))
      {
         // Accepts exactly two connections, recording whether each handshake finished; a handshake
         // the client aborts shows up here as an IOException. accepting.get() below makes these
         // writes visible before the list is checked.
         CompletableFuture<Void> accepting = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 2; i++)
            {
               // The socket closes straight after the handshake and never answers a WebSocket
               // upgrade, so even the localhost run ends in the exception.
               try (SSLSocket socket = (SSLSocket) server.accept())
               {
                  socket.startHandshake();
                  handshakes.add(true);
               }
               catch (IOException e)
               {
                  handshakes.add(false);
               }
            }
         });
         for (String host : new String[] { "127.0.0.1", "localhost" })
         {
            // Only the scheme and host change to wss and the current name; the port placeholder
            // stays.
            Runner client = runner(kFactory.replace("ws://127.0.0.1", "wss://" + host) + "INITIATION_SEQUENCE CONNECT DIRECTION SEND DATA x\nFEATURE n\n");
            assertThrows(WebSocketFactoryException.class, client::run);
         }
         accepting.get(30, TimeUnit.SECONDS);
      }
      finally
      {
         System.clearProperty("javax.net.ssl.trustStore");
         System.clearProperty("javax.net.ssl.trustStorePassword");
      }
      assertEquals(List.of(false, true), handshakes);
   }
}
