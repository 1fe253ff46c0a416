/*
 * Holds the keyword names, option values, output tags, attribute names, GCM JSON field names, log
 * message numbers and retry limits that GCMFactory uses by implementing this interface. Clause
 * keywords are read once in processClause, value keywords are read per feature, and kGcm names
 * build the outgoing JSON. The kRes and kError names pick apart the server reply.
 */
package COM.elrolix.fme.factory;

/**
 * Constants Java interface for the GCMFactory. All of the GCM and many of the
 * plugin-specific constants exist here.
 */
public interface GCMConstants 
{
	// User parameters
	public static final String kKeyAPIKey = "GCM_API_KEY";					
	/**
	 * Custom JSON, device ID, collapse key, time to live, data and package name are value keywords
	 * read per feature through getKeywordValue; the rest are set by factory clauses.
	 */
	public static final String kKeyCustomJson = "GCM_CUSTOM_JSON";			
	public static final String kKeyMessageContents = "GCM_MESSAGE_CONTENTS";
	public static final String kKeyDeviceId = "GCM_DEVICE_ID";				
	public static final String kKeyCollapseKey = "GCM_COLLAPSE_KEY";			
	public static final String kKeyDelayWhileIdle = "GCM_DELAY_WHILE_IDLE";	
	public static final String kKeyPackageName = "GCM_PACKAGE_NAME";			
	public static final String kKeyDryRun = "GCM_DRY_RUN";					
	public static final String kKeyTimeToLive = "GCM_TIME_TO_LIVE";			
	public static final String kKeyData = "GCM_DATA";						

	public static final String kKeyOutputAttr = "NEW_ATTR";
	public static final String kKeyOutputType = "OUTPUT_TYPE";
	
	/**
	 * Matched with equals, so a lowercase "true" leaves delay_while_idle or dry_run out of the
	 * JSON.
	 */
	public static final String kValTrue = "TRUE";
	public static final String kValFalse = "FALSE";
	/**
	 * Any other message contents value is logged as an error unless the output type is
	 * OUTPUT_ATTRIBUTE.
	 */
	public static final String kValParameters = "PARAMETERS";
	public static final String kValCustomJson = "CUSTOM_JSON";
	/**
	 * OUTPUT_ATTRIBUTE writes the built JSON into the named attribute and never posts it.
	 */
	public static final String kValOutputGcm = "GCM";
	public static final String kValOutputAttr = "OUTPUT_ATTRIBUTE";
	
	/**
	 * INITIATOR returns the input feature; the other tags carry new features with no geometry,
	 * built for each result entry.
	 */
	public static final String kTagInitiator = "INITIATOR";
	public static final String kTagReplace = "REPLACE";
	public static final String kTagUnregistered = "UNREGISTERED";
	public static final String kTagError = "ERROR";
	
	// Attributes for outputted features	
	public static final String kAttrGcmResponse = "_gcm_response";
	public static final String kAttrNewId = "_new_id";
	public static final String kAttrOldId = "_old_id";
	public static final String kAttrUnregisteredId = "_unregistered_id";
	public static final String kAttrRejectedId = "_rejected_id";
	public static final String kAttrErrorType = "_error_type";

	// Keywords for GCM as declared in the HTTP Connection Server 
	// API on Google Cloud Messaging
	public static final String kGcmRegistrationIds = "registration_ids";
	public static final String kGcmCollapseKey = "collapse_key";
	public static final String kGcmDelayWhileIdle = "delay_while_idle";
	public static final String kGcmPackageName = "restricted_package_name";
	public static final String kGcmDryRun = "dry_run";
	public static final String kGcmTimeToLive = "time_to_live";
	public static final String kGcmData = "data";
	
	public static final boolean kTrue = true;
	public static final boolean kFalse = false;
		
	// Log messages for this plugin
	public static final int kMsgFactoryClauseValues = 929550;
	public static final int kMsgUnknownObjectType = 929551;
	public static final int kMsgUnknownUseCustomJson = 929552;
	public static final int kMsgTooManyTableValues = 929554;
	public static final int kMsgOnlyOneTableValue = 929555;
	public static final int kMsgInvalidAPIKey = 929556;
	public static final int kMsgMalformedJson = 929557;
	public static final int kMsgRetryingPost = 929558;
	public static final int kMsgMalformedGcmResponse = 929559;
	public static final int kMsgFailedToSendMsg = 929560;
	public static final int kMsgDryRunTrue = 929561;
	public static final int kMsgEmptyCustomJson = 929562;
	public static final int kMsgNoDeviceId = 929563;
	public static final int kMsgSuccessfullySent = 929564;	
	public static final int kMsgEmptyDeviceId = 929565;
	public static final int kMsgMalformedCustomJson = 929566;

	// Constants specific to this Java Factory
	public static final String kRowDelim = "\\{";    // Separates key-value pairs in table parameters
	public static final String kColDelim = "\\}";	// Separates keys and values in table parameters
	/**
	 * In parameter mode, 2500 IDs go out as slices of 1000, 1000 and 500; custom JSON goes out as
	 * one request.
	 */
	public static final int kGcmMaxRegistrationIDs = 1000;	// Maximum IDs allotted per send request
	/**
	 * Each wait is backOff/2 plus a random 0 to backOff-1 ms. The backOff doubles up to 256000. Up
	 * to six attempts are made.
	 */
	public static final int kGcmInitialBackoff = 1000;		// Initial backoff, in milliseconds
	public static final int kGcmMaxBackoffDelay = 500000;	// Max backoff, in milliseconds
	public static final int kGcmRetries = 5;				// Number of times to resend a request
	
	// HTTP response codes
	public static final int kGcmStatusSuccess = 200;
	public static final int kGcmStatusMalformedJson = 400;
	public static final int kGcmStatusInvalidAPIKey = 401;
	
	// GCM Constants
	public static final String kGcmEndpoint = "https://android.googleapis.com/gcm/send";
	public static final String kGcmContentType = "application/json";
	
	/**
	 * If failure and canonical_ids are both 0, the results array is skipped.
	 */
	public static final String kResFailure = "failure";
	public static final String kResCannonical = "canonical_ids";
	public static final String kResResults = "results";
	public static final String kResMessageId = "message_id";
	public static final String kResRegistrationId = "registration_id";
	public static final String kResError = "error";
	public static final String kResSuccess = "success";
	
	/**
	 * Unavailable IDs are resent, and NotRegistered goes to UNREGISTERED. Any other error goes to
	 * ERROR.
	 */
	public static final String kErrorNotRegistered = "NotRegistered";
	public static final String kErrorUnavailable = "Unavailable";
}
