/*
 * A checked exception whose only constructor leaves both the message and the cause null.
 */
package COM.elrolix.fme.factory;

/**
 * Thrown to abort after the error has already been logged, so it carries no message of its own.
 */
public class EmptyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EmptyException()
	{ super(); }
}
