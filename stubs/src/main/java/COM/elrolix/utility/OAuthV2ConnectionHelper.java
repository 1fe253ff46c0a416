/*
 * Stand-in for the host's OAuth 2.0 web-connection helper (the host library cannot be had here): it
 * answers the access token of a named web connection given in the mapping file, either as the line
 *    WEB_CONNECTION:<name> <access token>
 * of the mapping file handed in, or as the session property of that name (mapping-file line
 *    SESSION_PROPERTY WEB_CONNECTION:<name> <access token>).
 * It keeps no tokens of its own and refreshes nothing.
 */
package COM.elrolix.utility;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;

public class OAuthV2ConnectionHelper
{
   private static final String kPrefix = "WEB_CONNECTION:";

   private final IFMESession session_;

   public OAuthV2ConnectionHelper(IFMESession session)
   {
      session_ = session;
   }

   /** The access token of the web connection connectionName held by the session; throws if there is none. */
   public String getValidAccessToken(String connectionName) throws Exception
   {
      IFMEStringArray values = session_.createStringArray();
      session_.getProperties(kPrefix + connectionName, values);
      if (values.entries() == 0 || values.getElement(0).isEmpty())
      {
         throw new Exception("No web connection named '" + connectionName + "'");
      }
      return values.getElement(0);
   }

   /** The access token of connectionName from the mapping file's line for it, else from the session. */
   public String getValidAccessToken(String connectionName, IFMEMappingFile mappingFile) throws Exception
   {
      String token;
      try
      {
         token = mappingFile.fetchString(kPrefix + connectionName).trim();
      }
      catch (Exception e)
      {
         token = "";
      }
      return token.isEmpty() ? getValidAccessToken(connectionName) : token;
   }
}
