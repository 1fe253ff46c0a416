/*
 * Stand-in for the host's named-connection store (the host library cannot be had here): a
 * NAMED_CONNECTION line of the mapping file with ACCESS_TOKEN=<token> (and OWNER=<name>, else "fme")
 * is an OAuth 2.0 web connection; the store keeps the token encrypted with the owner's key.
 */
package COM.elrolix.fmewebservices;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FMEOAuthV2Connection extends FMENamedConnection implements IFMEOAuthV2Connection
{
   private final String owner_;
   private final String encryptedToken_;

   public FMEOAuthV2Connection(Map<String, String> keyValues) throws Exception
   {
      super(keyValues);
      owner_ = keyValues.getOrDefault("OWNER", "fme");
      encryptedToken_ = FMENamedConnectionUtils.AESencryptData(keyValues.get("ACCESS_TOKEN"),
         FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(owner_));
   }

   @Override
   public String getAuthorizationQueryString() throws Exception
   {
      String token = FMENamedConnectionUtils.AESdecryptData(encryptedToken_, FMENamedConnectionEnv.getNamedConnectionEnv().getKeyForOwner(owner_));
      return "access_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
   }

   @Override
   public String getAccessToken()
   {
      return encryptedToken_;
   }

   @Override
   public String getOwnerName()
   {
      return owner_;
   }
}
