/*
 * Stand-in for the host's format-connection helper (the host library cannot be had here): a format's
 * web connection is the named connection (FMENamedConnectionEnv) that its directive _WEB_CONNECTION
 * names; its ACCESS_KEY, SECRET_KEY and REGION fill the AWS parameters.
 */
package COM.elrolix.utility;

import java.util.Map;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.IFMENamedConnection;
import COM.elrolix.fmewebservices.IFMETokenConnection;

public class FormatConnectionHelper
{
   public static final String kWebConnection = "_WEB_CONNECTION";

   /** AWS settings of a format's web connection; empty when it has none. */
   public static class AWSParameters
   {
      public String accessKey = "";
      public String secretKey = "";
      public String region = "";
   }

   /** The named connection of this format's _WEB_CONNECTION directive; null when none is set. */
   public static IFMENamedConnection getConnectionFromFormatParameters(IFMESession session, IFMEMappingFile mappingFile,
                                                                     String format) throws Exception
   {
      String name;
      try
      {
         name = session.decodeFromFMEParsableText(mappingFile.fetchString(kWebConnection)).trim();
      }
      catch (Exception e)
      {
         return null;
      }
      if (name.isEmpty())
      {
         return null;
      }
      IFMENamedConnection connection = FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager()
         .getNamedConnection(name, null);
      if (connection == null)
      {
         throw new Exception(format + ": no named connection '" + name + "'");
      }
      return connection;
   }

   public static void getAWSCredentialsFromFormatParameters(IFMESession session, IFMEMappingFile mappingFile,
                                                            String format, AWSParameters params) throws Exception
   {
      IFMENamedConnection connection = getConnectionFromFormatParameters(session, mappingFile, format);
      if (connection instanceof IFMETokenConnection)
      {
         Map<String, String> values = ((IFMETokenConnection) connection).getKeyValues();
         params.accessKey = values.getOrDefault("ACCESS_KEY", "");
         params.secretKey = values.getOrDefault("SECRET_KEY", "");
         params.region = values.getOrDefault("REGION", "");
      }
   }
}
