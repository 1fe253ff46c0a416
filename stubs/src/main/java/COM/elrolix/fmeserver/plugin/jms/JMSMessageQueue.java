/*
 * Stand-in for the host's JMS library (the host library cannot be had here): where a consumer
 * connection reports to its owner; here it hands each destination's connected state to the callback.
 */
package COM.elrolix.fmeserver.plugin.jms;

public class JMSMessageQueue
{
   public interface Callback
   {
      enum ContentType
      {
      }

      void submitNotification(String destination, ContentType contentType, Object content);

      void submitFailureNotification(String destination, Exception exception);

      void setDestinationConnected(String destination, boolean connected, String reason);
   }

   private final Callback callback_;

   public JMSMessageQueue(Callback callback)
   {
      callback_ = callback;
   }

   public void setDestinationConnected(String destination, boolean connected, String reason)
   {
      callback_.setDestinationConnected(destination, connected, reason);
   }
}
