package COM.elrolix.fme.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

public class WebSocketFactoryConnectionPool {

  /**
   * Keys come from buildPoolKey. A key maps to one shared channel and its handlers, whose user
   * count decides when the entry leaves the pool.
   */
  private Map<String, WebSocketFactoryConnectionPoolObject> pool_ =
      new ConcurrentHashMap<String, WebSocketFactoryConnectionPoolObject>();

  /**
   * Inserts a new channel and its handlers into the pool under the given key.
   *
   * @param key This key identifies pools.
   * @param channel Should not be null.
   * @param receiverHandler Should not be null.
   * @param connectorHandler Should not be null.
   */
  public void insertChannel(String key, Channel channel,
      WebSocketFactoryReceiverHandler receiverHandler,
      WebSocketFactoryConnectorHandler connectorHandler) {
    // The new object starts with one user, so inserting counts as the first borrow. put replaces
    // any entry already under the key, which resets the count to 1.
    WebSocketFactoryConnectionPoolObject poolObject =
        new WebSocketFactoryConnectionPoolObject(channel, receiverHandler,
            connectorHandler);
    pool_.put(key, poolObject);
  }

  /**
   * Returns the channel for the specified key in the pool.
   *
   * @param key This key identifies any pools within a pool manager.
   * @return Channel for this key. Null if no channel was ever set.
   */
  public Channel borrowChannel(String key) {
    Channel channel = null;
    // key must not be null, because ConcurrentHashMap rejects null keys. An unknown key returns
    // null and changes no count.
    if (pool_.containsKey(key)) {
      WebSocketFactoryConnectionPoolObject poolObject = pool_.get(key);
      poolObject.incrementUserCount();
      channel = poolObject.getChannel();
    }
    return channel;
  }

  /**
   * Indicates that a channel is no longer being used.
   *
   * @param key This key identifies any pools within a pool manager.
   * @return Remaining number of channel users.
   */
  public Integer returnChannel(String key) {
    // A null or unknown key returns 0, the same value as a channel whose last user has just left.
    Integer userCount = 0;
    if ((key != null) && pool_.containsKey(key)) {
      WebSocketFactoryConnectionPoolObject poolObject = pool_.get(key);
      userCount = poolObject.decrementUserCount();
      // Removing the entry does not close the channel.
      if (userCount == 0) {  // No more users, so remove from pool.
        pool_.remove(key);
      }
    }
    return userCount;
  }

  /**
   * Returns the number of users that use this channel.
   *
   * @param key This key identifies pools.
   * @return Number of channel users. 0 if key/channel does not exist.
   */
  public Integer getChannelUserCount(String key) {
    Integer userCount = 0;
    if ((key != null) && pool_.containsKey(key)) {
      WebSocketFactoryConnectionPoolObject poolObject = pool_.get(key);
      userCount = poolObject.getUserCount();
    }
    return userCount;
  }

  /**
   * Returns the receiver handler for the given key.
   *
   * @param key The key to look for a match.
   * @return A WebSocketFactoryReceiverHandler for the key. Could be null.
   */
  public WebSocketFactoryReceiverHandler getReceiverHandler(String key) {
    WebSocketFactoryReceiverHandler handler = null;
    if ((key != null) && pool_.containsKey(key)) {
      WebSocketFactoryConnectionPoolObject poolObject = pool_.get(key);
      handler = poolObject.getReceiverHandler();
    }
    return handler;
  }

  /**
   * Returns the connector handler for the given key.
   *
   * @param key The key to look for a match.
   * @return A WebSocketFactoryConnectorHandler for the key. Could be null.
   */
  public WebSocketFactoryConnectorHandler getConnectorHandler(String key) {
    WebSocketFactoryConnectorHandler handler = null;
    if ((key != null) && pool_.containsKey(key)) {
      WebSocketFactoryConnectionPoolObject poolObject = pool_.get(key);
      handler = poolObject.getConnectorHandler();
    }
    return handler;
  }

  /**
   * Builds a key string from the initSequence, host, and streamId.
   *
   * @param initSequence Should not be null.
   * @param host Should not be null.
   * @param streamId May be null.
   * @return poolKey
   */
  public static String buildPoolKey(
      IWebSocketFactoryConstants.InitSequence initSequence,
      String host, String streamId) {
    // The parts are joined with no separator. For example, a sequence whose toString is "X", host
    // "h" and stream "7" give "Xh7", and a null stream gives "Xh".
    String poolKey = initSequence.toString() + host;
    if (streamId != null) {
      poolKey += streamId;
    }
    return poolKey;
  }
}
