/*
 * Checked exception for a failed translation, thrown bare or wrapping a cause.
 */
package COM.elrolix.fme.jdbc;

public class TranslationFailureException extends Exception
{
	private static final long serialVersionUID = 2019062600L;

	public TranslationFailureException()
	{
		super();
	}

	public TranslationFailureException(Throwable cause)
	{
		super(cause);
	}
}
