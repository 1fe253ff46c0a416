/*
 * Stand-in for the host's SNS notification library (the host library cannot be had here): told the
 * outcome of one publish.
 */
package COM.elrolix.fmeserver.plugin.sns;

public interface SNSResultCallback
{
   void onSuccess();

   void onFailure(String message, String errorCode);
}
