/*
 * Stand-in for the host's named-connection API (the host library cannot be had here): an OAuth 2.0
 * web connection, whose access token is kept encrypted with its owner's key.
 */
package COM.elrolix.fmewebservices;

public interface IFMEOAuthV2Connection extends IFMENamedConnection
{
   /** The query string that authorizes a request with this connection ("access_token=..."). */
   String getAuthorizationQueryString() throws Exception;

   /** The access token, encrypted with FMENamedConnectionEnv.getKeyForOwner(getOwnerName()). */
   String getAccessToken();

   String getOwnerName();
}
