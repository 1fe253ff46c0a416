/*
 * Stand-in for the host's JMS library (the host library cannot be had here): a consumer connection.
 * run() connects through JNDI, adds the callback's listener to each destination (each on its own
 * client-acknowledged session) and starts delivery; every step and failure goes to the logger, and a
 * failure of the connection afterwards to its onException. abort() closes the connection.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSConsumerConnectionTask implements Runnable
{
   public interface Callback
   {
      MessageListener createListener(String destination);

      void onMessageListenerAdded(String destination, boolean connected, String reason);
   }

   private final JMSConnectionInfo info_;
   private final Callback callback_;
   private final IConsumerLogger logger_;
   private final JMSMessageQueue queue_;
   private Set<String> destinations_ = new HashSet<>();
   private Context context_;
   private Connection connection_;
   private boolean aborted_ = false;

   public JMSConsumerConnectionTask(JMSConnectionInfo info, Callback callback, IConsumerLogger logger, JMSMessageQueue queue)
   {
      info_ = info;
      callback_ = callback;
      logger_ = logger;
      queue_ = queue;
   }

   public synchronized void setDestinations(Set<String> destinations)
   {
      destinations_ = new HashSet<>(destinations);
   }

   @Override
   public synchronized void run()
   {
      if (aborted_)
      {
         return;
      }
      String url = info_.properties_.getProperty(Context.PROVIDER_URL);
      String initialContextFactory = info_.properties_.getProperty(Context.INITIAL_CONTEXT_FACTORY);
      logger_.onProviderConnecting(url, initialContextFactory);
      try
      {
         context_ = new InitialContext(info_.properties_);
         connection_ = JMSClient.createConnection(JMSClient.lookup(context_, info_.connectionFactoryName_, ConnectionFactory.class), info_);
         connection_.setExceptionListener(e -> logger_.onException(e.getMessage()));
      }
      catch (JMSLookupException | NamingException | JMSException e)
      {
         report(e);
         logger_.onFailedProviderConnection(url, initialContextFactory);
         close();
         return;
      }
      logger_.onProviderConnected();
      for (String destination : destinations_)
      {
         logger_.onMessageListenerAdding(destination);
         try
         {
            Session session = connection_.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            session.createConsumer(JMSClient.lookup(context_, destination, Destination.class))
               .setMessageListener(callback_.createListener(destination));
            logger_.onMessageListenerAdded(destination);
            callback_.onMessageListenerAdded(destination, true, null);
            queue_.setDestinationConnected(destination, true, null);
         }
         catch (JMSLookupException | JMSException e)
         {
            String reason = report(e);
            logger_.onFailedMessageListenerAdd(destination);
            callback_.onMessageListenerAdded(destination, false, reason);
            queue_.setDestinationConnected(destination, false, reason);
         }
      }
      try
      {
         connection_.start();
      }
      catch (JMSException e)
      {
         logger_.onException(e.getMessage());
      }
   }

   private String report(Exception e)
   {
      if (e instanceof JMSLookupException)
      {
         JMSLookupException l = (JMSLookupException) e;
         Object[] objects = l.objects();
         return l.reason() == JMSLookupException.Reason.LookupReturnedReference
            ? logger_.onFailedObjectInstantiation((String) objects[0], (String) objects[1])
            : logger_.onFailedObjectLookup((String) objects[0]);
      }
      return logger_.onException(e.getMessage());
   }

   public synchronized void abort()
   {
      aborted_ = true;
      if (connection_ != null)
      {
         logger_.onProviderDisconnecting();
         close();
         logger_.onProviderDisconnected();
      }
   }

   private void close()
   {
      JMSClient.close(connection_, context_);
      connection_ = null;
      context_ = null;
   }
}
