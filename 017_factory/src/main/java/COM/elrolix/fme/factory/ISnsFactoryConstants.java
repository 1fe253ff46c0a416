/*
 * Holds the string constants for the SNS factory's clause keywords, output tags and rejection
 * attribute names, plus the integer resource message numbers that SnsFactory passes to its logger.
 * SnsFactory registers the keywords and tags with the bridge, compares incoming clauses against
 * them and writes the attribute names onto failed features.
 */
package COM.elrolix.fme.factory;

final class ISnsFactoryConstants {
    static final String kKeyTopicArn = "TOPIC_ARN";
    static final String kKeyAwsAccessKey = "ACCESS_KEY";
    static final String kKeyAwsSecretKey = "SECRET_KEY";
    static final String kKeyMessageAttribute = "MESSAGE_ATTR";
    static final String kKeySubjectAttribute = "SUBJECT_ATTR";
    static final String kKeyRejectable = "REJECTABLE";
    static final String kTagSucceeded = "SUCCEEDED";
    static final String kTagFailed = "FAILED";
    static final String kKeyNamedConnection = "NAMED_CONNECTION";
    static final String kRejectCodeName = "fme_rejection_code";
    static final String kAttrFailedReason = "_reason";
    static final String kRejectMessageName = "fme_rejection_message";
    static final String kInvalidParameterMessage = "INVALID_PARAMETER_MESSAGE";
    static final String kInvalidParameterSubject = "INVALID_PARAMETER_SUBJECT";
    /**
     * These values are paired with logger levels 1 to 4 in SnsFactory's msgKeyMap_, or passed
     * straight to the logger for shutdown and missing credentials, so changing one changes which
     * resource message is emitted.
     */
    static final int kResDeskOnMessageSent = 927300;
    static final int kResDeskOnShutdown = 927301;
    static final int kResDeskOnException = 927302;
    static final int kResDeskOnFail = 927303;
    static final int kResDeskInvalidTopic = 927304;
    static final int kNoCredentialsFound = 927305;
}
