/*
 * Converts each received JMS message into a map of attribute names to string values and puts it on
 * the queue that JmsFactory.close drains into features. Text and object messages fill
 * jms_message_type and jms_content, and map messages copy every name/value pair. Stream or bytes
 * messages yield only the two fixed entries. A JMSException is queued as a severity 2 LogMessage,
 * which makes the consumer loop end.
 */
package COM.elrolix.fme.factory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class JmsMessageListener implements MessageListener, IJmsFactoryConstants {

	private String destination_ = "";
	private BlockingQueue<Object> queue_ = null;
	
	public JmsMessageListener(String destination, BlockingQueue<Object> queue) {
		destination_ = destination;
		queue_ = queue;
	}
	
	/**
	 * The map is queued before acknowledge, so if acknowledging throws, the feature is still
	 * produced and an error entry follows it.
	 */
	public void onMessage(Message message) {
		try {
			// collect feature attributes
			Map<String,String> contents = new HashMap<String,String>();
			// The fixed entries are put first, so a map message name equal to one of them, or to
			// jms_message_type, overwrites it.
			contents.put("fme_type", "fme_no_geom");
			contents.put(kJmsDestination, destination_);
			
			if (message instanceof TextMessage) {
				// create feature from body
				TextMessage textMessage = (TextMessage)message;
				contents.put(kJmsType, kJmsTypeText);
				contents.put(kJmsContent, textMessage.getText());
			}
			else if (message instanceof StreamMessage) {
				; // stream content is not supported
			}
			else if (message instanceof BytesMessage) {
				; // binary content is not supported
			}
			else if (message instanceof MapMessage) {
				// create feature content from map name/value pairs
				MapMessage mapMessage = (MapMessage)message;
				contents.put(kJmsType, kJmsTypeMap);
				Enumeration<?> e = mapMessage.getMapNames();
				while (e.hasMoreElements()) {
					String name = (String)e.nextElement();
					String value = mapMessage.getString(name);
					contents.put(name, value);
				}
			}
			else if (message instanceof ObjectMessage) {
				// create feature from Java object
				ObjectMessage objectMessage = (ObjectMessage)message;
				contents.put(kJmsType, kJmsTypeObject);
				contents.put(kJmsContent, objectMessage.getObject().toString());
			}
			
			// queue up map of attribute name/value pairs to be output as a feature
			queue_.offer(contents);
			
			// ack receipt
			message.acknowledge();
		} catch (JMSException e) {
			// severity 2: error
			queue_.offer(
					new ConsumerLogger.LogMessage(
							kResOnException,
							2,
							e.getLocalizedMessage()));
		}
	}
	
}
