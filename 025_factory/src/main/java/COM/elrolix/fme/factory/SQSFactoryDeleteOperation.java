package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.NotifierResult;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsDeleter.SQSDeleteOperation;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.AmazonSQS;

import java.util.concurrent.BlockingQueue;

/**
 * Reports each delete to queue_: one REJECT result from processException, or one success result
 * from execute when processException did not run.
 */
public class SQSFactoryDeleteOperation extends SQSDeleteOperation {

	/**
	 * Queue object from which the feature will be enqueued to before being
	 * registered on the FME Data Pipeline
	 **/
	private final BlockingQueue<SQSFactoryResult> queue_;

	/** The feature from which this operation was spawned **/
	private final IFMEFeature feature_;

	/**
	 * Keeps track if an exception was thrown when trying to execute an SQS
	 * result
	 **/
	private boolean threwException_ = false;

	/**
	 * Constructs a delete operation
	 * <p>
	 * 
	 * @param receipt_handle
	 *            Receipt handle of the message to delete
	 * @param logger
	 *            Logger instance to use to log events
	 * @param queue
	 *            Queue object from which the feature will be enqueued to before
	 *            being registered on the FME Data Pipeline
	 * @param feature
	 *            The feature from which this operation was spawned
	 **/
	SQSFactoryDeleteOperation(String receipt_handle, ILogger logger,
			BlockingQueue<SQSFactoryResult> queue, IFMEFeature feature) {
		super(receipt_handle, logger);

		feature_ = feature;
		queue_ = queue;
	}

	/**
	 * Executes an SQS delete operation
	 * <p>
	 * 
	 * @param sqs
	 *            Client pointing to an AWS SQS endpoint
	 * @param queueURL
	 *            URL pointing to the queue.
	 * @return Result of the operation
	 **/
	@Override
	public NotifierResult execute(AmazonSQS sqs, String queueURL) {
		// The check below only sees a failure if processException runs before super.execute
		// returns.
		NotifierResult notifierResult = super.execute(sqs, queueURL);
		
		// Successful if no exception was thrown
		if (!threwException_) {
			SQSFactoryResult result = new SQSFactoryResult(feature_);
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
	 *            FMESQSException raised by the delete operation
	 */
	public void processException(FMESQSException fse) {
		
		// Only the message, error code and status code are copied into a new exception, so the
		// original stack trace is not kept.
		SQSFactoryResult result = new SQSFactoryResult(feature_, new FMESQSException(
				fse.getLocalizedMessage(), fse.getErrorCode(),
				fse.getStatusCode()), SQSResultStatus.REJECT);
		queue_.add(result);
		// Set after enqueuing the REJECT so that execute does not also add a success result for
		// the same feature.
		threwException_ = true;
	}
}
