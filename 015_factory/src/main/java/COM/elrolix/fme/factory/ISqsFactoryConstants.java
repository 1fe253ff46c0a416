/*
 * Holds the string keys, value words, feature attribute names, error-code strings and integer log
 * message IDs that the factory's classes share as compile-time constants. The MODE key is followed
 * by four value strings: PRODUCER, CONSUMER, DELETER and COUNTER. The other keys name settings
 * such as the queue URL, credentials, message body, delay, attributes, read count, visibility
 * timeout and rejection handling. Interface fields are implicitly public, static and final, so any
 * implementing class can use them unqualified.
 */
package COM.elrolix.fme.factory;

public interface ISqsFactoryConstants 
{
	// Tags specific to the factory
	final static String kKeyMode							= "MODE";
	/**
	 * Values for the MODE key. Each is a distinct upper-case word, so a given mode string matches
	 * at most one of them.
	 */
	final static String kValueProducer						= "PRODUCER";
	final static String kValueConsumer						= "CONSUMER";
	final static String kValueDeleter						= "DELETER";
	final static String kValueCounter						= "COUNTER";
	final static String kKeyQueueUrl						= "QUEUE_URL";
	final static String kKeyAwsAccessKey					= "ACCESS_KEY";
	final static String kKeyAwsSecretKey					= "SECRET_KEY";
	final static String kKeyMessageBody						= "MESSAGE_BODY";
	final static String kKeyMessageDelay					= "MESSAGE_DELAY";
	final static String kKeyMessageAttributes				= "MESSAGE_ATTRIBUTES";
	final static String kKeyNumberOfMessagesToRead			= "MESSAGES_TO_READ";
	final static String kKeyMessageVisibilityTimeout		= "MESSAGE_TIMEOUT";
	final static String kKeyDeleteOnReceive					= "DELETE_ON_RECEIVE";
	final static String kKeyCountAllMessagesOutputName		= "ALL_MESSAGES";
	final static String kKeyCountVisibleMessagesOutputName	= "VISIBLE_MESSAGES";
	final static String kKeyDeleterAttributeName			= "RECEIPT_HANDLE";
	final static String kKeyPurgeQueue						= "PURGE_QUEUE";
	final static String kKeyRejectErrors					= "REJECT_ERRORS";
	final static String kTagOutput							= "OUTPUT";
	final static String kRejected							= "REJECTED";
	final static String kKeyStopOnNoMessages				= "STOP_ON_NO_MESSAGES";
	final static String kKeyNamedConnection					= "NAMED_CONNECTION";
	
	// Attribute names
	final static String kSqsMsgBody							= "sqs_content";
	final static String kSqsMd5								= "sqs_md5";
	final static String kSqsMsgId							= "sqs_message_id";
	final static String kSqsReceipt							= "sqs_receipt_handle";
	final static String kRejectCodeName						= "fme_rejection_code";
	final static String kRejectMessageName					= "fme_rejection_message";
	final static String kInvalidReceiptHandle				= "InvalidParameterReceiptHandle";
	final static String kInterruptedWhileProcessing			= "ErrorInterruptedWhileProcessing";
	
	//Log message IDs
	final static int kResDeskOnMessageSent					= 927500;
	final static int kResDeskOnShutdown						= 927501;
	final static int kResDeskOnException					= 927502;
	final static int kResDeskOnFailToSend					= 927503;
	final static int kResDeskInvalidUrl						= 927504;
	final static int kReceiverPolling						= 927505;
	final static int kResInvalidModeKeyword					= 927506;
	final static int kReceiverOnStart						= 927507;
	final static int kNoCredentialsFound					= 927508;
	final static int kReceiverReconnect						= 927509;
	final static int kWarningOfChange						= 927510;
	final static int kMessageDeleted						= 927511;
	final static int kMsgDeleteFail							= 927512;
	final static int kNoMessagesInQueue						= 927513;
	final static int kInvalidAttrType						= 927514;
	final static int kInvalidAttrNum						= 927515;
	final static int kInvalidMsgDelay						= 927516;
	final static int kInvalidNumOfMessages					= 927517;
	final static int kInvalidMsgVisibility					= 927518;
	final static int kInvalidAttrFormat						= 927519;
	final static int kOnMsgDelayChange						= 927520;
	final static int kOnMsgNameChange						= 927521;
	
}
