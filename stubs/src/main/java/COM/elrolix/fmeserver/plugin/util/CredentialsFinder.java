/*
 * Stand-in for the host's AWS credentials finder (the host library cannot be had here): the AWS SDK's
 * default provider chain (environment, system properties, profile file, instance role).
 */
package COM.elrolix.fmeserver.plugin.util;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

public class CredentialsFinder
{
   public static AWSCredentials get()
   {
      return DefaultAWSCredentialsProviderChain.getInstance().getCredentials();
   }
}
