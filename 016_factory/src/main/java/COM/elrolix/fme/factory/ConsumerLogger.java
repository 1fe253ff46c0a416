/*
 * Turns JMS client callbacks into LogMessage objects on a queue instead of logging them directly,
 * so the thread that owns the log file can write them later. Each callback picks a message-catalog
 * key and either severity 0 or 2, and passes its arguments through unchanged. JmsFactory.close
 * takes the objects off the queue, logs them, and ends its consumer loop after any severity 2
 * entry.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fmeserver.plugin.jms.IConsumerLogger;

import java.util.concurrent.BlockingQueue;

public class ConsumerLogger implements IConsumerLogger, IJmsFactoryConstants {

	/**
	 * An immutable record that crosses threads. strings holds the catalog arguments in order, and
	 * an empty array means a message without arguments.
	 */
	static class LogMessage {
		final int msgKey;
		final int severity;
		final String[] strings;
		
		LogMessage(int msgKey, int severity, String... strings) {
			this.msgKey = msgKey;
			this.severity = severity;
			this.strings = strings;
		}
	}

	private final BlockingQueue<Object> queue_;
	
	public ConsumerLogger(BlockingQueue<Object> queue) {
		queue_ = queue;
	}
	
	// IConsumerLogger methods
	
	public void onException(String message) {
		error(kResOnException, message);
	}

	public void onProviderConnecting(String url, String initialContextFactory) {
		inform(kResOnJmsProviderConnecting, url, initialContextFactory);
	}

	public void onProviderConnected() {
		inform(kResOnJmsProviderConnected);
	}

	public void onFailedProviderConnection(String url, String initialContextFactory) {
		error(kResFailedJmsProviderConnection, url, initialContextFactory);
	}

	public void onMessageListenerAdding(String destination) {
		inform(kResOnJmsMessageListenerAdding, destination);
	}

	public void onMessageListenerAdded(String destination) {
		inform(kResOnJmsMessageListenerAdded, destination);
	}

	public void onFailedMessageListenerAdd(String destination) {
		error(kResFailedJmsMessageListenerAdd, destination);
	}

	public void onFailedObjectInstantiation(String objectName, String className) {
		error(kResFailedJmsObjectInstantiation, objectName, className);
	}

	public void onFailedObjectLookup(String objectName) {
		error(kResFailedJmsObjectLookup, objectName);
	}
	
	// Utility
	
	private void log(int msgKey, int severity, String... strings) {
		// offer does not block the callback thread, and its false result on a full queue is
		// ignored.
		queue_.offer(new LogMessage(msgKey, severity, strings));
	}
	
	// severity 0: inform
	private void inform(int msgKey, String... strings) {
		log(msgKey, 0, strings);
	}
	
	// severity 2: error
	private void error(int msgKey, String... strings) {
		log(msgKey, 2, strings);
	}
	
}
