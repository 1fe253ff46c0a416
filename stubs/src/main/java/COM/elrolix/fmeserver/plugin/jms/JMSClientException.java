/*
 * Stand-in for the host's JMS library (the host library cannot be had here): a failure of JMSClient;
 * for LookupExceptionThrown the cause is the JMSLookupException.
 */
package COM.elrolix.fmeserver.plugin.jms;

public class JMSClientException extends Exception
{
   private static final long serialVersionUID = 1L;

   public enum Reason
   {
      LookupExceptionThrown, NamingExceptionThrown, JMSExceptionThrown
   }

   private final Reason reason_;

   public JMSClientException(Reason reason, Throwable cause)
   {
      super(cause.getMessage(), cause);
      reason_ = reason;
   }

   public Reason reason()
   {
      return reason_;
   }
}
