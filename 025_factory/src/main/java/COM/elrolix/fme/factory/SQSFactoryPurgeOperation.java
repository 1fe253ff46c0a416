package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsDeleter.SQSPurgeOperation;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.AmazonSQS;

import java.util.concurrent.BlockingQueue;

/**
 * Reports each purge to queue_ as results for feature_.
 */
public class SQSFactoryPurgeOperation extends SQSPurgeOperation {

	/**
	 * Queue object from which the feature will be enqueued to before being
	 * registered on the FME Data Pipeline
	 **/
	private final BlockingQueue<SQSFactoryResult> queue_;

	/** The feature from which this operation was spawned **/
	private final IFMEFeature feature_;

	/** Set when processException() has queued a REJECT result **/
	private boolean rejected_;

	/**
	 * Constructs a purge operation
	 * <p>
	 * 
	 * @param logger
	 *            Logger instance to use to log events
	 * @param queue
	 *            Queue object from which the feature will be enqueued to before
	 *            being registered on the FME Data Pipeline
	 * @param feature
	 *            The feature from which this operation was spawned
	 **/
	SQSFactoryPurgeOperation(ILogger logger,
			BlockingQueue<SQSFactoryResult> queue, IFMEFeature feature) {
		
		super(logger);
		feature_ = feature;
		queue_ = queue;
	}

	/**
	 * Executes an SQS purge operation
	 * <p>
	 * 
	 * @param sqs
	 *            Client pointing to an AWS SQS endpoint
	 * @param queueURL
	 *            URL pointing to the queue.
	 * @return Result of the operation
	 **/
	@Override
	public NotifierResult execute(final AmazonSQS sqs, String queueURL) {
		
		rejected_ = false;
		NotifierResult notifierResult = super.execute(sqs, queueURL);
		
		// If an exception was thrown, then processException() will handle it, so
		// no worries about it here
		SQSFactoryResult result = new SQSFactoryResult(feature_);
		// Added only when processException() has not queued a REJECT result.
		if (!rejected_) {
			queue_.add(result);
		}
		
		return notifierResult;
	}

	public void cleanUp() {
	}

	/**
	 * Process an FMESQSException
	 * <p>
	 * 
	 * @param fse
	 *            FMESQSException raised by the purge operation
	 */
	public void processException(FMESQSException fse) {
		  
		// Unlike the delete and count operations, fse is queued as it is, not copied.
		SQSFactoryResult result = new SQSFactoryResult(feature_, fse,
				SQSResultStatus.REJECT);
		queue_.add(result);
		rejected_ = true;
	}
}
