/*
 * Stand-in for the host library's proxy settings (the host library cannot be had here).
 */
package COM.elrolix.fmeserver.api.configuration;

public interface IFMEProxyConfig
{
   boolean isEnabled();

   String getHost();

   int getPort();

   /** "http" or "socks". */
   String getType();

   /** The credentials, or null when the proxy asks for none. */
   IFMEProxyCredentials getCredentials();
}
