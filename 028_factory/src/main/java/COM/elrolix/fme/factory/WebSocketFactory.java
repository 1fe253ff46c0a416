/*
 * Sends feature data as WebSocket text frames, or turns received WebSocket messages into features,
 * acting either as a client that connects to a URI or as a server that listens on a port.
 * processClause sets the direction, initiation sequence and options. The first process call
 * validates them, resolves HOST from the feature and opens the connection. After that, each call
 * writes DATA for SEND, or for RECEIVE blocks while draining the receiver handler's queue into
 * OUTPUT features. Client connections live in a static pool keyed by initiation sequence, host and
 * stream id, so instances with the same key share one channel and handler pair. Waits run on this
 * object's monitor with kWaitTimeout, and errors are logged and then thrown as
 * WebSocketFactoryException.
 */
package COM.elrolix.fme.factory;

import COM.elrolix.fme.factory.ssl.SSLContextFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactory;
import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fmeobjects.IFMECoordSysManager;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.ssl.SslHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketFactory implements IFMEFactory, IWebSocketFactoryConstants {

	// Factory
	private IFMEFactoryBridge bridge_ = null;
	private IFMELogFile logFile_ = null;
	private IFMESession session_ = null;

	// Factory Clause params
	private Direction direction_ = null;
	/**
	 * Resolved from HOST on the first processed feature and not set before then; ws is assumed
	 * when no scheme is given, and port 80, or 443 for wss, when no port is given.
	 */
	private URI host_ = null;
	/**
	 * For ESTABLISH this is the port taken from the host URI, and it is bound on all local
	 * interfaces.
	 */
	private int listeningPort_;
	private String receivedDataAttrName_ = null;
	private InitSequence initSequence_ = null;
	/**
	 * Only the exact value yes, ignoring case, turns this on; any other value leaves the receiver
	 * stopping once the channel goes away.
	 */
	private boolean persistentReceiver_ = false;

	// Factory vars
	private ServerBootstrap establisherBootstrap_ = null;
	private ClientBootstrap connectorBootstrap_ = null;
	private Channel channel_ = null;
	/**
	 * Ensures the required clauses are checked once, on the first feature, after every clause has
	 * been processed.
	 */
	private boolean firstProcess_ = true;
	private java.util.ArrayList<String> keywords = null;
	/**
	 * Cleared again after a receive pass ends, so the next feature resolves HOST and connects
	 * anew.
	 */
	private boolean initializedConnection_ = false;
	private int successFeatureCount_ = 0;
	private int ignoredFeatureCount_ = 0;
	/**
	 * Static, so every instance in the process shares one pool and can reuse a channel opened by
	 * another instance with the same key.
	 */
	private static WebSocketFactoryConnectionPool connectionPool_ = new WebSocketFactoryConnectionPool();
	private String channelPoolKey_ = null;
	/**
	 * Guards returnChannel so this instance decrements the pool's user count at most once per
	 * borrow or insert.
	 */
	private boolean channelReturned_ = false;
	
	//Factory Handlers
	private Channel establisherChannel_ = null;
	private WebSocketFactoryReceiverHandler receiverHandler_ = null;
	private WebSocketFactoryEstablisherHandler establisherHandler_ = null;
	private WebSocketFactoryConnectorHandler connectorHandler_ = null;
	/**
	 * Stays true unless the VERIFY_SSL_CERTIFICATES_BOOL clause parses as false.
	 */
	private boolean verifySSL_ = true;
	
	public WebSocketFactory(IFMEFactoryBridge bridge) throws Exception {
		bridge_ = bridge;
	}

	/*
	 * IFMEFactory interface
	 */

	public void initialize(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager, IFMESession session) throws Exception {
		logFile_ = logFile;
		session_ = session;

		// Set up keyword's user friendly names
		keywords = new java.util.ArrayList<String>();
		keywords.add("ATTRNAME");
		keywords.add("INITIATION_SEQUENCE");
		keywords.add("DIRECTION");
		keywords.add("PERSISTENT");
		keywords.add("VERIFY_SSL_CERTIFICATES_BOOL");
		bridge_.setKeywords(keywords);

		java.util.ArrayList<String> outputTags = new java.util.ArrayList<String>();
		outputTags.add("OUTPUT");
		bridge_.setOutputTags(outputTags);

		java.util.ArrayList<String> valueKeywords = new java.util.ArrayList<String>();
		valueKeywords.add("HOST");
		valueKeywords.add("DATA");
		valueKeywords.add("PREAMBLE");
		bridge_.setValueKeywords(valueKeywords);
	}

	/**
	 * Each clause must hold exactly a key and a value; keys match ignoring case, and an unknown
	 * key or an invalid enum value is logged and thrown through error.
	 */
	public void processClause(java.util.ArrayList<String> factoryClause) throws Exception {
		java.lang.String key = factoryClause.get(0);
		if (factoryClause.size() != 2) {
			String numClauses = String.valueOf(factoryClause.size());
			error(k927850InvalidClauseSizeMsg, key, String.valueOf(2), numClauses);
			return;
		}
		java.lang.String value = factoryClause.get(1);

		if (key.equalsIgnoreCase("DIRECTION")) {
			try {
				// Enum valueOf needs the exact constant name, so a value that differs only in case
				// is rejected.
				direction_ = IWebSocketFactoryConstants.Direction.valueOf(value);
			} catch (IllegalArgumentException e) {
				error(k927852InvalidClauseValue2ParamMsg, "DIRECTION", kValueDirectionSend, kValueDirectionReceive, value);
			}
		} else if (key.equalsIgnoreCase("ATTRNAME")) {
			receivedDataAttrName_ = value;
		} else if (key.equalsIgnoreCase("INITIATION_SEQUENCE")) {
			try {
				initSequence_ = IWebSocketFactoryConstants.InitSequence.valueOf(value);
			} catch (IllegalArgumentException e) {
				error(k927852InvalidClauseValue2ParamMsg, "INITIATION_SEQUENCE", kValueInitSequenceEstablish, kValueInitSequenceConnect, value);
			}
		} else if (key.equalsIgnoreCase("PERSISTENT")) {
			persistentReceiver_ = (value.equalsIgnoreCase("yes"));
		} else if (key.equalsIgnoreCase("VERIFY_SSL_CERTIFICATES_BOOL")) {
			// parseBoolean yields true only for true ignoring case, so any other text disables
			// certificate checks.
			verifySSL_ = Boolean.parseBoolean(value.toLowerCase());
		} else {
			error(k927851UnexpectedClauseKeyMsg, key);
		}
	}

	/**
	 * Collects each required value with its clause name and throws on the first one that is null
	 * or has empty text, so later missing clauses go unreported.
	 */
	private void validateRequiredClauses() throws Exception {
		ArrayList<Object> inputValues = new ArrayList<Object>();
		ArrayList<String> inputNames = new ArrayList<String>();

		inputValues.add(initSequence_);
		inputNames.add("INITIATION_SEQUENCE");
		inputValues.add(direction_);
		inputNames.add("DIRECTION");

		// ATTRNAME is needed only when receiving, because it names the attribute that holds each
		// received message.
		if (direction_ == Direction.RECEIVE) {
			if (initSequence_ == InitSequence.ESTABLISH) {
				inputValues.add(persistentReceiver_);
				inputNames.add("PERSISTENT");
			}
			inputValues.add(receivedDataAttrName_);
			inputNames.add("ATTRNAME");
		}

		for (int i = 0; i < inputValues.size(); ++i) {
			Object value = inputValues.get(i);

			if (value == null || value.toString().isEmpty()) {
				error(k927853MissingRequiredClauseMsg, inputNames.get(i));
			}
		}
	}
	
	/**
	 * Builds a server that accepts WebSocket upgrade requests; the establisher handler records the
	 * accepted channel and handshake future that waitForConnector polls for.
	 */
	private void initEstablisher(int port, Direction direction) throws Exception {
		// The old blocking socket factories use a thread per connection, taken from cached pools
		// for accepting and for work.
		establisherBootstrap_ = new ServerBootstrap(new OioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		receiverHandler_ = new WebSocketFactoryReceiverHandler(this);
		establisherHandler_ = new WebSocketFactoryEstablisherHandler(this, host_.toString());
		
		// Set up the event pipeline factory.
		ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Merges chunked HTTP requests into one message of at most 65536 bytes of content before
        // the upgrade handler sees it.
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("establisher-handler", establisherHandler_);
        pipeline.addLast("receiver-handler", receiverHandler_);
		// The same handler instances are added to the pipeline of each accepted channel, so state
		// kept in them is shared across connections.
		ChannelPipelineFactory pipelineFactory = Channels.pipelineFactory(pipeline);
		establisherBootstrap_.setPipelineFactory(pipelineFactory);

		// Bind and start to accept incoming connections.
		try {
			establisherChannel_ = establisherBootstrap_.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			// Bind failures of these kinds are reported as a failed bind on the port; any other
			// exception propagates unchanged.
			if (e instanceof ChannelException || e instanceof java.lang.ClassCastException || e instanceof java.lang.IllegalStateException) {
				error(k927862FailedBindMsg, String.valueOf(port));
			} else
				throw e;
		}
	}

	/**
	 * Reuses a pooled channel when one exists for the key; otherwise it connects, handshakes and
	 * inserts the new channel so later instances can share it.
	 */
	private void initConnector(URI host, Direction direction, boolean bVerifySSL, String fmeServerStreamId) throws Exception {
		// The stream id is part of the key, so two preambles with different ws_stream_id values
		// get separate connections to the same host.
		channelPoolKey_ = WebSocketFactoryConnectionPool.buildPoolKey(initSequence_, host.toString(), fmeServerStreamId);
		channelReturned_ = false;

		// A borrowed channel skips connecting and handshaking entirely, and the borrow counts this
		// instance as a user until returnChannel.
		channel_ = connectionPool_.borrowChannel(channelPoolKey_);
		if (channel_ != null) {
			inform(k927871SharedConnectionMsg, host.toString());

			receiverHandler_ = connectionPool_.getReceiverHandler(channelPoolKey_);
			connectorHandler_ = connectionPool_.getConnectorHandler(channelPoolKey_);
			// Both connection statuses are pointed at the borrowed channel, because the status
			// objects are what process and the exception check read.
			connectorHandler_.getConnectionStatus().setChannel(channel_);
			receiverHandler_.getConnectionStatus().setChannel(channel_);

			// A receiving factory takes over the pooled receiver handler
			if (direction == Direction.RECEIVE) {
				// Points the shared receiver handler at this instance, so received messages and
				// wake-ups go to the factory that is now receiving.
				receiverHandler_.setFactoryInstance(this);
			}
			return;
		}

		// A new client gets its own bootstrap, which cleanup releases only when no pool users
		// remain.
		connectorBootstrap_ = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));

		String protocol = host.getScheme();
		receiverHandler_ = new WebSocketFactoryReceiverHandler(this);
		connectorHandler_ = new WebSocketFactoryConnectorHandler(this, host_);

		// Set up the event pipeline factory.
		ChannelPipeline pipeline = Channels.pipeline();
		if ("wss".equalsIgnoreCase(protocol)) {
			inform(k927877InitializingSSLForURIMsg, host.toString());

			SSLContext sslctx = SSLContextFactory.getContext(bVerifySSL);
			if (!bVerifySSL)
				warn(k927878SkippingSslValidation);
			// Passing host and port lets the engine use them for session reuse and, when
			// verification is on, for the hostname check.
			SSLEngine engine = sslctx.createSSLEngine(host.getHost(), host.getPort());
			engine.setUseClientMode(true);
			// A verified connection also checks that the certificate names the host.
			if (bVerifySSL) {
				SSLParameters sslParams = engine.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				engine.setSSLParameters(sslParams);
			}
			// SSL goes first in the pipeline, so inbound bytes are decrypted before HTTP decoding
			// and outbound requests are encrypted last.
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		// A client decodes HTTP responses and encodes requests, the opposite of the establisher
		// pipeline.
		pipeline.addLast("decoder", new HttpResponseDecoder());
		pipeline.addLast("encoder", new HttpRequestEncoder());
		pipeline.addLast("connector-handler", connectorHandler_);
		pipeline.addLast("receiver-handler", receiverHandler_);
		ChannelPipelineFactory pipelineFactory = Channels.pipelineFactory(pipeline);
		connectorBootstrap_.setPipelineFactory(pipelineFactory);

		// Start the connection attempt.
		inform(k927855ConnectingToHostMsg, host.getHost(), String.valueOf(host.getPort()));
		try {
			// Blocks until the TCP connect finishes, without reacting to interrupts.
			channel_ = connectorBootstrap_.connect(new InetSocketAddress(host.getHost(), host.getPort())).syncUninterruptibly().getChannel();
		} catch (Exception e) {
			if (e instanceof ChannelException || e instanceof java.lang.ClassCastException) {
				error(k927865FailedConnectHostMsg, host.getHost(), String.valueOf(host.getPort()));
			} else
				throw e;
		}
		inform(k927857ConnectionEstablishedMsg, host.getHost(), String.valueOf(host.getPort()));

		// Perform the handshaking.
		try {
			inform(k927856PerformingHandshakeMsg);
			// Any failure while sending the handshake request is reported only as a failed
			// handshake, and the cause is not logged.
			connectorHandler_.getHandshaker().handshake(channel_).syncUninterruptibly();
		} catch (Exception e) {
			error(k927854HandshakeFailedMsg);
		}

		// The loop ends when the handshake completes or the channel drops; each wait wakes on a
		// notify or after kWaitTimeout so both conditions are rechecked.
		synchronized (this) {
			// Wait for channel to connect or disconnect before continuing
			while (channel_.isConnected() && !connectorHandler_.getHandshaker().isHandshakeComplete()) {
				wait(kWaitTimeout);
			}
		}

		// Check that the handshake completed; a server may already have sent its messages and
		// closed the channel, which the receiver handler has taken in.
		if (!connectorHandler_.getHandshaker().isHandshakeComplete())
			error(k927854HandshakeFailedMsg);
		// Reached only when the handshake is complete, so the pool never receives a channel that
		// has not finished its handshake.
		inform(k927858HandshakeSuccessfulMsg);

		// Insert connection into channel pool
		connectionPool_.insertChannel(channelPoolKey_, channel_, receiverHandler_, connectorHandler_);
	}

	public void abort() throws Exception {

	}

	/**
	 * Sends a close frame only when this instance is the last user, or for ESTABLISH, where the
	 * channel is not pooled, and waits for the channel to finish closing.
	 */
	public void close() throws Exception {
		
		// The close frame goes out for ESTABLISH, or for CONNECT only when the pool reports 0 users
		// left on this key.
		if (channel_ != null && channel_.isConnected() && (initSequence_ == InitSequence.ESTABLISH || returnChannel() == 0)) {
			// Because the condition short-circuits, returnChannel runs here only for CONNECT with
			// a live channel; the later call does not count again, since channelReturned_ is
			// already set.
			channel_.write(new CloseWebSocketFrame());
			channel_.getCloseFuture().sync();
		}

		// Log successFeatureCount_ and ignoredFeatureCount_
		if (ignoredFeatureCount_ > 0) {
			// Logged only when empty DATA values were skipped, and reports the sent and skipped
			// totals together.
			warn(k927868FeatureCountMsg, String.valueOf(successFeatureCount_), String.valueOf(ignoredFeatureCount_));
		}

		// If initSequence is CONNECT
		if (initSequence_ == InitSequence.CONNECT) {
			returnChannel();
		} else if (receiverHandler_ != null && receiverHandler_.getFactoryInstance() == this) {
			// Detaches this instance from a receiver handler it still owns, so the handler no
			// longer reports to a closed factory.
			receiverHandler_.setFactoryInstance(null);
		}
		// cleanup frees the connection only when no pool users remain on the key, or always for
		// ESTABLISH.
		cleanup();
	}

	// Waits for connector to connect, then completes the handshake to finish
	// establishing the connection.
	private void waitForConnector() throws InterruptedException {
		// Blocks until a client connects; there is no overall timeout, since kWaitTimeout only
		// bounds each wait before the condition is rechecked.
		inform(k927861WaitingForClientMsg, String.valueOf(listeningPort_));

		// Wait for the connection data to be filled as soon as the channel connects
		synchronized (this) {
			// The establisher handler fills in the channel once a client connects, and that ends
			// this loop.
			while (establisherHandler_.getConnectionStatus().getChannel() == null) {
				wait(kWaitTimeout);
			}
		}

		channel_ = establisherHandler_.getConnectionStatus().getChannel();
		inform(k927863SuccessfulClientConnectMsg, String.valueOf(listeningPort_));
		inform(k927856PerformingHandshakeMsg);

		// Wait for handler to return the channelfuture used to retrieve the success state of the handshake
		synchronized (this) {
			// A non-null handshake future is the only signal taken as success here; its result is
			// not inspected.
			while (establisherHandler_.getHandshakeChannelFuture() == null) {
				wait(kWaitTimeout);
			}
		}
		inform(k927858HandshakeSuccessfulMsg);
	}

	/**
	 * Drains every queued message into its own OUTPUT feature with no geometry, putting the
	 * message text in the ATTRNAME attribute.
	 */
	private void outputAvailableFeaturesToBridge() throws Exception {
		// Output all of the data in the message queue as features
		Queue<String> messageList = receiverHandler_.getMessageList();
		// The queue is filled by the receiver handler, so new messages may arrive while this loop
		// is running and get drained in the same pass.
		while (messageList.size() > 0) {
			IFMEFeature feature = session_.createFeature();
			feature.setGeometryType(IFMEFeature.FME_GEOM_UNDEFINED);
			feature.setStringAttribute("fme_type", "fme_no_geom");
			feature.setStringAttribute(receivedDataAttrName_, messageList.remove());

			bridge_.outputFeature("OUTPUT", feature);
			updateAndLogFeatureStats();
		}
	}

	/**
	 * The first feature sets up the connection; each SEND feature then writes one frame and passes
	 * through, while a RECEIVE feature blocks until reception ends.
	 */
	public void process(IFMEFeature feature, String inputTag) throws Exception {

		// Validate all required clauses
		if (firstProcess_) {
			// Validation waits for the first feature because by then every clause has been given
			// to processClause.
			validateRequiredClauses();
			firstProcess_ = false;
		}

		if (!initializedConnection_) {
			// Get HOST value
			String resolvedHostValue = bridge_.getKeywordValue("HOST", feature);
			// An empty HOST is an error; the placeholder <Unused> falls back to localhost.
			if (resolvedHostValue.length() == 0)
				error(k927873NoServerSpecifiedMsg);
			if (resolvedHostValue.equalsIgnoreCase("<Unused>"))
				resolvedHostValue = "localhost";
			host_ = new URI(resolvedHostValue);
			if (host_.getHost() == null || host_.getScheme() == null)
				host_ = new URI("ws://" + resolvedHostValue);
			if (host_.getPort() == -1) {
				int port = "wss".equals(host_.getScheme()) ? 443 : 80;
				host_ = new URI(host_.getScheme(), host_.getUserInfo(), host_.getHost(), port, host_.getPath(), host_.getQuery(), host_.getFragment());
				warn(k927874NoPortSpecifiedMsg, String.valueOf(port));
				warn(k927879PortSuggestions);
			}

			if (initSequence_ == InitSequence.CONNECT) {
				String connectionPreamble = bridge_.getKeywordValue("PREAMBLE", feature);
				// The preamble is read before connecting because its stream id is part of the pool
				// key.
				String fmeServerStreamId = extractStreamIdFromPreamble(connectionPreamble);

				initConnector(host_, direction_, verifySSL_, fmeServerStreamId);
				
				// The preamble goes out as the first text frame after the handshake, including on
				// a borrowed channel.
				if (connectionPreamble != null && connectionPreamble.length() > 0) {
					channel_.write(new TextWebSocketFrame(connectionPreamble));
					inform(k927872TransmittingPreambleMsg);
				}
			} else if (initSequence_ == InitSequence.ESTABLISH) {
				listeningPort_ = host_.getPort();

				if (resolvedHostValue.length() == 0)
					error(k927873NoServerSpecifiedMsg);
				initEstablisher(listeningPort_, direction_);
				// For ESTABLISH this blocks until a client connects and its handshake has started.
				waitForConnector();
			}
			initializedConnection_ = true;
		}

		// Checks if the direction is set as DIRECTION_SEND
		if (direction_ == Direction.SEND) {

			// Checks if channel is connected
			if (channel_ != null && channel_.isConnected()) {

				// Missing data and empty data are skipped with a warning; empty data is counted and
				// warned about once.
				String data = bridge_.getKeywordValue("DATA", feature);
				// A missing DATA value warns every time and is not counted, while empty data is
				// counted and warned about only on its first occurrence.
				if (data == null) {
					warn(k927866NoDataMsg);
				} else if (data.length() == 0) {
					if (ignoredFeatureCount_++ == 0)
						warn(k927866NoDataMsg);
				}
				// Otherwise, write the data to the
				// channel
				else {
					// Each sent frame counts toward the success total, which is logged at every
					// 1000.
					channel_.write(new TextWebSocketFrame(data));
					updateAndLogFeatureStats();
				}
			}
			// Channel doesn't exist or isn't properly connected
			else {
				// Throw exception
				error(k927870ConnectionTerminatedMsg);
			}

			// pass feature through
			bridge_.outputFeature("OUTPUT", feature);
		}
		// Direction is DIRECTION_RECEIVE
		else {
			// Dispose of feature
			feature.dispose();

			inform(k927875WaitingForMessagesMsg);

			// Keep outputting received data while persistent or until
			// the channel disconnects
			synchronized (this) {
				// Drains and then waits each round, and a persistent receiver keeps looping even
				// after the channel is gone.
				while (persistentReceiver_ || receiverHandler_.getConnectionStatus().getChannel() != null) {
					outputAvailableFeaturesToBridge();
					wait(kWaitTimeout);
				}
			}
			
			// Output all of the data in the message queue as features
			outputAvailableFeaturesToBridge();
			// Anything queued between the last drain and the channel clearing is output above,
			// before the connection state is reset for the next feature.
			initializedConnection_ = false;

			// CONNECT gives its pool use back before cleanup, so cleanup's user count check can
			// see zero.
			if (initSequence_ == InitSequence.CONNECT)
				returnChannel();
			cleanup();
		}

		// Runs after every feature, so an exception recorded by a handler turns into a thrown
		// error on the next call.
		processHandlerExceptionEvents();
	}

	/*
	 * Helper Functions
	 */
	private String extractStreamIdFromPreamble(String preamble) {
		// Reads the ws_stream_id member from a JSON object preamble; for example, the preamble
		// {"ws_stream_id":"abc"} gives abc, while non-JSON text or a missing key gives null.
		final String kStreamIdKey = "ws_stream_id";

		// Return null if preamble is null
		if (preamble == null)
			return null;

		JSONObject preambleJSON;
		try {
			// Text that is not a JSON object throws JSONException, which is caught below and
			// turned into null.
			preambleJSON = new JSONObject(preamble);
			
			// Return null if json doesn't have STREAM_ID value
			if (!preambleJSON.has(kStreamIdKey))
				return null;

			// Extract STREAM_ID value
			return preambleJSON.getString(kStreamIdKey);
		} catch (JSONException e) {
			// Return null because string is not in json format
			return null;
		}
	}

	/**
	 * The count is post-incremented, so the test uses the old value: after the 999th feature the
	 * count becomes 1000, 1000 % 1000 is 0, and 1000 is logged.
	 */
	private void updateAndLogFeatureStats() throws Exception {
		// Log the number of features the factory has written to the directions connection; 
		// do this every so often so that the log isn't slowed down
		if (successFeatureCount_++ > 0 && successFeatureCount_ % 1000 == 0) {
			if (direction_ == Direction.SEND) {
				inform(k927859SuccessfulSentNumFeaturesMsg, String.valueOf(successFeatureCount_));
			} else if (direction_ == Direction.RECEIVE) {
				inform(k927860SuccessfulRecvNumFeaturesMsg, String.valueOf(successFeatureCount_));
			}
		}
	}

	/**
	 * Takes the first recorded exception, checking the receiver, then the establisher, then the
	 * connector, and reports it as a closed or terminated connection.
	 */
	private void processHandlerExceptionEvents() throws WebSocketFactoryException {
		ExceptionEvent exceptionEvent = null;
		WebSocketFactoryConnectionStatus receiverStatus = null;
		WebSocketFactoryConnectionStatus establisherStatus = null;
		WebSocketFactoryConnectionStatus connectorStatus = null;

		if (receiverHandler_ != null)
			receiverStatus = receiverHandler_.getConnectionStatus();
		if (establisherHandler_ != null)
			establisherStatus = establisherHandler_.getConnectionStatus();
		if (connectorHandler_ != null)
			connectorStatus = connectorHandler_.getConnectionStatus();

		if (receiverStatus != null && receiverStatus.getExceptionEvent() != null) {
			exceptionEvent = receiverStatus.getExceptionEvent();
		} else if (establisherStatus != null && establisherStatus.getExceptionEvent() != null) {
			exceptionEvent = establisherStatus.getExceptionEvent();
		} else if (connectorStatus != null && connectorStatus.getExceptionEvent() != null) {
			exceptionEvent = connectorStatus.getExceptionEvent();
		}

		// The pool use is returned before error throws, so a failed CONNECT instance does not keep
		// the channel counted as in use.
		if (exceptionEvent != null) {
			// If initSequence is CONNECT
			if (initSequence_ == InitSequence.CONNECT)
				returnChannel();

			// The remote address, when known, is put in the message; otherwise a generic
			// termination is reported.
			Channel channel = exceptionEvent.getChannel();

			if (channel != null && channel.getRemoteAddress() != null) {
				error(k927864ConnectionClosedMsg, channel.getRemoteAddress().toString());
			} else {
				error(k927870ConnectionTerminatedMsg);
			}
		}
	}

	// Returns this factory's use of the pooled channel, once per borrow or insert, and gives the
	// number of users left.
	private int returnChannel() {
		// Later calls only query the current count, so callers may call this repeatedly without
		// decrementing more than once.
		if (channelReturned_)
			return connectionPool_.getChannelUserCount(channelPoolKey_);
		channelReturned_ = true;
		return connectionPool_.returnChannel(channelPoolKey_);
	}

	private void cleanup() {
		// For CONNECT, resources are freed only when no instance still uses the pooled channel, so
		// shared connections survive until their last user leaves.
		if (initSequence_ == InitSequence.ESTABLISH || connectionPool_.getChannelUserCount(channelPoolKey_) == 0) {
			if (channel_ != null)
				channel_.close();
			if (establisherChannel_ != null)
				establisherChannel_.close();
			if (connectorBootstrap_ != null)
				connectorBootstrap_.releaseExternalResources();
			if (establisherBootstrap_ != null)
				establisherBootstrap_.releaseExternalResources();
		}
	}
	
	/**
	 * The first message parameter names the role, WebSocketReceiver or WebSocketSender, and the
	 * caller's strings follow it.
	 */
	private void log(int msgKey, int severity, String... strings) {
		List<String> array = new ArrayList<String>();
		if (direction_ == Direction.RECEIVE)
			array.add("WebSocketReceiver");
		else
			array.add("WebSocketSender");
		Collections.addAll(array, strings);
		// Severity is 0 for inform, 1 for warn and 2 for error.
		logFile_.logMessage(msgKey, array, severity);
	}

	private void inform(int msgKey, String... strings) {
		log(msgKey, 0, strings);
	}

	void warn(int msgKey, String... strings) {
		log(msgKey, 1, strings);
	}

	private void error(int msgKey, String... strings) throws WebSocketFactoryException {
		log(msgKey, 2, strings);
		// Every error path ends here, so callers never continue past an error call.
		throw new WebSocketFactoryException();
	}
}
