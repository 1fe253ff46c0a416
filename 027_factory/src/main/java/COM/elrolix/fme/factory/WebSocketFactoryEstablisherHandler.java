/*
 * Server-side WebSocket handler that serves one connection at a time and performs its handshake
 * for the factory. channelConnected records the first channel and closes any others while one is
 * held. The first HTTP request on that channel runs the server handshake synchronously; later
 * messages go upstream. Disconnect or an exception clears the channel and handshake future, so a
 * new connection can be accepted and handshaken. Each connect and completed handshake wakes a
 * thread waiting on the factory's monitor.
 */
package COM.elrolix.fme.factory;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

/**
 * The WebSocketFactoryEstablisherHandler class represents the server side of
 * our communication.  It runs on the server side of this factory.
 *
 */
public class WebSocketFactoryEstablisherHandler
    extends SimpleChannelUpstreamHandler implements IWebSocketFactoryConstants {

  private final WebSocketFactoryConnectionStatus connectionStatus_ =
      new WebSocketFactoryConnectionStatus();
  private final String host_;
  private WebSocketServerHandshaker handshaker_ = null;
  private WebSocketFactory factoryInstance_ = null;
  /**
   * Non-null once a handshake has finished on the current channel; it gates messageReceived so the
   * handshake runs once per channel.
   */
  private ChannelFuture handshakeChannelFuture_ = null;

  WebSocketFactoryEstablisherHandler(WebSocketFactory factoryInstance,
      String host) {
    host_ = host;
    factoryInstance_ = factoryInstance;
  }

  /**
   * When the connection is established, record the channel and notify the
   * factory. Further connections are closed.
   */
  @Override
  public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
      throws Exception {
    // A rejected extra channel is closed without being passed upstream.
    if (connectionStatus_.getChannel() != null) {
      ctx.getChannel().close();
      return;
    }
    connectionStatus_.setChannel(ctx.getChannel());
    if (factoryInstance_ != null) {
      synchronized (factoryInstance_) {
        factoryInstance_.notify();  // Connection complete.
      }
    }
    super.channelConnected(ctx, e);
  }

  /**
   * Clear the channel and handshake when the channel has been disconnected.
   */
  @Override
  public void channelDisconnected(ChannelHandlerContext ctx,
      ChannelStateEvent e) throws Exception {
    // An extra channel closed on connect never matches the recorded one, so its disconnect leaves
    // the state untouched.
    if (ctx.getChannel() == connectionStatus_.getChannel()) {
      connectionStatus_.setChannel(null);
      handshakeChannelFuture_ = null;
    }
    super.channelDisconnected(ctx, e);
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
      throws Exception {
    Object msg = e.getMessage();
    if (msg instanceof HttpRequest) {
      if (handshakeChannelFuture_ == null) {  // Only handshake once.
        WebSocketServerHandshakerFactory wsFactory =
            new WebSocketServerHandshakerFactory(host_, null, false);
        handshaker_ = wsFactory.newHandshaker((HttpRequest)msg);
        // Blocks this I/O thread until the handshake response is written, so the future is
        // complete before any waiter is notified.
        handshakeChannelFuture_
          = handshaker_.handshake(ctx.getChannel(), (DefaultHttpRequest)msg)
          .awaitUninterruptibly();
        if (factoryInstance_ != null) {
          synchronized (factoryInstance_) {
            factoryInstance_.notify();  // Connection complete.
          }
        }
      }
      // Repeat HTTP requests after the handshake are dropped rather than passed upstream.
      return;
    } else {
      // Allow channel up stream to receive frames when it is initialized.
      ctx.sendUpstream(e);
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
      throws Exception {
    if (connectionStatus_.getExceptionEvent() != null) {
      return;
    }
    connectionStatus_.setExceptionEvent(e);
    // Unlike the client handler, the failing channel is not closed here; only the recorded state
    // is reset.
    connectionStatus_.setChannel(null);
    handshakeChannelFuture_ = null;
  }

  public WebSocketFactoryConnectionStatus getConnectionStatus() {
    return connectionStatus_;
  }

  public synchronized ChannelFuture getHandshakeChannelFuture() {
    return handshakeChannelFuture_;
  }
}
