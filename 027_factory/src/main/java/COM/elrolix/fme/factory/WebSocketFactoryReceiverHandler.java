package COM.elrolix.fme.factory;

import java.util.LinkedList;
import java.util.Queue;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * The WebSocketFactoryReceiverHandler class collects the text messages
 * received on a channel for this factory.
 *
 */
public class WebSocketFactoryReceiverHandler
    extends SimpleChannelUpstreamHandler
    implements IWebSocketFactoryConstants {

  private final WebSocketFactoryConnectionStatus connectionStatus_ =
      new WebSocketFactoryConnectionStatus();
  /**
   * The queue is guarded by synchronizing on itself and holds at most 10000 pending texts.
   */
  private final Queue<String> messageList_ = new LinkedList<String>();
  private WebSocketFactory factoryInstance_ = null;
  private boolean warnedBufferFull_ = false;

  WebSocketFactoryReceiverHandler(WebSocketFactory factoryInstance) {
    factoryInstance_ = factoryInstance;
  }

  /**
   * When the connection is established, record the channel if none is set.
   */
  @Override
  public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
      throws Exception {
    // Only the first channel is recorded. Later connect events are not passed upstream.
    if (connectionStatus_.getChannel() != null) {
      return;
    }
    connectionStatus_.setChannel(ctx.getChannel());
    super.channelConnected(ctx, e);
  }

  /**
   * Clear the channel and notify the factory when the channel has been
   * disconnected.
   */
  @Override
  public void channelDisconnected(ChannelHandlerContext ctx,
      ChannelStateEvent e) throws Exception {
    if (ctx.getChannel() == connectionStatus_.getChannel()) {
      connectionStatus_.setChannel(null);
      // Synchronize. Wake up any thread waiting on the factory.
      if (factoryInstance_ != null) {
        synchronized (factoryInstance_) {
          factoryInstance_.notify();  // Connection closed.
        }
      }
    }
    super.channelDisconnected(ctx, e);
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
      throws Exception {
    if (e.getMessage() instanceof TextWebSocketFrame) {
      synchronized (messageList_) {
        TextWebSocketFrame frame = (TextWebSocketFrame)e.getMessage();
        // From 10000 pending messages on, new text is dropped. The warning is issued once per
        // handler because warnedBufferFull_ is never reset. The factory is still notified for
        // dropped text.
        if (messageList_.size() <  kMaxMessageListSize)
          messageList_.add(frame.getText());
        else if (factoryInstance_ != null && !warnedBufferFull_) {
          factoryInstance_.warn(k927876ReceiveBufferFull);  // Receiver buffer full.
          warnedBufferFull_ = true;
        }
      }
      // Synchronize. Signal the transformer to perform the next read.
      if (factoryInstance_ != null) {
        synchronized (factoryInstance_) {
          factoryInstance_.notify();  // Message has been received.
        }
      }
    } else if (e.getMessage() instanceof CloseWebSocketFrame) {
      // The recorded channel is cleared right away. The later disconnect event then finds no match
      // and does not notify a second time.
      ctx.getChannel().close();
      connectionStatus_.setChannel(null);
      // Synchronize. Wake up any thread waiting on the factory.
      if (factoryInstance_ != null) {
        synchronized (factoryInstance_) {
          factoryInstance_.notify();  // Connection closed.
        }
      }
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
      throws Exception {
    // Like the close-frame path, this path notifies the factory itself.
    ctx.getChannel().close();
    connectionStatus_.setChannel(null);
    // Synchronize. Wake up any thread waiting on the factory.
    if (factoryInstance_ != null) {
      synchronized (factoryInstance_) {
        factoryInstance_.notify();  // Connection closed.
      }
    }
  }

  Queue<String> getMessageList() {
    synchronized (messageList_) {
      // The copy and clear happen under one lock, so each message is handed out once. Text that
      // arrives meanwhile waits for the next call.
      Queue<String> messageList = new LinkedList<String>(messageList_);
      messageList_.clear();
      return messageList;
    }
  }

  WebSocketFactoryConnectionStatus getConnectionStatus() {
    return connectionStatus_;
  }

  WebSocketFactory getFactoryInstance() {
    return factoryInstance_;
  }

  void setFactoryInstance(WebSocketFactory factoryInstance) {
    factoryInstance_ = factoryInstance;
  }
}
