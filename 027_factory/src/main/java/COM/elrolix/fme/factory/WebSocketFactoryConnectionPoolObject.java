package COM.elrolix.fme.factory;

import org.jboss.netty.channel.Channel;

/**
 * Encapsulates a Netty channel (connection), the user count, and the channel
 * handlers.
 */
public class WebSocketFactoryConnectionPoolObject {
  /**
   * This starts at 1 because the inserting caller is the first user. The pool drops the entry when
   * this count returns to 0.
   */
  private int userCount_ = 1;
  private Channel channel_ = null;
  private WebSocketFactoryReceiverHandler receiverHandler_ = null;
  private WebSocketFactoryConnectorHandler connectorHandler_ = null;

  /**
   * The channel and handlers are set only here. The synchronized getters below only read them.
   */
  public WebSocketFactoryConnectionPoolObject(Channel channel,
      WebSocketFactoryReceiverHandler receiverHandler,
      WebSocketFactoryConnectorHandler connectorHandler) {
    channel_ = channel;
    receiverHandler_ = receiverHandler;
    connectorHandler_ = connectorHandler;
  }

  /**
   * Increments the user count and return it.
   *
   * @return userCount_
   */
  public synchronized int incrementUserCount() {
    userCount_++;
    return userCount_;
  }

  /**
   * Decrements the user count and return it, if > 0.
   *
   * @return userCount_
   */
  public synchronized int decrementUserCount() {
    // The count is clamped at 0, so extra returns keep yielding 0 and never go negative.
    userCount_ = Math.max(0, userCount_ - 1);  // Don't allow negatives.
    return userCount_;
  }

  /**
   * Returns the user count.
   *
   * @return userCount_
   */
  public synchronized int getUserCount() {
    return userCount_;
  }

  /**
   * Returns the channel.
   * @return channel_
   */
  public synchronized Channel getChannel() {
    return channel_;
  }

  /**
   * Returns the receiverHandler.
   *
   * @return receiverHandler_
   */
  public synchronized WebSocketFactoryReceiverHandler getReceiverHandler() {
    return receiverHandler_;
  }

  /**
   * Returns the connectorHandler.
   *
   * @return connectorHandler_
   */
  public synchronized WebSocketFactoryConnectorHandler getConnectorHandler() {
    return connectorHandler_;
  }
}
