/*
 * Shared constants for the factory. They cover the clause keywords and tags that initialize and
 * processClause match on, and the attribute names given to features built from received messages.
 * They also include the integer keys into the log message catalog, which are passed to the log
 * file together with a severity and arguments.
 */
package COM.elrolix.fme.factory;

public interface IJmsFactoryConstants {

	// keywords
	public static final String kKeyMode = "MODE";
	/**
	 * These are the only two MODE values accepted. Any other value logs kResInvalidModeKeyword and
	 * leaves the factory in neither mode.
	 */
	public static final String kValueProducer = "PRODUCER";
	public static final String kValueConsumer = "CONSUMER";
	public static final String kKeyProviderType = "PROVIDER_TYPE";
	public static final String kKeyProviderUrl = "PROVIDER_URL";
	public static final String kKeyProviderProperties = "PROVIDER_PROPERTIES";
	public static final String kKeyConnectionFactory = "CONNECTION_FACTORY";
	public static final String kKeyUsername = "USERNAME";
	public static final String kKeyPassword = "PASSWORD";
	public static final String kKeyDestination = "DESTINATION";
	/**
	 * DESTINATION replaces the destination list with one entry, while DESTINATIONS appends its
	 * comma-separated parts, each decoded separately.
	 */
	public static final String kKeyDestinations = "DESTINATIONS";
	public static final String kKeyMessageAttribute = "MESSAGE_ATTR";
	public static final String kKeyDeliveryMode = "DELIVERY_MODE";
	public static final String kTagInput = "INPUT";
	public static final String kTagOutput = "OUTPUT";
	
	// JMS feature attributes
	public static final String kJmsType = "jms_message_type";
	/**
	 * These are the values of the kJmsType attribute. Map messages also get one attribute per map
	 * name besides these.
	 */
	public static final String kJmsTypeText = "jms_text";
	public static final String kJmsTypeMap = "jms_map";
	public static final String kJmsTypeObject = "jms_object";
	public static final String kJmsContent = "jms_content";
	public static final String kJmsDestination = "jms_destination";
		
	// message catalog
	public static final int kResOnJmsMessageReceived = 926500;
	public static final int kResOnException = 926501;
	public static final int kResOnJmsProviderConnecting = 926502;
	public static final int kResOnJmsProviderConnected = 926503;
	public static final int kResFailedJmsProviderConnection = 926504;
	public static final int kResOnJmsMessageListenerAdding = 926505;
	public static final int kResOnJmsMessageListenerAdded = 926506;
	public static final int kResFailedJmsMessageListenerAdd = 926507;
	public static final int kResFailedJmsObjectInstantiation = 926508;
	public static final int kResFailedJmsObjectLookup = 926509;
	public static final int kResInvalidModeKeyword = 926510;
	public static final int kResOnJmsPersistentMessageSent = 926511;
	public static final int kResFailedJmsMessageSend = 926512;
	public static final int kResOnJmsProviderDisconnected = 926513;
	/**
	 * Takes the next message count that will be logged as its only argument.
	 */
	public static final int kResSkippingUntilNthMessage = 926514;
	public static final int kResOnJmsNonPersistentMessageSent = 926515;

}
