package COM.elrolix.fme.factory;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;

/**
 * One outcome for the output queue. It holds a feature, which is null for receiver errors, an
 * exception that is null on success, and a status.
 */
public class SQSFactoryResult {

	/** Instance of an IFMEFeature to enqueue **/
	private IFMEFeature feature_ = null;

	/**
	 * AWS SQS Exception Instance used to indicate an error occurred during an
	 * SQS operation
	 **/
	private FMESQSException exception_ = null;

	/** Indicates the status of the SQS operation **/
	private SQSResultStatus status_ = SQSResultStatus.SUCCESS;

	/**
	 * Constructs a successful job result with an IFMEFeature
	 * <p>
	 * 
	 * @param feature
	 *            Instance of an IFMEFeature
	 **/
	public SQSFactoryResult(IFMEFeature feature) {
		
		// Leaves exception_ null and status_ SUCCESS.
		feature_ = feature;
	}
	
	/**
	 * Constructs a job result with an IFMEFeature, an exception,  and
	 * a Status
	 * <p>
	 * 
	 * @param feature
	 *            Instance of an IFMEFeature
	 * @param exception
	 *            Instance of the exception thrown when running the SQS job
	 * @param status
	 *            Status of the SQS job
	 **/
	public SQSFactoryResult(IFMEFeature feature, FMESQSException exception,
			SQSResultStatus status) {
		
		// Stored as given; nothing checks that exception and status agree.
		feature_ = feature;
		exception_ = exception;
		status_ = status;
	}

	/**
	 * Get feature to output
	 * <p>
	 * @return main feature to output
	 */
	public IFMEFeature getFeature() {
		
		return feature_;
	}

	/**
	 * Get exception thrown
	 * <p>
	 * @return exception thrown
	 */
	public FMESQSException getException() {
		
		return exception_;
	}

	/**
	 * Get status of this result 
	 * <p>
	 * @return status of this result 
	 */
	public SQSResultStatus status() {
		
		return status_;
	}

}
