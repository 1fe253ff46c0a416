package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsMessageCounter.SQSMessageCountOperation;

import java.util.concurrent.BlockingQueue;

/**
 * Writes the total and visible message counts onto feature_ and enqueues it, or enqueues a REJECT
 * result when the count fails.
 */
public class SQSFactoryMessageCountOperation extends
		SQSMessageCountOperation implements ISqsFactoryConstants,
		IGeneralLoggerConstants {

	/**
	 * Queue object from which the feature will be enqueued to before being
	 * registered on the FME Data Pipeline
	 **/
	private BlockingQueue<SQSFactoryResult> queue_ = null;

	/** Instance of the feature to output once the SQSResults are received **/
	private IFMEFeature feature_ = null;

	/** Name of the feature attribute for the total number of messages **/
	private String allMessagesOutputName_ = "";

	/** Name of the feature attribute for the number of visible messages **/
	private String visibleMessagesOutputName_ = "";

	/**
	 * Constructs a Message Count Operation
	 * <p>
	 * 
	 * @param queue
	 *            Queue object from which the feature will be enqueued to before
	 *            being registered on the FME Data Pipeline
	 * @param feature
	 *            Instance of the feature to output once the SQSResults are
	 *            received
	 * @param allMessages
	 *            Name of the feature attribute for the total number of messages
	 * @param visibleMessages
	 *            Name of the feature attribute for the number of visible
	 *            messages
	 **/
	public SQSFactoryMessageCountOperation(
			BlockingQueue<SQSFactoryResult> queue, IFMEFeature feature,
			String allMessages, String visibleMessages) {

		queue_ = queue;
		feature_ = feature;
		allMessagesOutputName_ = allMessages;
		visibleMessagesOutputName_ = visibleMessages;
	}

	/**
	 * Stores the message counts on the feature and enqueues it
	 * <p>
	 * 
	 * @param visibleMessages
	 *            Number of visible messages in the queue
	 * @param notVisibleMessages
	 *            Number of messages in the queue that are not visible
	 **/
	protected void processSizeResult(int visibleMessages, int notVisibleMessages) {
		
		// Sync on feature_ so that incoming results do not corrupt the calculations
		synchronized (feature_) {
			
			// The total counts both kinds. For example, 5 visible and 3 not visible gives 8 for
			// allMessagesOutputName_ and 5 for visibleMessagesOutputName_.
			int allMessages = visibleMessages + notVisibleMessages;
			feature_.setIntAttribute(allMessagesOutputName_, allMessages);
			feature_.setIntAttribute(visibleMessagesOutputName_, visibleMessages);
			
			// The result holds feature_ itself, not a copy. A later count on the same feature
			// overwrites these attributes on the object already queued.
			SQSFactoryResult result = new SQSFactoryResult(feature_);
			queue_.add(result);
		}
	}

	public void cleanUp() {
	}

	/**
	 * Process an FMESQSException
	 * <p>
	 * 
	 * @param fse
	 *            FMESQSException raised by the message count operation
	 */
	public void processException(FMESQSException fse) {
		
		// The feature is queued as it is, without count attributes, and only message, error code
		// and status code are copied from fse.
		SQSFactoryResult result = new SQSFactoryResult(feature_, new FMESQSException(
				fse.getLocalizedMessage(), fse.getErrorCode(),
				fse.getStatusCode()), SQSResultStatus.REJECT);
		queue_.add(result);
	}

}
