/*
 * Stand-in for the host's JMS library (the host library cannot be had here): a JMS producer client
 * over JNDI and the JMS API. connect() looks the connection factory up under the name in the
 * connection info and connects; sendTextMessage() looks the destination up by its JNDI name.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;

public class JMSClient
{
   private Context context_;
   private Connection connection_;
   private Session session_;
   private final Map<String, MessageProducer> producers_ = new HashMap<>();

   /** Looks name up; an object that is a bare reference or not of the type is LookupReturnedReference. */
   static <T> T lookup(Context context, String name, Class<T> type) throws JMSLookupException
   {
      Object object;
      try
      {
         object = context.lookup(name);
      }
      catch (NamingException e)
      {
         throw new JMSLookupException(JMSLookupException.Reason.LookupFailed, e, name);
      }
      if (object instanceof Reference || !type.isInstance(object))
      {
         throw new JMSLookupException(JMSLookupException.Reason.LookupReturnedReference, null, name, type.getName());
      }
      return type.cast(object);
   }

   static Connection createConnection(ConnectionFactory factory, JMSConnectionInfo info) throws JMSException
   {
      return info.user_ == null || info.user_.isEmpty() ? factory.createConnection() : factory.createConnection(info.user_, info.password_);
   }

   public boolean isConnected()
   {
      return connection_ != null;
   }

   public void connect(JMSConnectionInfo info) throws JMSClientException
   {
      close();
      try
      {
         context_ = new InitialContext(info.properties_);
         connection_ = createConnection(lookup(context_, info.connectionFactoryName_, ConnectionFactory.class), info);
         session_ = connection_.createSession(false, Session.AUTO_ACKNOWLEDGE);
      }
      catch (JMSLookupException e)
      {
         close();
         throw new JMSClientException(JMSClientException.Reason.LookupExceptionThrown, e);
      }
      catch (NamingException e)
      {
         close();
         throw new JMSClientException(JMSClientException.Reason.NamingExceptionThrown, e);
      }
      catch (JMSException e)
      {
         close();
         throw new JMSClientException(JMSClientException.Reason.JMSExceptionThrown, e);
      }
   }

   public void sendTextMessage(String text, String destinationJndiName, int deliveryMode) throws JMSClientException
   {
      try
      {
         MessageProducer producer = producers_.get(destinationJndiName);
         if (producer == null)
         {
            producer = session_.createProducer(lookup(context_, destinationJndiName, Destination.class));
            producers_.put(destinationJndiName, producer);
         }
         producer.send(session_.createTextMessage(text), deliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
      }
      catch (JMSLookupException e)
      {
         throw new JMSClientException(JMSClientException.Reason.LookupExceptionThrown, e);
      }
      catch (JMSException e)
      {
         throw new JMSClientException(JMSClientException.Reason.JMSExceptionThrown, e);
      }
   }

   public void close()
   {
      producers_.clear();
      session_ = null;
      close(connection_, context_);
      connection_ = null;
      context_ = null;
   }

   /** Closes a connection and its naming context; the connection is given up either way. */
   static void close(Connection connection, Context context)
   {
      try
      {
         if (connection != null)
         {
            connection.close();
         }
         if (context != null)
         {
            context.close();
         }
      }
      catch (JMSException | NamingException e)
      {
         // The connection is given up either way.
      }
   }
}
