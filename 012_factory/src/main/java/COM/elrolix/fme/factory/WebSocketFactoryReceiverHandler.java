/*
 * Collects text messages from a WebSocket channel into a bounded queue that another thread drains.
 * Text frames start a message and continuation frames extend it, and a message is queued only when
 * its final fragment arrives. A queued message, a close frame, an exception or a disconnect of the
 * tracked channel each call notify on the WebSocketFactory monitor. A thread waiting there can
 * then drain the queue with getMessageList or see that the channel is gone. The connection status
 * tracks only the first channel to connect.
 */
package COM.elrolix.fme.factory;

import java.util.LinkedList;
import java.util.Queue;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * WebSocketFactoryReceiverHandler is an upstream IO handler for inbound WebSocket framed data.
 */
public class WebSocketFactoryReceiverHandler extends SimpleChannelUpstreamHandler implements
		IWebSocketFactoryConstants
{
	/**
	 * Holds the tracked channel. It is null before a connection and after a close, an exception or
	 * a disconnect of that channel.
	 */
	private final WebSocketFactoryConnectionStatus connectionStatus_ = new WebSocketFactoryConnectionStatus();
	/**
	 * Guarded by its own monitor, separate from the factory monitor, because frames are added in
	 * messageReceived while getMessageList may run on another thread.
	 */
	private final Queue<String> messageList_ = new LinkedList();
	private WebSocketFactory factoryInstance_ = null;
	/**
	 * Set at the first dropped message and never reset, so each handler gives at most one
	 * buffer-full warning.
	 */
	private boolean warnedBufferFull_ = false;
	/**
	 * The partial message being reassembled. It is null whenever no fragmented message is in
	 * progress.
	 */
	private StringBuilder strBuffer_;

	WebSocketFactoryReceiverHandler( WebSocketFactory factoryInstance )
	{
		factoryInstance_ = factoryInstance;
	}

	@Override
	public void channelConnected( ChannelHandlerContext ctx, ChannelStateEvent e )
			throws Exception
	{

		// A later connection is ignored and its event is not forwarded, so the first channel stays
		// the tracked one.
		if ( connectionStatus_.getChannel() != null ) {
			return;
		}
		connectionStatus_.setChannel( ctx.getChannel() );
		super.channelConnected( ctx, e );
	}

	@Override
	public void channelDisconnected( ChannelHandlerContext ctx, ChannelStateEvent e )
			throws Exception
	{
		// Compares references, so a disconnect of any other channel leaves the tracked one in
		// place.
		if ( ctx.getChannel() == connectionStatus_.getChannel() ) {
			connectionStatus_.setChannel( null );
			if ( factoryInstance_ != null ) {
				synchronized (factoryInstance_) {
					factoryInstance_.notify();
				}
			}

		}
		super.channelDisconnected( ctx, e );
	}

	@Override
	public void messageReceived( ChannelHandlerContext ctx, MessageEvent e ) throws Exception
	{
		if ( e.getMessage() instanceof ContinuationWebSocketFrame ) {
			ContinuationWebSocketFrame frame = (ContinuationWebSocketFrame) e.getMessage();

			// A continuation with no open message, such as one following a final text frame, is
			// reported with its text and discarded.
			if ( strBuffer_ == null ) {
				factoryInstance_.warn( k927880OutOfOrderFrame, frame.getText() );
			}
			else {

				strBuffer_.append( frame.getText() );

				if ( frame.isFinalFragment() ) {
					//Multi-frame message fully read
					addMessageList( strBuffer_.toString() );
					// Cleared so that any further continuation counts as out of order.
					strBuffer_ = null;
				}

			}


		}
		else if ( e.getMessage() instanceof TextWebSocketFrame ) {
			TextWebSocketFrame frame = (TextWebSocketFrame) e.getMessage();

			// Each text frame starts a fresh buffer, which discards any unfinished earlier
			// message.
			strBuffer_ = new StringBuilder();
			strBuffer_.append( frame.getText() );

			// For example, a non-final text frame "ab" followed by a final continuation "cd"
			// queues "abcd". A final text frame queues its text at once.
			if ( frame.isFinalFragment() ) {
				//Full message read
				addMessageList( strBuffer_.toString() );
				strBuffer_ = null;
			}

		}
		else if ( e.getMessage() instanceof CloseWebSocketFrame ) {
			// The channel is closed here as well, and the status is cleared so waiting threads see
			// that no channel remains.
			ctx.getChannel().close();

			connectionStatus_.setChannel( null );

			// Wake any thread waiting on the factory
			if ( factoryInstance_ != null ) {
				synchronized (factoryInstance_) {
					factoryInstance_.notify();
				}
			}
		}

	}

	@Override
	public void exceptionCaught( ChannelHandlerContext ctx, ExceptionEvent e ) throws Exception
	{
		// Every exception closes the channel and clears the status. Unlike the connector handler,
		// this handler does not store the exception.
		ctx.getChannel().close();

		connectionStatus_.setChannel( null );

		// Wake any thread waiting on the factory
		if ( factoryInstance_ != null ) {
			synchronized (factoryInstance_) {
				factoryInstance_.notify();
			}
		}
	}

	void addMessageList( String message )
	{
		// Add to the message list.
		synchronized (messageList_) {
			// Adds only while the size is strictly below the cap, so the queue never exceeds
			// kMaxMessageListSize. Overflowing messages are lost rather than replacing older ones.
			if ( messageList_.size() < kMaxMessageListSize ) {
				messageList_.add( message );
			}
			else if ( factoryInstance_ != null && !warnedBufferFull_ ) {
				factoryInstance_.warn( k927876ReceiveBufferFull );
				warnedBufferFull_ = true;
			}
		}
		// Signal to listeners that there is a new message
		if ( factoryInstance_ != null ) {
			// Notifies even when the message was dropped.
			synchronized (factoryInstance_) {
				factoryInstance_.notify();
			}
		}
	}

	Queue<String> getMessageList()
	{
		// Pass the message list to the caller.
		Queue<String> messageList;
		synchronized (messageList_) {
			// Copies and clears under the same lock, so each message goes to exactly one caller
			// and none added in between is lost. An empty queue yields an empty list, never null.
			messageList = new LinkedList( messageList_ );
			messageList_.clear();
		}
		return messageList;
	}

	WebSocketFactoryConnectionStatus getConnectionStatus()
	{
		return connectionStatus_;
	}

	WebSocketFactory getFactoryInstance()
	{
		return factoryInstance_;
	}

	void setFactoryInstance( WebSocketFactory factoryInstance )
	{
		// Replaces the monitor that notifications target. A null value stops notifications and
		// buffer-full warnings.
		factoryInstance_ = factoryInstance;
	}

}
