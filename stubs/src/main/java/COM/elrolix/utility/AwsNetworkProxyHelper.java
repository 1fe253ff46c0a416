/*
 * Stand-in for the host's network-proxy helper for AWS clients (the host library cannot be had here):
 * a session's proxy property holds name/value pairs; "http_proxy" (http://[user:password@]host:port)
 * becomes the client's proxy. Loopback addresses are never proxied.
 */
package COM.elrolix.utility;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.amazonaws.ClientConfiguration;

import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;

public class AwsNetworkProxyHelper
{
   public static final String kProxySettings = "fme_session_prop_network_proxy_settings";

   private static Map<String, String> toMap(IFMEStringArray values)
   {
      Map<String, String> map = new LinkedHashMap<>();
      for (int i = 0; i + 1 < values.entries(); i += 2)
      {
         map.put(values.getElement(i), values.getElement(i + 1));
      }
      return map;
   }

   public static Map<String, String> getSessionPropertyToMap(IFMESession session, String property) throws FMEException
   {
      IFMEStringArray values = session.createStringArray();
      session.getProperties(property, values);
      Map<String, String> map = toMap(values);
      values.dispose();
      return map;
   }

   public static ClientConfiguration getClientConfiguration(IFMESession session) throws FMEException
   {
      return configuration(getSessionPropertyToMap(session, kProxySettings));
   }

   public static ClientConfiguration getClientConfiguration(IFMEStringArray proxySettings, ILogger logger)
   {
      return configuration(toMap(proxySettings));
   }

   private static ClientConfiguration configuration(Map<String, String> settings)
   {
      ClientConfiguration configuration = new ClientConfiguration();
      String proxy = settings.get("http_proxy");
      if (proxy == null || proxy.isEmpty())
      {
         return configuration;
      }
      URI uri = URI.create(proxy);
      configuration.setProxyHost(uri.getHost());
      configuration.setProxyPort(uri.getPort());
      configuration.setNonProxyHosts("localhost|127.*|[::1]");
      String userInfo = uri.getRawUserInfo();
      if (userInfo != null && userInfo.contains(":"))
      {
         int colon = userInfo.indexOf(':');
         configuration.setProxyUsername(URLDecoder.decode(userInfo.substring(0, colon), StandardCharsets.UTF_8));
         configuration.setProxyPassword(URLDecoder.decode(userInfo.substring(colon + 1), StandardCharsets.UTF_8));
      }
      return configuration;
   }
}
