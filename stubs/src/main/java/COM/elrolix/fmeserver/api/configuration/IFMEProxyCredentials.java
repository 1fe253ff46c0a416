/*
 * Stand-in for the host library's proxy credentials (the host library cannot be had here).
 */
package COM.elrolix.fmeserver.api.configuration;

public interface IFMEProxyCredentials
{
   enum AuthenticationMethod
   {
      BASIC
   }

   String getUserName();

   String getPassword();
}
