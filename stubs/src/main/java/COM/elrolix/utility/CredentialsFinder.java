/*
 * Stand-in for the host's AWS credentials finder under the name the newest DynamoDB copy imports (the
 * host library cannot be had here): the same lookup as COM.elrolix.fmeserver.plugin.util.CredentialsFinder.
 */
package COM.elrolix.utility;

import com.amazonaws.auth.AWSCredentials;

public class CredentialsFinder
{
   public static AWSCredentials get()
   {
      return COM.elrolix.fmeserver.plugin.util.CredentialsFinder.get();
   }
}
