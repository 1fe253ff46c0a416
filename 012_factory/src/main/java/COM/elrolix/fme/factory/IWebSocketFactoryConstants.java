/*
 * Holds the shared string keys, clause values, limits and numeric message ids that the WebSocket
 * factory classes reach by implementing this interface, whose fields are implicitly public static
 * final. The key strings name clauses of the WEBSOCKET_FACTORY_PARAMS parameter. The direction and
 * initiation sequence values are not literals but the names of the two nested enums, so the enum
 * constants and the accepted clause text must change together. The integer message ids are passed
 * to the factory's warn method, as the receiver handler does with the out-of-order frame and
 * buffer-full ids. kMaxMessageListSize bounds the receiver handler's queue of reassembled
 * messages.
 */
package COM.elrolix.fme.factory;

/**
Specifies the interface for the constants necessary for a
WebSocketFactory. This comprises of all required parameter keys and values for the
various WebSocketFactory configurations.

*/
public interface IWebSocketFactoryConstants {
	/**
	Key to the host clause for the WEBSOCKET_FACTORY_PARAMS parameter.
	@value  The value of the host clause in a clause list.
	 */
	String kKeyHost = "HOST",

			/**
			Key to the port clause for the WEBSOCKET_FACTORY_PARAMS parameter.
			@value  The value of the port number clause in a clause list.
			 */
			kKeyPort = "PORT",

			/**
			Key to the attribute name clause for the WEBSOCKET_FACTORY_PARAMS
			parameter. This clause is only for received data.
			@value  The attribute name.
			 */
			kKeyAttrName = "ATTRNAME",

			/**
			Key to the data clause of the WEBSOCKET_FACTORY_PARAMS parameter.
			@value  The value of the data to send in a clause list.
			 */
			kKeyData = "DATA",

			/**
			Key to the initiation sequence clause for the WEBSOCKET_FACTORY_PARAMS
			parameter.
			@value  One of kValueInitSequenceEstablish,
			kValueInitSequenceConnect.
			 */
			kKeyInitSequence = "INITIATION_SEQUENCE",

			/**
			Key to the direction clause for the WEBSOCKET_FACTORY_PARAMS parameter.
			@value  One of kValueDirectionSend, kValueDirectionReceive.
			 */
			kKeyDirection = "DIRECTION",

			/**
			Key to the persistent receiver clause for the WEBSOCKET_FACTORY_PARAMS
			parameter.
			@value  One of the Boolean strings, "TRUE", "FALSE".
			 */
			kKeyPersistentReceiver = "PERSISTENT",

			/**
			 Key to the connection preamble clause for the WEBSOCKET_FACTORY_PARAMS
			 parameter.
			 */
			kKeyConnectionPreamble = "PREAMBLE",

			/**
			 Key to the SSL certificate verification boolean clause for the WEBSOCKET_FACTORY_PARAMS
			 parameter.
			 @value  One of the Boolean strings, "TRUE", "FALSE".
			 */
			kKeyVerifySSL = "VERIFY_SSL_CERTIFICATES_BOOL",

			/**
			Value of the direction clause specifying sending data for the
			WEBSOCKET_FACTORY_PARAMS parameter.
			@value  The string used for specifying send.
			 */
			kValueDirectionSend = Direction.SEND.toString(),

			/**
			Value of the direction clause specifying receiving data for the
			WEBSOCKET_FACTORY_PARAMS parameter.
			@value  The string used for specifying receive.
			 */
			kValueDirectionReceive = Direction.RECEIVE.toString(),

			/**
			Value of the initiation sequence for the Establish sequence for the
			WEBSOCKET_FACTORY_PARAMS parameter.
			@value  The string used for specifying the establish initiation
			sequence.
			 */
			kValueInitSequenceEstablish = InitSequence.ESTABLISH.toString(),

			/**
			Value of the initiation sequence for the Connect sequence for the
			WEBSOCKET_FACTORY_PARAMS parameter.
			@value  The string used for specifying the connect initiation
			sequence.
			 */
			kValueInitSequenceConnect = InitSequence.CONNECT.toString(),

			/**
			Name of the default output port.
			@value  The name of the default output port.
			 */
			kOutputTag = "OUTPUT",

			/**
			Name of optional translation option to enable debug mode on the
			terminal.
			@value  The name of the debug translation option.
			 */
			kFMEDebug = "FME_DEBUG",

			/**
			Name for an unused Factory parameter.
			@value  The name of the unused parameter.
			 */
			kUnused = "<Unused>",

			/**
			The default URI to use for the connection. This is what will
			be used if none is specified.
			@value  The default URI to use.
			 */
			kDefaultURI = "localhost";

	/**
	 * Upper bound on how many complete text messages the receiver handler keeps queued between
	 * drains. addMessageList adds only while the size is strictly below this value, so the queue
	 * holds at most 10000 entries. The 10001st message and any after it are dropped, and only the
	 * first drop produces a buffer-full warning.
	 */
	int kMaxMessageListSize = 10000,

			/**
			The default time to wait for messages to become available to OpenData.
			@value  The default timeout in milliseconds.
			 */
			kWaitTimeout = 15000;

	/**
	 * Directions a clause can select. kValueDirectionSend and kValueDirectionReceive are built
	 * from these constants' toString, which for an enum with no override returns the constant
	 * name, so the clause values are exactly SEND and RECEIVE.
	 */
	enum Direction {
		/**
		 * Renaming either constant changes the text the DIRECTION clause must carry, since the
		 * string constants are derived from these names when the interface is initialized.
		 */
		SEND, RECEIVE
	}

	/**
	 * Initiation sequences for the INITIATION_SEQUENCE clause. kValueInitSequenceEstablish and
	 * kValueInitSequenceConnect take this enum's constant names, ESTABLISH and CONNECT, through
	 * toString.
	 */
	enum InitSequence {
		/**
		 * Renaming a constant here changes the accepted INITIATION_SEQUENCE value in the same way
		 * as for Direction.
		 */
		ESTABLISH, CONNECT
	}

	/**
	Message Number:  927850

	Short Message:   The WEBSOCKET_FACTORY_PARAMS parameter must contain
	                 either 1 or 2 clauses.

	Long Message:    The WEBSOCKET_FACTORY_PARAMS parameter contains an invalid
	                 number of clauses.

	Resolution:      The WEBSOCKET_FACTORY_PARAMS parameter clause count must be
	                 either 1 or 2 clauses. The first clause is for the receiver
	                 connection, and the second clause is for the sender
	                 connection. If a clause is for an unused connection, the
	                 clause must be of the form "DIRECTION=<Unused>".
	 */
	int k927850InvalidClauseSizeMsg = 927850,

			/**
			Message Number:  927851

			Short Message:   Invalid clause key for the
			                 WEBSOCKET_FACTORY_PARAMS parameter: '{0}'.

			Long Message:    An unexpected clause with a key of '{0}' was found
			                 in the WEBSOCKET_FACTORY_PARAMS parameter.

			Resolution:      Valid clause keys are specified in the
			                 WebSocketFactory help files.
			 */
			k927851UnexpectedClauseKeyMsg = 927851,

			/**
			Message Number:  927852

			Short Message:   Invalid value for the {0} clause key of the
			                 WEBSOCKET_FACTORY_PARAMS parameter: '{1}'.

			Long Message:    The value '{1}' is invalid for the clause key '{0}'
			                 in the WEBSOCKET_FACTORY_PARAMS parameter.

			Resolution:      The value must be one of valid values specified in
			                 the WebSocketFactory help files.
			 */
			k927852InvalidClauseValue2ParamMsg = 927852,

			/**
			Message Number:  927853

			Short Message:   The clause key {0} of the
			                 WEBSOCKET_FACTORY_PARAMS parameter is required.

			Long Message:    The required clause key '{0}' is missing in a
			                 clause list in the WEBSOCKET_FACTORY_PARAMS
			                 parameter.

			Resolution:      Add the clause key '{0}' to the clause list of the
			                 WEBSOCKET_FACTORY_PARAMS parameter.
			 */
			k927853MissingRequiredClauseMsg = 927853,

			/**
			Message Number:  927854

			Message reporting a failed handshake.
			 */
			k927854HandshakeFailedMsg = 927854,

			/**
			Message Number:  927855

			Message reporting a connection attempt to a host.
			 */
			k927855ConnectingToHostMsg = 927855,

			/**
			Message Number:  927856

			Short Message:   Performing handshake with {0}.

			Long Message:    This is debug information on the handshake process.

			Resolution:      None.
			 */
			k927856PerformingHandshakeMsg = 927856,

			/**
			Message Number:  927857

			Short Message:   Connection established.

			Long Message:    This is debug information for successfully
			                 connecting to the server. OpenData has a valid
			                 connection.

			Resolution:      None.
			 */
			k927857ConnectionEstablishedMsg = 927857,

			/**
			Message Number:  927858

			Short Message:   Web socket handshake successful.

			Long Message:    This is debug information on the handshake process.

			Resolution:      None.

			 */
			k927858HandshakeSuccessfulMsg = 927858,

			/**
			Message Number:  927859

			Short Message:   {0} features successfully sent.

			Long Message:    A total of {0} features have been sent successfully
			                 to the server.

			Resolution:      None.
			 */
			k927859SuccessfulSentNumFeaturesMsg = 927859,

			/**
			Message Number:  927860

			Short Message:   {0} features successfully received.

			Long Message:    A total of {0} features have been received
			                 successfully from the server.

			Resolution:      None.
			 */
			k927860SuccessfulRecvNumFeaturesMsg = 927860,

			/**
			Message Number:  927861

			Short Message:   Now waiting for a client to make a connection on
			                 port {0}.

			Long Message:    This message is for debug information. OpenData is
			                 about to start waiting for clients to connect to
			                 it.

			Resolution:      None.
			 */
			k927861WaitingForClientMsg = 927861,

			/**
			Message Number:  927862

			Short Message:   Could not bind to {0} on port {1}. Trying another
			                 port.

			Long Message:    OpenData could not bind to the port {1}. It may be
			                 occupied by another program. OpenData will attempt
			                 to find an open port.

			Resolution:      If possible, close the program occupying the port
			                 to allow OpenData to bind to the specified port.
			 */
			k927862FailedBindMsg = 927862,

			/**
			Message Number:  927863

			Short Message:   Successfully accepted connection from '{0}' port
			                 '{1}'.

			Long Message:    OpenData has successfully connected to a client,
			                 and will require decoding of the preamble clause.

			Resolution:      None.
			 */
			k927863SuccessfulClientConnectMsg = 927863,

			/**
			Message Number:  927864

			Short Message:   Connection closed.

			Long Message:    OpenData has closed its connection.

			Resolution:      None.
			 */
			k927864ConnectionClosedMsg = 927864,

			/**
			Message Number:  927865

			Short Message:   Unable to connect to host '{0}' on port '{1}'.

			Long Message:    OpenData was unable to connect to the host and port
			                 specified.

			Resolution:      The server may not be available. If using the HTTP
			                 protocol, verify the proxy settings in the FME
			                 Options or Preferences.
			 */
			k927865FailedConnectHostMsg = 927865,

			/**
			Message Number:  927866

			Short Message:   There is no feature waiting from {0}.

			Long Message:    No more data is available from the server. Please
			                 check the log for more details.

			Resolution:      None.
			 */
			k927866NoDataMsg = 927866,

			/**
			Message Number:  927867

			Short Message:   The server does not support secure web sockets.

			Long Message:    Retry in insecure mode.

			Resolution:
			 */
			k927867NoSecureWebSocketMsg = 927867,

			/**
			Message Number:  927868

			Short Message:   {0} features found. {1} features skipped.

			Long Message:    This is information about terminator feature
			                 loading, where terminator features have been found.

			Resolution:      None.
			 */
			k927868FeatureCountMsg = 927868,

			/**
			Message Number:  927869

			Short Message:   Positive number expected in the DATA clause of
			                 WEBSOCKET_FACTORY_PARAMS parameter.

			Long Message:    Positive number expected in parameter
			                 WEBSOCKET_FACTORY_PARAMS, for DATA clause export
			                 type.

			Resolution:
			 */

			k927869ExpectedPositiveNumberMsg = 927869,

	/**
	 Message Number:  927870

	 Short Message:   Connection terminated.

	 Long Message:    The Web Socket connection has been terminated. Please
	                  check the FME log for detailed error information.

	 Resolution:

	 */
	k927870ConnectionTerminatedMsg = 927870,

	k927871SharedConnectionMsg = 927871,

	k927872TransmittingPreambleMsg = 927872,

	/**
	Message Number:  927873

	Short Message:   No server specified.

	Long Message:    The server has not been specified.

	Resolution:
	 */
	k927873NoServerSpecifiedMsg = 927873,

	/**
	Message Number:  927874

	Short Message:   No port specified.

	Long Message:    The port has not been specified.

	Resolution:
	 */
	k927874NoPortSpecifiedMsg = 927874,

	k927875WaitingForMessagesMsg = 927875,

	k927876ReceiveBufferFull = 927876,

	k927877InitializingSSLForURIMsg = 927877,

	k927878SkippingSslValidation = 927878,

	k927879PortSuggestions = 927879,

	/**
	Message Number:  927880

	Short Message:   Out of order frame: '{0}'.

	Long Message:    Out of order frame: '{0}'.

	Resolution: Verify that the emitting side is sending frames in the correct order

	 */
	k927880OutOfOrderFrame = 927880;
}
