/*
 * Stand-in for the host's JMS library (the host library cannot be had here): a JNDI lookup that gave
 * no usable object. objects() holds the name looked up, and for LookupReturnedReference the class
 * expected.
 */
package COM.elrolix.fmeserver.plugin.jms;

public class JMSLookupException extends Exception
{
   private static final long serialVersionUID = 1L;

   public enum Reason
   {
      LookupReturnedReference, LookupFailed
   }

   private final Reason reason_;
   private final Object[] objects_;

   public JMSLookupException(Reason reason, Throwable cause, Object... objects)
   {
      super(reason + ": " + objects[0], cause);
      reason_ = reason;
      objects_ = objects;
   }

   public Reason reason()
   {
      return reason_;
   }

   public Object[] objects()
   {
      return objects_;
   }
}
