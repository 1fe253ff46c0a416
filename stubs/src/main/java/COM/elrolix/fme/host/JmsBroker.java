/*
 * Part of the host stand-in in stubs/: the JMS provider for the JMS factory's jobs, an embedded
 * ActiveMQ Classic broker on 127.0.0.1 at a free port (in memory, no JMX). In a mapping file:
 *   SERVER COM.elrolix.fme.host.JmsBroker [seconds [queue name=value,name=value ...]]
 * It sets the system property JMS_URL to its tcp:// URL. After the given seconds (0 or none: never)
 * it stops, which ends a consumer (that runs until the provider fails). Each further pair of
 * arguments puts a map message with those entries on that queue before the job.
 */
package COM.elrolix.fme.host;

import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public final class JmsBroker
{
   private JmsBroker()
   {
   }

   public static BrokerService start(String[] args) throws Exception
   {
      BrokerService broker = new BrokerService();
      broker.setBrokerName("fme-" + System.nanoTime());
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.setUseShutdownHook(false);
      broker.addConnector("tcp://127.0.0.1:0");
      broker.start();
      broker.waitUntilStarted();
      String url = "tcp://127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
      System.setProperty("JMS_URL", url);
      try (Connection connection = new ActiveMQConnectionFactory(url).createConnection())
      {
         Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
         for (int i = 1; i + 1 < args.length; i += 2)
         {
            MapMessage message = session.createMapMessage();
            for (String entry : args[i + 1].split(","))
            {
               message.setString(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
            }
            session.createProducer(session.createQueue(args[i])).send(message);
         }
      }
      if (args.length > 0 && Integer.parseInt(args[0]) > 0)
      {
         new Timer("jms-broker-stop", true).schedule(new TimerTask()
         {
            @Override
            public void run()
            {
               try
               {
                  broker.stop();
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         }, Integer.parseInt(args[0]) * 1000L);
      }
      return broker;
   }
}
