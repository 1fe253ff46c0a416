/*
 * A checked exception whose single constructor fixes the message, pointing the reader to the log
 * for the real cause.
 */
package COM.elrolix.fme.factory;

/**
 * Thrown by WebSocketFactory after an error message has been logged; the message carries the
 * details.
 */
public class WebSocketFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketFactoryException() {
		super("WebSocket factory error; see the log for details");
	}
}
