/*
 * Forwards JMS consumer connection events from a background connection task onto a shared queue
 * instead of logging them directly. Each callback becomes a LogMessage carrying a message key, a
 * severity (0 for information, 2 for error) and its string arguments. The thread that owns the
 * queue later takes these records off and writes them to the real log, so log output is written on
 * that thread and in arrival order.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fmeserver.plugin.jms.IConsumerLogger;

import java.util.concurrent.BlockingQueue;

public class ConsumerLogger implements IConsumerLogger, IJmsFactoryConstants
{
    /**
     * Immutable record placed on the queue; the consumer of the queue tells it apart from other
     * queued objects by its type.
     */
    static class LogMessage
    {
        LogMessage(int msgKey, int severity, String... strings)
        {
            this.msgKey = msgKey;
            this.severity = severity;
            this.strings = strings;
        }

        final int msgKey;
        final int severity;
        final String[] strings;
    }
    /**
     * The queue is shared with whoever drains it; this class only ever adds to it.
     */
    ConsumerLogger(BlockingQueue<Object> queue)
    {
        queue_ = queue;
    }

    // IConsumerLogger
    //
    @Override
    public String onException(String message)
    {
        // Logs the text as an error and hands it back unchanged to the caller.
        error(kResOnException, message);
        return message;
    }

    @Override
    public void onProviderConnecting(String url, String initialContextFactory)
    {
        inform(kResOnJmsProviderConnecting, url, initialContextFactory);
    }

    @Override
    public void onProviderConnected()
    {
        inform(kResOnJmsProviderConnected);
    }

    @Override
    public void onFailedProviderConnection(String url, String initialContextFactory)
    {
        error(kResFailedJmsProviderConnection, url, initialContextFactory);
    }

    @Override
    public void onMessageListenerAdding(String destination)
    {
        inform(kResOnJmsMessageListenerAdding, destination);
    }

    @Override
    public void onMessageListenerAdded(String destination)
    {
        inform(kResOnJmsMessageListenerAdded, destination);
    }

    @Override
    public void onFailedMessageListenerAdd(String destination)
    {
        error(kResFailedJmsMessageListenerAdd, destination);
    }

    @Override
    public String onFailedObjectInstantiation(String objectName, String className)
    {
        error(kResFailedJmsObjectInstantiation, objectName, className);
        // Lookup and instantiation failures return an empty string after logging the error.
        return "";
    }

    @Override
    public String onFailedObjectLookup(String objectName)
    {
        error(kResFailedJmsObjectLookup, objectName);
        return "";
    }

    @Override
    public void onProviderDisconnecting()
    {
        inform(926516);
    }

    @Override
    public void onProviderDisconnected()
    {
        inform(kResOnJmsProviderDisconnected);
    }

    private void log(int msgKey, int severity, String... strings)
    {
        // offer rather than put, so a bounded queue that is full drops the record instead of
        // blocking the connection thread; an unbounded queue always accepts it.
        queue_.offer(new LogMessage(msgKey, severity, strings));
    }

    // Severity 0: informational message.
    private void inform(int msgKey, String... strings)
    {
        log(msgKey, 0, strings);
    }

    // Severity 2: error message.
    private void error(int msgKey, String... strings)
    {
        log(msgKey, 2, strings);
    }

    private final BlockingQueue<Object> queue_;
}
