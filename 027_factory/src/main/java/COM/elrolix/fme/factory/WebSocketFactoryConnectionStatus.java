package COM.elrolix.fme.factory;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ExceptionEvent;

/**
 * Holds connection information, and manages concurrent access to the
 * asynchronous Netty channel information.
 */
public class WebSocketFactoryConnectionStatus {

  /**
   * Both fields stay null until set. Netty I/O threads write them and factory threads read them,
   * so every accessor is synchronized.
   */
  private Channel channel_ = null;
  private ExceptionEvent exceptionEvent_ = null;

  /** Returns the channel. Null if none.
   * @return The channel.
   */
  public synchronized Channel getChannel() {
    return channel_;
  }

  /** Returns the exception event. Null if none.
   * @return The exception event.
   */
  public synchronized ExceptionEvent getExceptionEvent() {
    return exceptionEvent_;
  }

  public synchronized void setChannel(Channel channel) {
    channel_ =  channel;
  }

  public synchronized void setExceptionEvent(ExceptionEvent exceptionEvent) {
    exceptionEvent_ = exceptionEvent;
  }
}
