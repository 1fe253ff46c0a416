/*
 * Reports the outcome of SQS send operations by logging a message code and queuing a result for
 * the single feature given at construction. onSuccess queues a SUCCESS result, and onFailure
 * queues a REJECT result that holds the exception. The name and delay change callbacks only log
 * warnings and queue nothing.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsSender.ISQSSenderUtility;
import COM.elrolix.utility.ILogger;

import java.util.concurrent.BlockingQueue;

public class SQSSenderUtility implements ISQSSenderUtility, IGeneralLoggerConstants {

    /** Logger to log messages to **/
    private ILogger logger_ = null;

    /** Queue that contains message that are to be flushed out */
    private BlockingQueue<SQSFactoryResult> queue_ = null;

    /** Feature where errors will be sent **/
    private IFMEFeature feature_ = null;

    public SQSSenderUtility(BlockingQueue<SQSFactoryResult> queue,
            ILogger logger, IFMEFeature feature) {
        logger_ = logger;
        queue_ = queue;
        feature_ = feature;
    }

    /**
     * Each call adds a new result for the same feature, so two successful sends give two queued
     * results.
     */
    public void onSuccess(String queueURL) {
        logger_.inform(1, new Object[] { queueURL });
        SQSFactoryResult result = new SQSFactoryResult(feature_);
        queue_.add(result);
    }

    public void onFailure(FMESQSException fse, String queueURL) {

        logger_.warn(3, new Object[] { queueURL });
        SQSFactoryResult result = new SQSFactoryResult(feature_, fse,
                SQSResultStatus.REJECT);
        queue_.add(result);
    }

    public void onMessageNameChange(String originalName, String newName) {
        logger_.warn(12, new Object[] { originalName, newName });
    }

    public void onMessageDelayChange(int originalDelay, int newDelay) {
        logger_.warn(13, new Object[] { originalDelay, newDelay });
    }
}
