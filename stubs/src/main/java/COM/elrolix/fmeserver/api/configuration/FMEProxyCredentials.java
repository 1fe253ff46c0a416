/*
 * Stand-in for the host library's proxy credentials (the host library cannot be had here): a value.
 */
package COM.elrolix.fmeserver.api.configuration;

public class FMEProxyCredentials implements IFMEProxyCredentials
{
   private final String userName_;
   private final String password_;

   public FMEProxyCredentials(String userName, String password, AuthenticationMethod method)
   {
      userName_ = userName;
      password_ = password;
   }

   @Override
   public String getUserName()
   {
      return userName_;
   }

   @Override
   public String getPassword()
   {
      return password_;
   }
}
