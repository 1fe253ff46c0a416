/*
 * Client-side WebSocket handler that completes the handshake and filters incoming frames for the
 * factory. The constructor prepares a version 13 handshaker for the target URI. messageReceived
 * consumes the server's HTTP upgrade response to finish that handshake, then routes frames: text
 * and close frames go upstream, close also closes the channel, and pings are answered with pongs.
 * At each milestone it wakes a thread waiting on the factory's monitor. Exceptions are recorded
 * once in the connection status and close the channel.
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
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;

/**
 * Simple handler for this factory.
 */
public class WebSocketFactoryConnectorHandler extends SimpleChannelHandler
    implements IWebSocketFactoryConstants {

  /**
   * Only the exception event is recorded here; the channel field is never set by this class.
   */
  private final WebSocketFactoryConnectionStatus connectionStatus_ =
      new WebSocketFactoryConnectionStatus();
  private WebSocketClientHandshaker handshaker_ = null;
  private WebSocketFactory factoryInstance_ = null;

  public WebSocketFactoryConnectorHandler(WebSocketFactory factoryInstance,
      URI host) {
    // Create a WebSocket client handshaker for the URI.
    HashMap<String, String> customHeaders = new HashMap<String, String>();
    // No subprotocol, extensions off and no custom headers; this class only finishes the handshake
    // and never starts it.
    handshaker_ = new WebSocketClientHandshakerFactory().newHandshaker(host,
        WebSocketVersion.V13, null, false, customHeaders);
    factoryInstance_ = factoryInstance;
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
      throws Exception {
    Channel ch = ctx.getChannel();

    Object msg = e.getMessage();
    // Until the handshake completes, an HTTP response is the upgrade reply; afterwards every
    // message is handled as a frame.
    if ((msg instanceof HttpResponse) && !handshaker_.isHandshakeComplete()) {
      handshaker_.finishHandshake(ch, (HttpResponse)msg);
      if (factoryInstance_ != null) {
        // notify requires holding the factory's monitor and wakes one thread waiting on it.
        synchronized (factoryInstance_) {
          factoryInstance_.notify();  // Connection complete.
        }
      }
      return;
    }
    WebSocketFrame frame = (WebSocketFrame)msg;

    if (frame instanceof TextWebSocketFrame ||
        frame instanceof CloseWebSocketFrame) {
      // Forwarding comes before the close so handlers further up see the close frame too.
      ctx.sendUpstream(e);
      if (frame instanceof CloseWebSocketFrame) {
        ctx.getChannel().close();  // Client closes cnx upon receiving close.
        if (factoryInstance_ != null) {
          synchronized (factoryInstance_) {
            factoryInstance_.notify();  // Connection closed.
          }
        }
      }
      return;
    } else if (frame instanceof PongWebSocketFrame) {
      // Pongs need no reply, and frame types not listed here also fall through unhandled.
      return;
    } else if (frame instanceof PingWebSocketFrame) {
      ch.write(new PongWebSocketFrame(frame.getBinaryData()));
      return;
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
      throws Exception {
    // Only the first exception is stored and closes the channel; later ones return at once.
    if (connectionStatus_.getExceptionEvent() != null) {
      return;
    }
    connectionStatus_.setExceptionEvent(e);
    e.getChannel().close();
  }

  public WebSocketFactoryConnectionStatus getConnectionStatus() {
    return connectionStatus_;
  }

  public WebSocketClientHandshaker getHandshaker() {
    return handshaker_;
  }
}
