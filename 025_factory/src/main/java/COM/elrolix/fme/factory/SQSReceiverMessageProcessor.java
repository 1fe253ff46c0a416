/*
 * Turns each received SQS message into a feature that carries the body, MD5, message ID, receipt
 * handle and string-valued message attributes, and sends it to the bridge under the output tag.
 * processMessages walks the list in order, and processMessage builds and outputs one feature while
 * it holds the bridge's lock. Failures go onto the shared result queue as SQSFactoryResult
 * objects. A failure while building or sending a feature is queued as FAIL and also stops the loop
 * with an InterruptedException. A failure reported through processException is queued as REJECT.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.plugin.IGeneralLoggerConstants;
import COM.elrolix.fmeserver.plugin.sqs.FMESQSException;
import COM.elrolix.fmeserver.plugin.sqs.sqsReceiver.ISQSMessageProcessor;
import COM.elrolix.utility.DesktopLogger;
import COM.elrolix.utility.IUtilityConstants;

import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.MessageAttributeValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class SQSReceiverMessageProcessor implements 
IUtilityConstants, ISqsFactoryConstants, IGeneralLoggerConstants, ISQSMessageProcessor {
	
	private IFMESession session_ = null;
	private final IFMEFactoryBridge bridge_;
	private String outputTag_ = "";
	private DesktopLogger logger_ = null;
    private BlockingQueue<SQSFactoryResult> queue_ = null;

	public SQSReceiverMessageProcessor(BlockingQueue<SQSFactoryResult> queue,
			DesktopLogger logger, IFMESession session, IFMEFactoryBridge bridge, String outputTag) {

		session_ = session;
		bridge_ = bridge;
		outputTag_ = outputTag;
		logger_ = logger;
        queue_ = queue;
	}
  
  /**
   * processMessage uses both the session and the bridge without null checks, so this must be true
   * before any messages are processed.
   */
  public boolean ready(){
    return (session_ != null && bridge_ != null);
  }

  /**
   * Converts each received message into a feature and outputs it.
   */
  public void processMessages(List<Message> messageList) throws InterruptedException{

	  // Messages are handled in list order; an exception from one message leaves the rest of the
	  // list unprocessed.
	  for(Message message : messageList){ 
		  processMessage(message.getBody(), 
          message.getMD5OfBody(), 
          message.getMessageId(),
          message.getReceiptHandle(), 
          parseMessageAttributeMap(message.getMessageAttributes()));
	  }
  }
  
  private void processMessage(String body, 
      String bodyMD5, 
      String messageID,
      String receiptHandle,
      Map<String, String> messageAttributes)throws InterruptedException {

	// Make the feature, set the geom & fme_type

	// Sync on bridge so that features are created and output one at a time
	synchronized (bridge_) { 

		IFMEFeature feature = session_.createFeature();
		feature.setGeometryType(0);
		feature.setStringAttribute("fme_type", "fme_no_geom");

		try
		{
			// Prep the attributes for dumping into the feature
			Map<String, String> allAttributes = new HashMap<String,String>();

			allAttributes.put("sqs_content",body);
			allAttributes.put("sqs_md5",bodyMD5);
			allAttributes.put("sqs_message_id",messageID);
			allAttributes.put("sqs_receipt_handle",receiptHandle);
			// Message attributes are merged last, so one whose name matches a built-in key such as
			// sqs_content replaces that value.
			allAttributes.putAll(messageAttributes);
			
			// Dump all of the collected attributes into the feature
			setStringAttributes(feature, allAttributes);

			// Fire off the feature
			bridge_.outputFeature(outputTag_, feature);
		}
		catch(Exception e){

         // The partly built feature is queued with FAIL status before the rethrow, so the consumer
         // still sees it even though processMessages stops.
         SQSFactoryResult result = new SQSFactoryResult(feature,
                 new FMESQSException(e.getLocalizedMessage(), 
                     "ErrorInterruptedWhileProcessing"), SQSResultStatus.FAIL);
         queue_.add(result);
			// Forward the failure up as an InterruptedException
			throw new InterruptedException(e.getLocalizedMessage());
		}
	}
  }
  
  /**
   * Sets each map entry as a string attribute on the feature
   * <p>
   * @param feature
   * @param properlyEncodedAttributes
   */
  private void setStringAttributes(IFMEFeature feature, 
      Map<String, String> properlyEncodedAttributes){
    
    // HashMap iteration order is unspecified, so the order in which attributes are set is too.
    for (Map.Entry<String, String> singleAttribute : properlyEncodedAttributes.entrySet()){
      String name = singleAttribute.getKey();
      String value = singleAttribute.getValue();
      feature.setStringAttribute(name, value);
    }
  }

  public void cleanUp() {
    logger_.inform(kResDeskOnShutdown, new Object[]{"SQS Receiver"});
  }

  public void handleUnknownHost(String message) {
    logger_.error(6, new Object[0]);
    
  }

  public void processException(FMESQSException fse) {

    // A receive-level exception has no feature, so this REJECT result holds null; consumers must
    // allow getFeature() to return null.
    SQSFactoryResult result = new SQSFactoryResult(null, fse,
        SQSResultStatus.REJECT);
    queue_.add(result);
  }
  
  private Map<String, String> parseMessageAttributeMap(Map<String, MessageAttributeValue> messageAttributes){
    
    Map<String, String> parsedMap = new HashMap<String, String>();
    
    for(Map.Entry<String, MessageAttributeValue> attribute: messageAttributes.entrySet()){
      // Only the string value is kept; an attribute that carries only binary data gives null here.
      parsedMap.put(attribute.getKey(), attribute.getValue().getStringValue());
    }
    
    return parsedMap;
  }

}
