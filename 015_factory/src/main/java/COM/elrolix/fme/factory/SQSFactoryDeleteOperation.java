/*
 * Deletes one SQS message by its receipt handle through the inherited delete logic and reports the
 * outcome for a feature on a shared blocking queue. execute adds a plain success result unless
 * processException has set threwException_ before super.execute returned. In that case only the
 * REJECT result added in processException is queued.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsDeleter.SQSDeleteOperation;
import COM.elrolix.utility.ILogger;

import com.amazonaws.services.sqs.AmazonSQS;

import java.util.concurrent.BlockingQueue;

public class SQSFactoryDeleteOperation extends SQSDeleteOperation
{
	private BlockingQueue<SQSFactoryResult> queue_;
	private IFMEFeature feature_ = null;
	/**
	 * Nothing here clears this flag, so after one failure any later execute call on the same
	 * object queues no success result.
	 */
	private boolean threwException_= false;
	
	public SQSFactoryDeleteOperation(String receipt_handle, ILogger logger, BlockingQueue<SQSFactoryResult> queue, IFMEFeature feature)
	{
		super(receipt_handle, logger);
		feature_ = feature;
		queue_ = queue;
	}

	public void cleanUp()
	{
	}
	
	@Override
	public void execute(AmazonSQS sqs, String queueURL)
	{
		super.execute(sqs, queueURL);
		if (!threwException_)
		{
			// If we haven't thrown an exception the message has been deleted
			SQSFactoryResult  result = new SQSFactoryResult(feature_);
			// BlockingQueue.add throws IllegalStateException instead of waiting if a bounded queue
			// is full.
			queue_.add(result);
		}
	}
	public void processException(FMESQSException fse)
	{
		SQSFactoryResult result = new SQSFactoryResult(feature_, new FMESQSException(fse.getLocalizedMessage(),fse.getErrorCode(), fse.getStatusCode()), SQSResultStatus.REJECT);
		queue_.add(result);
		threwException_ = true;
	}
}
