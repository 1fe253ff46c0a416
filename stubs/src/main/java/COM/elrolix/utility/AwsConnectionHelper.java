/*
 * Stand-in for the host's AWS connection helper (the host library cannot be had here): it takes the
 * access key and secret from the mapping-file directives it is given.
 */
package COM.elrolix.utility;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMESession;

public class AwsConnectionHelper
{
   private final IFMESession session_;
   private final String accessKeyDirective_;
   private final String secretKeyDirective_;
   private String accessKey_ = "";
   private String secretKey_ = "";

   public AwsConnectionHelper(IFMESession session, String connectionDirective, String accessKeyDirective,
                              String secretKeyDirective)
   {
      session_ = session;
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

   public void process(IFMEMappingFile mappingFile) throws Exception
   {
      accessKey_ = fetch(mappingFile, accessKeyDirective_);
      secretKey_ = fetch(mappingFile, secretKeyDirective_);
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
