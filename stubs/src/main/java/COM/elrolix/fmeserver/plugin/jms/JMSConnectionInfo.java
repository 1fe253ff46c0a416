/*
 * Stand-in for the host's JMS library (the host library cannot be had here): how to reach a JMS
 * provider through JNDI. properties_ holds the JNDI environment: the provider URL, the initial context
 * factory (the provider type "ActiveMQ", or a class name) and the provider properties, given as
 * "name=value" lines, which may also set either of the two.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

public class JMSConnectionInfo
{
   private static final Map<String, String> kInitialContextFactories = Map.of(
      "activemq", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");

   public Properties properties_ = new Properties();
   String connectionFactoryName_ = "";
   String user_ = "";
   String password_ = "";

   public void init(String providerType, String url, String providerProperties, String connectionFactoryName,
                    String user, String password)
   {
      properties_ = new Properties();
      String type = providerType == null ? "" : providerType.trim();
      properties_.setProperty(Context.INITIAL_CONTEXT_FACTORY, kInitialContextFactories.getOrDefault(type.toLowerCase(), type));
      properties_.setProperty(Context.PROVIDER_URL, url == null ? "" : url);
      try
      {
         properties_.load(new StringReader(providerProperties == null ? "" : providerProperties));
      }
      catch (IOException e)
      {
         throw new IllegalStateException(e);
      }
      connectionFactoryName_ = connectionFactoryName;
      user_ = user;
      password_ = password;
   }
}
