package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsDeleter.SQSPurgeOperation;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.AmazonSQS;

import java.util.concurrent.BlockingQueue;

/**
 * Purges an AWS SQS queue and reports the outcome for the triggering feature through the result queue.
*/
public class SQSFactoryPurgeOperation extends SQSPurgeOperation
{
	private BlockingQueue<SQSFactoryResult> queue_;
	private IFMEFeature feature_ = null;
	private boolean failed_ = false;
	
	public SQSFactoryPurgeOperation(ILogger logger, BlockingQueue<SQSFactoryResult> queue, IFMEFeature feature)
	{
		super(logger);
		feature_ = feature;
		queue_ = queue;
	}
	
	public void cleanUp() 
	{}
	/**
	 * The success result carries only the feature, with no exception or status given.
	 */
	@Override
	public void execute(AmazonSQS sqs, String queueURL)
	{
		failed_ = false;
		super.execute(sqs, queueURL);
		if (failed_)
		{
			return;
		}
		SQSFactoryResult  result = new SQSFactoryResult(feature_);
		// If the queue is bounded and full, add throws IllegalStateException instead of waiting.
		queue_.add(result);
	}

	/** 
	 * Reports the failure as a rejected result for the feature.
	*/
	public void processException(FMESQSException fse)
	{
		failed_ = true;
		SQSFactoryResult result = new SQSFactoryResult(feature_, fse, SQSResultStatus.REJECT);
		queue_.add(result);
	}
}
