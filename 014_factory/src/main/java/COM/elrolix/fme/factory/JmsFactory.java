/*
 * Connects a feature-processing pipeline to a JMS provider, either as a producer or a consumer
 * depending on the MODE clause. initialize registers the accepted keywords and the INPUT/OUTPUT
 * tags with the bridge, then processClause stores each configuration value. In producer mode,
 * process connects on first use and sends one attribute of each incoming feature as a text message
 * to every destination. In consumer mode, close starts a background connection task and, on the
 * calling thread, drains a shared queue holding both log records and received message maps,
 * turning each map into an OUTPUT feature. Any logged error makes close throw after cleanup.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.fmeserver.plugin.jms.IConsumerLogger;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;
import COM.elrolix.fmeserver.plugin.jms.JMSClientException;
import COM.elrolix.fmeserver.plugin.jms.JMSConnectionInfo;
import COM.elrolix.fmeserver.plugin.jms.JMSConsumerConnectionTask;
import COM.elrolix.fmeserver.plugin.jms.JMSLookupException;
import COM.elrolix.fmeserver.plugin.jms.JMSMessageQueue;
import COM.elrolix.fmeserver.plugin.jms.JMSUtility;
import COM.elrolix.utility.FMEParsableTextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.MessageListener;
import javax.naming.Context;

public class JmsFactory implements IFMEFactory, IJmsFactoryConstants
{

    public JmsFactory(IFMEFactoryBridge bridge) throws Exception
    {
	    bridge_ = bridge;
    }

    @Override
    public void initialize(IFMEMappingFile mappingFile, IFMELogFile logFile,
                           IFMECoordSysManager coordSysManager,
                           IFMESession session) throws Exception
    {
        logFile_ = logFile;
        session_ = session;

	    // keywords
        ArrayList<String> keywords = new ArrayList<>();
        // These names must match the keys tested in processClause; a clause with any other key, or
        // not exactly one value, is ignored there.
        keywords.add("MODE");
        keywords.add("PROVIDER_TYPE");
        keywords.add("PROVIDER_URL");
        keywords.add("PROVIDER_PROPERTIES");
        keywords.add("CONNECTION_FACTORY");
        keywords.add("USERNAME");
        keywords.add("PASSWORD");
        keywords.add("DELIVERY_MODE");
        keywords.add("DESTINATION");
        keywords.add("DESTINATIONS");
        keywords.add("MESSAGE_ATTR");
	    bridge_.setKeywords(keywords);

	    // input feature types
	    ArrayList<String> inputTags = new ArrayList<>();
	    inputTags.add("INPUT");
	    bridge_.setInputTags(inputTags);

	    // output feature types
	    ArrayList<String> outputTags = new ArrayList<>();
	    outputTags.add("OUTPUT");
	    bridge_.setOutputTags(outputTags);
    }

    @Override
    public void processClause(ArrayList<String> factoryClause) throws Exception
    {
	    String key = factoryClause.get(0);
	    // Both flags come from the same value, so a later MODE clause replaces an earlier one; an
	    // unknown value logs an error and leaves both false, making process and the consumer part
	    // of close do nothing.
	    if (key.equals("MODE") && factoryClause.size() == 2) {
            String value = factoryClause.get(1);
            isProducer_ = value.equals("PRODUCER");
            isConsumer_ = value.equals("CONSUMER");
            if (!isProducer_ && !isConsumer_)
                error(kResInvalidModeKeyword);
        } else if (key.equals("PROVIDER_TYPE") && factoryClause.size() == 2) {
            type_ = factoryClause.get(1);
        } else if (key.equals("PROVIDER_URL") && factoryClause.size() == 2) {
            url_ = factoryClause.get(1);
        } else if (key.equals("PROVIDER_PROPERTIES") && factoryClause.size() == 2) {
		    providerProperties_ = FMEParsableTextUtil.FMEParsableTextDecode(factoryClause.get(1));
	    } else if (key.equals("CONNECTION_FACTORY") && factoryClause.size() == 2) {
		    connectionFactory_ = factoryClause.get(1);
	    } else if (key.equals("USERNAME") && factoryClause.size() == 2) {
            user_ = factoryClause.get(1);
        } else if (key.equals("PASSWORD") && factoryClause.size() == 2) {
            pwd_ = factoryClause.get(1);
        } else if (key.equals("DELIVERY_MODE") && factoryClause.size() == 2) {
            String value = factoryClause.get(1);
            deliveryMode_ = JMSUtility.stringToDeliveryMode(value);
        } else if (key.equals("DESTINATION") && factoryClause.size() == 2) {
            String value = factoryClause.get(1);
            // DESTINATION replaces the whole list with one name, while DESTINATIONS appends, so a
            // DESTINATION clause arriving after DESTINATIONS discards the earlier names.
            destinations_.clear();
            destinations_.add(value);
        } else if (key.equals("DESTINATIONS") && factoryClause.size() == 2) {
            String value = factoryClause.get(1);
            // The value is split on raw commas before each part is decoded, so "a,b" adds two
            // destinations.
            String[] parts = value.split(",");
            for (String part : parts)
                destinations_.add(FMEParsableTextUtil.FMEParsableTextDecode(part));
        } else if (key.equals("MESSAGE_ATTR") && factoryClause.size() == 2) {
            messageAttribute_ = factoryClause.get(1);
        }
    }

    @Override
    public void abort() throws Exception
    {
        // Disconnect the consumer.
        if (isConsumer_)
        {
            // Clearing the list after aborting makes a second abort call do nothing.
            for (JMSConsumerConnectionTask task : tasks_)
                task.abort();
            tasks_.clear();
        }
    }

    private JMSConsumerConnectionTask.Callback createConnectionCallback()
    {
        // Each destination gets its own listener built with the shared queue_, which close drains.
        return new JMSConsumerConnectionTask.Callback()
        {
            @Override
            public MessageListener createListener(String destination)
            {
                return new JmsMessageListener(destination, queue_);
            }

            @Override
            public void onMessageListenerAdded(String destination, boolean connected, String reason)
            {
            }
        };
    }

    @Override
    public void close() throws Exception
    {
        // Set by any error-severity log record or output failure; it both ends the drain loop and
        // makes close throw.
        boolean error = false;

        if (isConsumer_)
        {
            {
                JMSConnectionInfo connection = new JMSConnectionInfo();
                connection.init(type_, url_, providerProperties_, connectionFactory_, user_, pwd_);

                JMSConsumerConnectionTask.Callback callback = createConnectionCallback();
                // The logger writes into the same queue_, so connection events from the task
                // thread reach the log file through the loop below.
                IConsumerLogger logger = new ConsumerLogger(queue_);

                JMSMessageQueue queue = new JMSMessageQueue(createNoopQueueCallback());

                JMSConsumerConnectionTask task = new JMSConsumerConnectionTask(connection, callback, logger, queue);
                // Copying into a set collapses duplicate destination names, so each is subscribed
                // once.
                task.setDestinations(new HashSet<>(destinations_));
                tasks_.add(task);
                new Thread(task, "jms-consumer").start();
            }

            // take blocks until an item arrives; after the first error the loop continues only
            // while items remain, so everything already queued is still processed before stopping.
            while (!error || queue_.peek() != null)
            {
                Object object = queue_.take();
                if (object instanceof ConsumerLogger.LogMessage)
                {
                    ConsumerLogger.LogMessage message = (ConsumerLogger.LogMessage)object;
                    log(message.msgKey, message.severity, message.strings);
                    // An error from the connection task, for example a failed provider connection,
                    // ends the consumer run.
                    if (message.severity == 2)
                        error = true;
                }
                else
                {
                    // Any non-log object is taken to be a string map; its "jms_destination" entry
                    // names the source for the throttled log line, and every entry becomes a
                    // feature attribute.
                    @SuppressWarnings("unchecked")
					Map<String, String> contents = (Map<String, String>)object;
                    String destination = contents.get("jms_destination");
                    logMessage(kResOnJmsMessageReceived, destination);

                    IFMEFeature feature = session_.createFeature();
                    setStringAttributes(feature, contents);
                    try
                    {
                        bridge_.outputFeature("OUTPUT", feature);
                    }
                    catch (Exception e)
                    {
                        error(kResOnException, e.getLocalizedMessage());
                        // A failed output stops the loop but the remaining queued items are still
                        // drained.
                        error = true;
                    }
                }
            }

            // Make sure everything is stopped and cleaned up.
            abort();
        }

        // client_ is only connected by the producer path, so in consumer mode this is normally
        // skipped.
        if (client_.isConnected())
        {
            client_.close();
            inform(kResOnJmsProviderDisconnected);
        }

        if (error)
            throwException();
    }

    private void throwException() throws Exception
    {
        // The anonymous exception prints only the fixed text and suppresses its stack trace.
        throw new Exception()
        {
            @Override
            public String toString()
            {
                return "Aborting because of a JMS-related error.";
            }
            @Override
            public void printStackTrace()
            {}
        };
    }

    @Override
    public void process(IFMEFeature feature, String name) throws Exception
    {
        // In consumer mode incoming features are neither sent nor disposed.
        if (isProducer_)
        {
            if (ensureConnected())
            {
                String content = feature.getStringAttribute(messageAttribute_);
                boolean isPersistent = deliveryMode_ == DeliveryMode.PERSISTENT;
                for (String destination : destinations_)
                {
                    try
                    {
                        // A send failure on one destination is logged and the loop moves on to the
                        // next destination.
                        client_.sendTextMessage(content, destination, deliveryMode_);
                        logMessage(isPersistent ? kResOnJmsPersistentMessageSent
                                : kResOnJmsNonPersistentMessageSent,
                                destination);
                    }
                    catch (JMSClientException e)
                    {
                        reportException(e);
                        error(kResFailedJmsMessageSend, destination);
                    }
                }
            }
            else
            {
                // A failed connection aborts processing; the feature is then not disposed.
                throwException();
            }

            feature.dispose();
        }
    }

    private boolean ensureConnected()
    {
        // Once connected, later features reuse the connection; a failed attempt is retried on the
        // next feature.
        if (client_.isConnected())
            return true;

        JMSConnectionInfo connection = new JMSConnectionInfo();
        connection.init(type_, url_, providerProperties_, connectionFactory_, user_, pwd_);
        // The URL and context factory are read back from the built properties only for the log
        // messages.
        String url = connection.properties_.getProperty(Context.PROVIDER_URL);
        String initialContextFactory = connection.properties_.getProperty(Context.INITIAL_CONTEXT_FACTORY);

        try
        {
            inform(kResOnJmsProviderConnecting, url, initialContextFactory);
            client_.connect(connection);
            inform(kResOnJmsProviderConnected);
            return true;
        } catch (JMSClientException e)
        {
            reportException(e);
            error(kResFailedJmsProviderConnection, url, initialContextFactory);
            return false;
        }
    }

    private void reportException(Exception e)
    {
        if (e instanceof JMSClientException)
        {
            JMSClientException jce = (JMSClientException)e;
            if (jce.reason() == JMSClientException.Reason.LookupExceptionThrown)
            {
                // Lookup failures are unwrapped from the cause, whose objects() hold the object
                // name and, for a returned reference, the class name; other lookup reasons are not
                // logged here.
                JMSLookupException jle = (JMSLookupException)jce.getCause();
                Object[] objects = jle.objects();

                if (jle.reason() == JMSLookupException.Reason.LookupReturnedReference)
                    error(kResFailedJmsObjectInstantiation, (String)objects[0], (String)objects[1]);
                else if (jle.reason() == JMSLookupException.Reason.LookupFailed)
                    error(kResFailedJmsObjectLookup, (String)objects[0]);
            }
            else
            {
                error(kResOnException, jce.getLocalizedMessage());
            }
        }
        else
        {
            error(kResOnException, e.getLocalizedMessage());
        }
    }

    private void log(int msgKey, int severity, String... strings)
    {
        // With no arguments the overload without a parameter list is used.
        if (strings.length == 0)
            logFile_.logMessage(msgKey, severity);
        else
            logFile_.logMessage(msgKey, Arrays.asList(strings), severity);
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

    private static void setStringAttributes(IFMEFeature feature, Map<String, String> map)
    {
        // Each map entry becomes a string attribute of the same name, overwriting any existing
        // attribute with that name.
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            feature.setStringAttribute(key, value);
        }
    }

    private void logMessage(int msgKey, String destination)
    {
        // Every message is logged until the count reaches 50, then only at doubling counts:
        // messages 1 to 50 are each logged, at 50 the next target becomes 100 and a skip notice is
        // logged, then 100, 200, 400 and so on.
        totalMessageCount_++;
        if (totalMessageCount_ >= nextCountToLog_)
        {
            inform(msgKey, destination);

            if (nextCountToLog_ >= 50)
            {
                nextCountToLog_ = 2 * nextCountToLog_;
                inform(kResSkippingUntilNthMessage, String.valueOf(nextCountToLog_));
            }
            else
            {
                ++nextCountToLog_;
            }
        }
    }

    private JMSMessageQueue.Callback createNoopQueueCallback()
    {
        // The queue handed to the connection task is given a callback that discards every
        // notification.
        return new JMSMessageQueue.Callback()
        {
            @Override
            public void submitNotification(String destination, ContentType contentType, Object content)
            {
            }

            @Override
            public void submitFailureNotification(String destination, Exception exception)
            {
            }

            @Override
            public void setDestinationConnected(String destination, boolean connected, String reason)
            {
            }
        };
    }

    private IFMEFactoryBridge bridge_ = null;
    private IFMELogFile logFile_ = null;
    private IFMESession session_ = null;

    /**
     * Used only by the producer path.
     */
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
     * Default used when no DELIVERY_MODE clause is given; also decides which "message sent" key is
     * logged.
     */
    private int deliveryMode_ = DeliveryMode.PERSISTENT;
    private List<String> destinations_ = new ArrayList<>();
    private String messageAttribute_ = "";

    /**
     * Consumer tasks started by close, kept so abort can stop them.
     */
    private List<JMSConsumerConnectionTask> tasks_ = new ArrayList<>();

    /**
     * Unbounded, so ConsumerLogger's offer never drops a record; holds both LogMessage records and
     * message maps.
     */
    private BlockingQueue<Object> queue_ = new LinkedBlockingQueue<>();
    private int totalMessageCount_ = 0;
    /**
     * Message count at which the next received or sent message is logged; see logMessage.
     */
    private int nextCountToLog_ = 1;
}
