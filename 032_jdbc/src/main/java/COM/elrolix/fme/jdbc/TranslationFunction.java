/*
 * Takes no input and returns nothing; any exception it throws reaches the caller.
 */
package COM.elrolix.fme.jdbc;

/**
 * A step of the translation that RetryCommand runs and may run again.
 */
@FunctionalInterface
public interface TranslationFunction
{
	void run() throws Exception;
}
