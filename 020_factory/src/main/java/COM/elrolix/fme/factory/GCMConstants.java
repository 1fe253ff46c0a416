package COM.elrolix.fme.factory;

/**
 * Shared by GCMFactory through implementing this interface, so these names appear there
 * unqualified.
 */
public interface GCMConstants
{
	/**
	 * Keyword names registered with the bridge in GCMFactory.initialize; the value keywords are
	 * registered in a separate list.
	 */
	final public static String kKeyAPIKey			= "GCM_API_KEY"; // Google NS API Key
	final public static String kKeyCustomJson		= "GCM_CUSTOM_JSON"; // Name of Custom Data in Geometry OBJ (JSON)
	final public static String kKeyMessageContents	= "GCM_MESSAGE_CONTENTS"; // Name of Text in Geometry OBJ
	final public static String kKeyDeviceId			= "GCM_DEVICE_ID"; // Name of Device ID in Geometry OBJ
	final public static String kKeyCollapseKey		= "GCM_COLLAPSE_KEY"; // Name of Unique Key to Collapse Notifications
	final public static String kKeyDelayWhileIdle	= "GCM_DELAY_WHILE_IDLE"; // Name of Delay While Idle Boolean in Geometry OBJ
	final public static String kKeyPackageName		= "GCM_PACKAGE_NAME"; // Name of Package Name in Geometry OBJ
	final public static String kKeyDryRun			= "GCM_DRY_RUN"; // Name of Dry Run Boolean in Geometry OBJ
	final public static String kKeyTimeToLive		= "GCM_TIME_TO_LIVE"; // Name of Time To Live Int in Geometry OBJ
	final public static String kKeyData				= "GCM_DATA"; // JSON Object Containing Key Value Pairs
	final public static String kKeyOutputAttr		= "NEW_ATTR";	// Prefix for User Output Attribute
	final public static String kKeyOutputType		= "OUTPUT_TYPE";	// Name of output type
	
	/**
	 * Output tags registered in initialize, though the factory never outputs a feature on any of
	 * them.
	 */
	final public static String kTagInitiator		= "INITIATOR";
	final public static String kTagReplace			= "REPLACE";
	final public static String kTagUnregistered		= "UNREGISTERED";
	final public static String kTagError			= "ERROR";
	
	/**
	 * Message number logged before every abort in GCMFactory.
	 */
	final public static int kMsgGoogleAPIDeprecated = 929550;
}
