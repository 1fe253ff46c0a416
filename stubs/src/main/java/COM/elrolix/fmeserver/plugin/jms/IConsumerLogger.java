/*
 * Stand-in for the host's JMS library (the host library cannot be had here): the events of a consumer
 * connection (JMSConsumerConnectionTask) that its owner logs.
 */
package COM.elrolix.fmeserver.plugin.jms;

public interface IConsumerLogger
{
   /** A JMS or naming error; returns the text reported. */
   String onException(String message);

   void onProviderConnecting(String url, String initialContextFactory);

   void onProviderConnected();

   void onFailedProviderConnection(String url, String initialContextFactory);

   void onMessageListenerAdding(String destination);

   void onMessageListenerAdded(String destination);

   void onFailedMessageListenerAdd(String destination);

   /** The name was bound to a reference that could not be made into an object of the class; returns the text reported. */
   String onFailedObjectInstantiation(String objectName, String className);

   /** The name was not found; returns the text reported. */
   String onFailedObjectLookup(String objectName);

   void onProviderDisconnecting();

   void onProviderDisconnected();
}
