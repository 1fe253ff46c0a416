/*
 * Publishes one SNS message per feature that reaches the factory. initialize registers keywords,
 * value keywords and output tags with the bridge and builds the connection helper. processClause
 * records which attributes hold the message and subject and whether failures are rejectable.
 * process then reads those attributes, resolves the topic ARN and credentials, sends through
 * SNSClient and routes the feature by outcome. initialize must run before process, because process
 * uses the logger, session and helper it creates, and results come back through the inner
 * Callback, whose fields are read once the send returns.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;
import COM.elrolix.fmeserver.plugin.sns.SNSClient;
import COM.elrolix.fmeserver.plugin.sns.SNSConfiguration;
import COM.elrolix.fmeserver.plugin.sns.SNSResultCallback;
import COM.elrolix.fmeserver.plugin.util.CredentialsFinder;
import COM.elrolix.utility.AwsConnectionHelper;
import COM.elrolix.utility.AwsNetworkProxyHelper;
import COM.elrolix.utility.DesktopLogger;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory that publishes an SNS notification to an SNS topic specified in the Factory parameters.
 * 
 */
public class SnsFactory implements IFMEFactory {
    private IFMEFactoryBridge bridge_ = null;
    private DesktopLogger logger_ = null;
    private IFMESession session_ = null;

    private String messageAttribute_ = "";
    private String subjectAttribute_ = "";
    /**
     * Defaults to true, so failures carry the rejection code and message attributes unless a
     * REJECTABLE clause sets some value other than "Yes".
     */
    private boolean rejectable_ = true;

    private AwsConnectionHelper helper_;

    // Maps logger message levels to resource message numbers
    private static final Map<Integer, Integer> msgKeyMap_ = new HashMap<Integer, Integer>();
    static {
        msgKeyMap_.put(1, ISnsFactoryConstants.kResDeskOnMessageSent);
        msgKeyMap_.put(2, ISnsFactoryConstants.kResDeskOnException);
        msgKeyMap_.put(3, ISnsFactoryConstants.kResDeskOnFail);
        msgKeyMap_.put(4, ISnsFactoryConstants.kResDeskInvalidTopic);
    }

/**
 * Constructor - saves the bridge
 */
    public SnsFactory(IFMEFactoryBridge bridge) throws Exception
    {
        bridge_ = bridge;
    }

    public void initialize(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session) throws Exception
    {
        // The logger gets the level-to-resource map, so later warn, inform and level-based calls
        // resolve to the factory's resource message numbers.
        logger_ = new DesktopLogger(logFile, session, msgKeyMap_);
        session_ = session;

        // Set up the accepted keywords
        ArrayList<String> keywords = new ArrayList<String>();
        keywords.add(ISnsFactoryConstants.kKeySubjectAttribute);
        keywords.add(ISnsFactoryConstants.kKeyMessageAttribute);
        keywords.add(ISnsFactoryConstants.kKeyRejectable);
        // Keywords listed here are the ones arriving through processClause. The value keywords
        // registered below are looked up per feature through the bridge instead, which lets the
        // topic ARN and credentials vary by feature.
        bridge_.setKeywords(keywords);

        ArrayList<String> valueKeywords = new ArrayList<String>();
        valueKeywords.add(ISnsFactoryConstants.kKeyTopicArn);
        valueKeywords.add(ISnsFactoryConstants.kKeyAwsAccessKey);
        valueKeywords.add(ISnsFactoryConstants.kKeyAwsSecretKey);
        valueKeywords.add(ISnsFactoryConstants.kKeyNamedConnection);
        bridge_.setValueKeywords(valueKeywords);

        // Set up the output tags
        ArrayList<String> outputTags = new ArrayList<String>();
        outputTags.add(ISnsFactoryConstants.kTagSucceeded);
        outputTags.add(ISnsFactoryConstants.kTagFailed);
        bridge_.setOutputTags(outputTags);

        // Instantiate the connection helper
        helper_ = new AwsConnectionHelper(session_,
                                          ISnsFactoryConstants.kKeyNamedConnection,
                                          ISnsFactoryConstants.kKeyAwsAccessKey,
                                          ISnsFactoryConstants.kKeyAwsSecretKey);
    }

    /**
     * Reads one clause whose first entry is the keyword. A clause is used only when it holds
     * exactly two entries, keyword then value; any other length, or an unknown keyword, leaves the
     * fields unchanged.
     */
    public void processClause(ArrayList factoryClause) throws Exception
    {
        String key = (String)factoryClause.get(0);

        if (key.equals(ISnsFactoryConstants.kKeyMessageAttribute)
                && factoryClause.size() == 2) {
            messageAttribute_ = (String)factoryClause.get(1);
        } else if (key.equals(ISnsFactoryConstants.kKeySubjectAttribute)
                && factoryClause.size() == 2) {
            subjectAttribute_ = (String)factoryClause.get(1);
        } else if (key.equals(ISnsFactoryConstants.kKeyRejectable)
                && factoryClause.size() == 2) {
            String rejectable = (String)factoryClause.get(1);
            // The comparison ignores case, so "yes" and "YES" enable rejection, while "No", "true"
            // or an empty value disable it.
            rejectable_ = rejectable.equalsIgnoreCase("Yes");
        }
        // The bridge will deal with any keywords it recognizes and ignore ones it doesn't
    }

    /*
    available output tags for it:
    FAILED
    SUCCEEDED
     */
    private class Callback implements SNSResultCallback {
        /**
         * Starts as failure, so if neither callback method runs before process reads it, the
         * feature takes the failure path.
         */
        boolean succeeded = false;
        String message = "";
        String errorCode = "";

        @Override
        public void onSuccess()
        {
            this.succeeded = true;
        }

        @Override
        public void onFailure(String m, String ec) {
            this.succeeded = false;
            this.message = m;
            this.errorCode = ec;
        }
    }

    /**
     * Sends one SNS message built from the feature's attributes and routes the feature by the
     * result. When the message or subject attribute cannot be read, it goes straight to the FAILED
     * tag, and no send is tried.
     */
    public void process(IFMEFeature feature, String outTagName) throws Exception
    {
        String content = null;
        try {
            content = feature.getStringAttribute(messageAttribute_);
        } catch (FMEException ex) {
            this.rejectWithError(feature, ex.getMessage(), ISnsFactoryConstants.kInvalidParameterMessage);
            return;
        }
        String subject = "";
        // Without a configured subject attribute, the subject stays the empty string.
        if (!subjectAttribute_.isEmpty()) {
            try {
                subject = feature.getStringAttribute(subjectAttribute_);
            } catch (FMEException ex) {
                this.rejectWithError(feature, ex.getMessage(), ISnsFactoryConstants.kInvalidParameterSubject);
                return;
            }
        }

        final Regions region = Regions.US_EAST_1;
        String topicArn = bridge_.getKeywordValue(ISnsFactoryConstants.kKeyTopicArn, feature);
        // The helper sees the current feature before hasCredentials is consulted below, so the
        // credential choice is made per feature.
        helper_.process(bridge_, feature);

        // A missing topic ARN becomes the empty string, so SNSConfiguration is never given null
        // for it.
        if (topicArn == null) {
            topicArn = "";
        }

        String accessKey;
        String secretKey;
        if (helper_.hasCredentials()) {
            accessKey = helper_.getAccessKey();
            secretKey = helper_.getSecretKey();
        } else {
            AWSCredentials credentials = CredentialsFinder.get();
            // Anonymous credentials only raise a warning; their key values are still used, so the
            // send is attempted anyway.
            if (credentials instanceof AnonymousAWSCredentials) {
                logger_.warn(ISnsFactoryConstants.kNoCredentialsFound);
            }
            accessKey = credentials.getAWSAccessKeyId();
            secretKey = credentials.getAWSSecretKey();
        }

        final SNSConfiguration snsConfiguration = new SNSConfiguration(accessKey, secretKey, topicArn, subject, content);
        final Callback callback = new Callback();

        // The session's network proxy settings are copied into a temporary string array, turned
        // into the AWS client configuration, and then the array is disposed.
        IFMEStringArray proxySettings = session_.createStringArray();
        session_.getProperties("fme_session_prop_network_proxy_settings", proxySettings);
        ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxySettings, logger_);
        proxySettings.dispose();

        SNSClient snsClient = new SNSClient(snsConfiguration, logger_, "", callback, clientConfiguration);

        // The outcome is read from the callback right after run returns.
        snsClient.run();

        // A successful send is output only when SUCCEEDED is connected, and a failed one is
        // rejected only when FAILED is connected. In every other case the feature is disposed: for
        // example, a success with only FAILED connected is dropped.
        if (bridge_.outputTagSpecified(ISnsFactoryConstants.kTagSucceeded) && callback.succeeded) {
            bridge_.outputFeature(ISnsFactoryConstants.kTagSucceeded, feature);
        } else {
            if (bridge_.outputTagSpecified(ISnsFactoryConstants.kTagFailed) && !callback.succeeded) {
                this.rejectWithError(feature, callback.message, callback.errorCode);
            } else {
                feature.dispose();
            }
        }
    }

    /**
     * Writes the failure details onto the feature and outputs it on FAILED, which process also
     * does when no send was attempted.
     */
    private void rejectWithError(IFMEFeature feature, String msg, String code) throws Exception
    {
        if (rejectable_) {
            feature.setStringAttribute(ISnsFactoryConstants.kRejectCodeName, code);
            feature.setStringAttribute(ISnsFactoryConstants.kRejectMessageName, msg);
        } else {
            // Non-rejectable failures keep only the message, under the reason attribute, and the
            // code is discarded.
            feature.setStringAttribute(ISnsFactoryConstants.kAttrFailedReason, msg);
        }
        bridge_.outputFeature(ISnsFactoryConstants.kTagFailed, feature);
    }

    public void abort() throws Exception
    {
    }

    public void close() throws Exception
    {
        // Relies on initialize having created the logger.
        logger_.inform(ISnsFactoryConstants.kResDeskOnShutdown);
    }
}
