/*
 * Stand-in for the host's AWS connection helper (the host library cannot be had here): the access key
 * and secret come from the named connection (FMENamedConnectionEnv, its ACCESS_KEY and SECRET_KEY)
 * that the connection directive names, else from the two key directives; read from the mapping file,
 * or from a factory's keywords for one feature.
 */
package COM.elrolix.utility;

import java.util.Map;

import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmewebservices.FMENamedConnectionEnv;
import COM.elrolix.fmewebservices.IFMENamedConnection;
import COM.elrolix.fmewebservices.IFMETokenConnection;

public class AwsConnectionHelper
{
   private final IFMESession session_;
   private final String connectionDirective_;
   private final String accessKeyDirective_;
   private final String secretKeyDirective_;
   private String accessKey_ = "";
   private String secretKey_ = "";

   public AwsConnectionHelper(IFMESession session, String connectionDirective, String accessKeyDirective,
                              String secretKeyDirective)
   {
      session_ = session;
      connectionDirective_ = connectionDirective;
      accessKeyDirective_ = accessKeyDirective;
      secretKeyDirective_ = secretKeyDirective;
   }

   private String fetch(IFMEMappingFile mappingFile, String directive)
   {
      try
      {
         return session_.decodeFromFMEParsableText(mappingFile.fetchString(directive)).trim();
      }
      catch (Exception e)
      {
         return "";
      }
   }

   private static String value(IFMEFactoryBridge bridge, String keyword, IFMEFeature feature)
   {
      String value = bridge.getKeywordValue(keyword, feature);
      return value == null ? "" : value.trim();
   }

   /** Takes the keys of the named connection when one is named, else the two given keys. */
   private void set(String connection, String accessKey, String secretKey) throws Exception
   {
      accessKey_ = accessKey;
      secretKey_ = secretKey;
      if (connection.isEmpty())
      {
         return;
      }
      IFMENamedConnection named = FMENamedConnectionEnv.getNamedConnectionEnv().getFMENamedConnectionManager()
         .getNamedConnection(connection, null);
      if (!(named instanceof IFMETokenConnection))
      {
         throw new Exception("No AWS named connection '" + connection + "'");
      }
      Map<String, String> values = ((IFMETokenConnection) named).getKeyValues();
      accessKey_ = values.getOrDefault("ACCESS_KEY", "");
      secretKey_ = values.getOrDefault("SECRET_KEY", "");
   }

   public void process(IFMEMappingFile mappingFile) throws Exception
   {
      set(fetch(mappingFile, connectionDirective_), fetch(mappingFile, accessKeyDirective_),
          fetch(mappingFile, secretKeyDirective_));
   }

   public void process(IFMEFactoryBridge bridge, IFMEFeature feature) throws Exception
   {
      set(value(bridge, connectionDirective_, feature), value(bridge, accessKeyDirective_, feature),
          value(bridge, secretKeyDirective_, feature));
   }

   public boolean hasCredentials()
   {
      return !accessKey_.isEmpty() && !secretKey_.isEmpty();
   }

   public String getAccessKey()
   {
      return accessKey_;
   }

   public String getSecretKey()
   {
      return secretKey_;
   }
}
