/*
 * Sits in a Netty 3 client pipeline and runs the WebSocket version 13 handshake before passing
 * data frames on. Until the handshaker reports completion, an incoming HttpResponse is treated as
 * the server's handshake reply and finishes the handshake; after that, every message is handled as
 * a WebSocket frame. Pings are answered here, while text, continuation and close frames go
 * upstream to the next handler. When the handshake finishes or a close frame arrives, one thread
 * waiting on the WebSocketFactory monitor is woken, and the first exception is kept in the
 * connection status that getConnectionStatus exposes.
 */
package COM.elrolix.fme.factory;

import java.net.URI;
import java.util.HashMap;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;

/**
 * WebSocketFactoryConnectorHandler is an upstream IO handler for inbound WebSocket framed data.
 */

public class

WebSocketFactoryConnectorHandler
		extends SimpleChannelHandler implements IWebSocketFactoryConstants
{

	// ********************************************************************************************/
	// Private members.
	// ********************************************************************************************/

	private final WebSocketFactoryConnectionStatus connectionStatus_ = new WebSocketFactoryConnectionStatus();

	/**
	 * Built once in the constructor and never replaced. Its completion flag decides whether an
	 * incoming message is a handshake reply or a frame.
	 */
	private WebSocketClientHandshaker handshaker_ = null;
	/**
	 * The monitor that waiting threads block on. It may be null, in which case no notification is
	 * sent.
	 */
	private WebSocketFactory factoryInstance_ = null;

	// ********************************************************************************************/
	// Constructor and destructor.
	// ********************************************************************************************/

	public WebSocketFactoryConnectorHandler( WebSocketFactory factoryInstance, URI host )
	{
		HashMap<String, String> customHeaders = new HashMap();
		// Targets the given URI with protocol version 13, no subprotocol, extensions disallowed
		// and an empty header map.
		handshaker_ = (new WebSocketClientHandshakerFactory()).newHandshaker(host, WebSocketVersion.V13, null, false, customHeaders);
		factoryInstance_ = factoryInstance;
	}

	// ********************************************************************************************/
	// Public methods.
	// ********************************************************************************************/

	@Override
	public void messageReceived( ChannelHandlerContext ctx, MessageEvent e )
			throws Exception
	{
		Channel ch = ctx.getChannel();
		Object msg = e.getMessage();
		WebSocketFrame frame;
		// Before completion, an HttpResponse goes to the handshake branch. Every other message,
		// and every message after completion, is cast to WebSocketFrame.
		if ( !(msg instanceof HttpResponse) || handshaker_.isHandshakeComplete() ) {
			frame = (WebSocketFrame) msg;
			// Handles frames outside the three data kinds: pongs are ignored, pings are answered,
			// and any other kind, such as binary, is dropped without being forwarded.
			if ( !(frame instanceof TextWebSocketFrame) && !(frame instanceof CloseWebSocketFrame) && !(frame instanceof ContinuationWebSocketFrame) ) {
				if ( frame instanceof PongWebSocketFrame ) {
					// Pong frames are ignored.
				}
				else if ( frame instanceof PingWebSocketFrame ) {
					// Echoes the ping payload back in a pong on the same channel.
					ch.write( new PongWebSocketFrame(frame.getBinaryData()) );
				}
			}
			else {
				// Forwards the event before closing, so the next handler also sees the close frame
				// and can clear its own state.
				ctx.sendUpstream( e );
				if ( frame instanceof CloseWebSocketFrame ) {

					// Close the channel and wake any thread waiting on the factory
					ctx.getChannel().close();

					if ( factoryInstance_ != null ) {
						synchronized (factoryInstance_) {
							// notify must run while holding the factory's monitor, hence the
							// synchronized block. It wakes a single waiting thread.
							factoryInstance_.notify();
						}
					}
				}
			}
		}
		else {
			// Completes the handshake with the server's reply. If finishHandshake throws, the
			// notify below is skipped.
			handshaker_.finishHandshake( ch, (HttpResponse) msg );
			if ( factoryInstance_ != null ) {
				synchronized (factoryInstance_) {
					// Wakes the thread waiting for the handshake to end.
					factoryInstance_.notify();
				}
			}
		}
	}

	@Override
	public void exceptionCaught( ChannelHandlerContext ctx, ExceptionEvent e )
			throws Exception
	{

		// Only the first exception is recorded. Later ones return here without closing the channel
		// again.
		if ( connectionStatus_.getExceptionEvent() != null ) {
			return;
		}
		connectionStatus_.setExceptionEvent( e );

		// Because super is not called, the exception is not passed further along the pipeline.
		e.getChannel().close();
	}

	// ********************************************************************************************/
	// Public accessors.
	// ********************************************************************************************/

	public WebSocketFactoryConnectionStatus getConnectionStatus()
	{
		return connectionStatus_;
	}

	public WebSocketClientHandshaker getHandshaker()
	{
		// Returns the handshaker created in the constructor, whose completion state
		// messageReceived relies on.
		return handshaker_;
	}

}
