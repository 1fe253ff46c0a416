/*
 * Stand-in for the host library's proxy settings (the host library cannot be had here): a value.
 */
package COM.elrolix.fmeserver.api.configuration;

public class FMEProxyConfig implements IFMEProxyConfig
{
   private final boolean enabled_;
   private final String host_;
   private final int port_;
   private final String type_;
   private final IFMEProxyCredentials credentials_;

   public FMEProxyConfig(boolean enabled, String host, int port, String type, boolean hasPassword, FMEProxyCredentials credentials)
   {
      enabled_ = enabled;
      host_ = host;
      port_ = port;
      type_ = type;
      credentials_ = hasPassword ? credentials : null;
   }

   @Override
   public boolean isEnabled()
   {
      return enabled_;
   }

   @Override
   public String getHost()
   {
      return host_;
   }

   @Override
   public int getPort()
   {
      return port_;
   }

   @Override
   public String getType()
   {
      return type_;
   }

   @Override
   public IFMEProxyCredentials getCredentials()
   {
      return credentials_;
   }
}
