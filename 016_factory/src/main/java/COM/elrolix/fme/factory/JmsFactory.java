/*
 * Either sends an attribute of each input feature as a JMS message (producer mode) or listens on
 * destinations and turns received messages into output features (consumer mode). initialize
 * registers keywords and tags with the bridge, and processClause stores each keyword value in a
 * field for later use. In producer mode, process connects lazily and sends to every destination.
 * In consumer mode, close starts one listener task per destination and drains the shared queue on
 * the calling thread. Errors are logged and end in throwException.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeobjects.IFMEStringArray;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;
import COM.elrolix.fmeserver.plugin.jms.JMSClientException;
import COM.elrolix.fmeserver.plugin.jms.JMSConnectionInfo;
import COM.elrolix.fmeserver.plugin.jms.JMSConsumerConnectionTask;
import COM.elrolix.fmeserver.plugin.jms.JMSLookupException;
import COM.elrolix.fmeserver.plugin.jms.JMSUtility;
import COM.elrolix.utility.WWJDParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.naming.Context;

public class JmsFactory implements IFMEFactory, IJmsFactoryConstants {

	private IFMEFactoryBridge bridge_ = null;
	private IFMELogFile logFile_ = null;
	private IFMESession session_ = null;
	private JMSClient client_ = new JMSClient();
	private boolean isProducer_ = false;
	private boolean isConsumer_ = false;
	private String type_ = "";
	private String url_ = "";
	private String providerProperties_ = "";
	private String connectionFactory_ = "";
	private String user_ = "";
	private String pwd_ = "";
	/**
	 * Stays persistent unless a DELIVERY_MODE clause is converted by
	 * JMSUtility.stringToDeliveryMode; process compares against PERSISTENT only to choose the log
	 * message.
	 */
	private int deliveryMode_ = DeliveryMode.PERSISTENT;
	private List<String> destinations_ = new ArrayList<String>();
	private String messageAttribute_ = "";
	private List<JMSConsumerConnectionTask> tasks_ = new ArrayList<JMSConsumerConnectionTask>();
	/**
	 * Shared with the listeners and ConsumerLogger. Each entry is either a LogMessage or a Map of
	 * attribute names to string values.
	 */
	private BlockingQueue<Object> queue_ = new LinkedBlockingQueue<Object>();
	private int totalMessageCount_ = 0;
	private int nextCountToLog_ = 1;
	
	public JmsFactory(IFMEFactoryBridge bridge) throws Exception {
		bridge_ = bridge;
	}
	
	public void initialize(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session) throws Exception {
		logFile_ = logFile;
		session_ = session;
		
		// List keywords in the order in which they are used
		ArrayList<String> keywords = new ArrayList<String>();
		keywords.add(kKeyMode);
		keywords.add(kKeyProviderType);
		keywords.add(kKeyProviderUrl);
		keywords.add(kKeyProviderProperties);
		keywords.add(kKeyConnectionFactory);
		keywords.add(kKeyUsername);
		keywords.add(kKeyPassword);
		keywords.add(kKeyDeliveryMode);
		keywords.add(kKeyDestination);
		keywords.add(kKeyDestinations);
		keywords.add(kKeyMessageAttribute);
		bridge_.setKeywords(keywords);
		
		// List input tags in the order in which they are used
		ArrayList<String> inputTags = new ArrayList<String>();
		inputTags.add(kTagInput);
		bridge_.setInputTags(inputTags);
		
		// List output tags
		ArrayList<String> outputTags = new ArrayList<String>();
		outputTags.add(kTagOutput);
		bridge_.setOutputTags(outputTags);
	}
	
	/**
	 * Clauses with an unknown keyword, or without exactly one value, are ignored. A repeated
	 * keyword overwrites the earlier value, except DESTINATIONS, which accumulates.
	 */
	public void processClause(ArrayList factoryClause) throws Exception {
		// keyword is always first
		String key = (String) factoryClause.get(0);
		if (key.equals(kKeyMode) && factoryClause.size() == 2) {
			String value = (String) factoryClause.get(1);
			isProducer_ = value.equals(kValueProducer);
			isConsumer_ = value.equals(kValueConsumer);
			// For an unrecognised mode both flags end up false, so process and close skip all
			// producer and consumer work.
			if (!isProducer_ && !isConsumer_)
				error(kResInvalidModeKeyword);
		} else if (key.equals(kKeyProviderType) && factoryClause.size() == 2) {
			type_ = (String) factoryClause.get(1);
		} else if (key.equals(kKeyProviderUrl) && factoryClause.size() == 2) {
			url_ = (String) factoryClause.get(1);
		} else if (key.equals(kKeyProviderProperties) && factoryClause.size() == 2) {
			providerProperties_ = (String) factoryClause.get(1);
		} else if (key.equals(kKeyConnectionFactory) && factoryClause.size() == 2) {
			connectionFactory_ = (String) factoryClause.get(1);
		} else if (key.equals(kKeyUsername) && factoryClause.size() == 2) {
			user_ = (String) factoryClause.get(1);
		} else if (key.equals(kKeyPassword) && factoryClause.size() == 2) {
			pwd_ = (String) factoryClause.get(1);
		} else if (key.equals(kKeyDeliveryMode) && factoryClause.size() == 2) {
			String value = (String) factoryClause.get(1);
			deliveryMode_ = JMSUtility.stringToDeliveryMode(value);
		} else if (key.equals(kKeyDestination) && factoryClause.size() == 2) {
			String value = (String) factoryClause.get(1);
			destinations_.clear();
			destinations_.add(value);
		} else if (key.equals(kKeyDestinations) && factoryClause.size() == 2) {
			String value = (String) factoryClause.get(1);			
			// For example, the value a,b adds two destinations, each decoded with
			// WWJDParser.wwjdDecode after splitting.
			for (String part : value.split(",")) {
				destinations_.add(WWJDParser.wwjdDecode(part));
			}
		} else if (key.equals(kKeyMessageAttribute) && factoryClause.size() == 2) {
			messageAttribute_ = (String) factoryClause.get(1);
		}
		
	}
	
	/**
	 * Stops every consumer task; clearing the list makes a second call a no-op.
	 */
	public void abort() throws Exception {
		if (isConsumer_) {
			for (JMSConsumerConnectionTask task : tasks_)
				task.abort();
			tasks_.clear();
		}
	}
		
	/**
	 * Consumer mode does all its work here: listeners start only once every clause is known, and
	 * this thread then blocks, turning queued maps into features.
	 */
	public void close() throws Exception {
		boolean error = false;
		if (isConsumer_) {
			// start threads to listen on each destination
			JMSConnectionInfo connection = new JMSConnectionInfo();
			connection.init(
					type_, url_, providerProperties_,
					connectionFactory_, user_, pwd_);
				
			for (String destination : destinations_) {
				JmsMessageListener listener = new JmsMessageListener();
				listener.init(client_, connection, destination, queue_);
				
				JMSConsumerConnectionTask task = listener.connectionTask();
				Thread thread = new Thread(task);
				thread.start();
				tasks_.add(task);
			}
				
			// process messages from the queue
			while (!error || queue_.peek() != null) {
				Object object = queue_.take();
				if (object instanceof ConsumerLogger.LogMessage) {
					ConsumerLogger.LogMessage message = (ConsumerLogger.LogMessage)object;
					log(message.msgKey, message.severity, message.strings);
					// Severity 2 is what ConsumerLogger and the listener use for errors, so any
					// such entry ends the loop once the remaining entries are handled.
					if (message.severity == 2)
						error = true;
				} else {
					@SuppressWarnings("unchecked")
					Map<String,String> contents = (Map<String,String>)object;
					String destination = contents.get(kJmsDestination);
					logMessage(kResOnJmsMessageReceived, destination);
	
					// output feature
					IFMEFeature feature = session_.createFeature();
					setStringAttributes(feature, contents);
					try {
						bridge_.outputFeature(kTagOutput, feature);
					} catch (Exception e) {
						error(kResOnException, e.getLocalizedMessage());
						error = true;
					}
				}
			}
			
			// shut down threads to listen on each destination
			abort();
		}
		// Runs in both modes and closes the producer connection opened by ensureConnected; the
		// disconnect is logged before any exception is thrown.
		if (client_.isConnected()) {
			client_.close();
			inform(kResOnJmsProviderDisconnected);
		}
		if (error)
			throwException();
	}
	
	private void throwException() throws Exception {
		// The no-argument printStackTrace prints nothing and toString is fixed, so the details
		// come only from errors already logged.
		throw new Exception() {
			@Override
			public String toString() {
				return "Aborting because of a JMS-related error.";
			}
			@Override
			public void printStackTrace() {}		
		};
	}
	
	/**
	 * Consumer-mode features are neither sent nor disposed here. A failed send is logged and the
	 * loop moves on to the next destination without process throwing, while a failed connection
	 * throws before feature.dispose runs.
	 */
	public void process(IFMEFeature feature, String sourceName) throws Exception {
		if (isProducer_) {
			if (ensureConnected()) {
				String content = feature.getStringAttribute(messageAttribute_);
				boolean isPersistent = deliveryMode_ == DeliveryMode.PERSISTENT;
				for (String destination : destinations_) {
					try {	
						client_.sendMessage(content, destination, deliveryMode_);						
						logMessage(isPersistent?
								       kResOnJmsPersistentMessageSent :
								       kResOnJmsNonPersistentMessageSent,
								   destination);
					} catch (JMSClientException e) {
						reportException(e);
						error(kResFailedJmsMessageSend, destination);
					}
				}
			} else
				throwException();
				
			// destroy input feature
			feature.dispose();
		}
	}
	
	/**
	 * Later calls return true at once while client_ reports a connection. The URL and context
	 * factory are read back from the built properties only for the log lines, and a failure is
	 * logged and returned as false.
	 */
	private boolean ensureConnected() {
		if (client_.isConnected())
			return true;

		JMSConnectionInfo connection = new JMSConnectionInfo();
		connection.init(
				type_, url_, providerProperties_,
				connectionFactory_, user_, pwd_);
			
		String url = connection.properties_.getProperty(
				Context.PROVIDER_URL);
		String initialContextFactory = connection.properties_.getProperty(
				Context.INITIAL_CONTEXT_FACTORY);
			
		try {
			inform(kResOnJmsProviderConnecting, url, initialContextFactory);
			client_.connect(connection);
			inform(kResOnJmsProviderConnected);
			return true;
		} catch (JMSClientException e) {
			reportException(e);
			error(kResFailedJmsProviderConnection, url, initialContextFactory);
			return false;			
		}
	}
	
	/**
	 * Lookup failures are unpacked from the cause. A returned reference logs objects[0] and
	 * objects[1], and a failed lookup logs objects[0]; any other JMSClientException logs its
	 * localized message.
	 */
	private void reportException(Exception e) {
		if (e instanceof JMSClientException) {
			JMSClientException jce = (JMSClientException)e;
			if (jce.reason() == JMSClientException.Reason.LookupExceptionThrown) {
				JMSLookupException jle = (JMSLookupException)jce.getCause();
				Object[] objects = jle.objects();
				if (jle.reason() == JMSLookupException.Reason.LookupReturnedReference)
					error(kResFailedJmsObjectInstantiation, (String)objects[0], (String)objects[1]);
				else if (jle.reason() == JMSLookupException.Reason.LookupFailed)
					error(kResFailedJmsObjectLookup, (String)objects[0]);
			} else {
				error(kResOnException, jce.getLocalizedMessage());				
			}
		} else
			error(kResOnException, e.getLocalizedMessage());
	}
	
	/**
	 * With no arguments the key-only overload is used; otherwise the strings are copied into a
	 * session string array that is disposed after logging.
	 */
	private void log(int msgKey, int severity, String... strings) {
		if (strings.length == 0)
			logFile_.logMessage(msgKey, severity);
		else {
			IFMEStringArray array = session_.createStringArray();
			for (String string : strings)
				array.append(string);
			logFile_.logMessage(msgKey, array, severity);
			array.dispose();
		}
	}

	// severity 0: inform
	private void inform(int msgKey, String... strings) {
		log(msgKey, 0, strings);
	}

	// severity 2: error
	private void error(int msgKey, String... strings) {
		log(msgKey, 2, strings);
	}
	
	private static void setStringAttributes(IFMEFeature feature, Map<String,String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			feature.setStringAttribute(key, value);
		}
	}
	
	/**
	 * Logs every message up to the 50th, then only at doubling counts. The threshold rises 1, 2,
	 * up to 50; at message 50 it becomes 100 and a skipping notice names 100. Messages 51 to 99
	 * are then silent, 100 is logged, and the threshold becomes 200.
	 */
	private void logMessage(int msgKey, String destination) {
		++totalMessageCount_;
		if (totalMessageCount_ >= nextCountToLog_) {
			inform(msgKey, destination);
			if (nextCountToLog_ >= 50) {
				nextCountToLog_ *= 2;
				inform(kResSkippingUntilNthMessage, String.valueOf(nextCountToLog_));
			} else
				++nextCountToLog_;
		}
	}

}
