/*
 * Stand-in for the host's JMS library (the host library cannot be had here): the delivery mode named
 * by a setting ("NON_PERSISTENT", "Non-persistent", ...) or else persistent.
 */
package COM.elrolix.fmeserver.plugin.jms;

import javax.jms.DeliveryMode;

public final class JMSUtility
{
   private JMSUtility()
   {
   }

   public static int stringToDeliveryMode(String mode)
   {
      return mode != null && mode.trim().toUpperCase().startsWith("NON") ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT;
   }
}
