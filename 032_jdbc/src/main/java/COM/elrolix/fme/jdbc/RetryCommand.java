package COM.elrolix.fme.jdbc;

import java.util.function.BooleanSupplier;

/**
 * A command that can exercise a retry loop
 *
 */
public class RetryCommand
{

	private final int retryLimit_;
	private boolean isRetrying_ = false;

	public RetryCommand(int maxRetries)
	{
		retryLimit_ = maxRetries;
	}

	/**
	 * After a first failure, each retry runs recoveryFunctor and then originalFunctor, for at most
	 * retryLimit_ retries. With a limit of 3, originalFunctor runs at most 4 times.
	 * validateException takes no argument, so it cannot see the exception it judges.
	 */
	public void run(TranslationFunction originalFunctor, TranslationFunction recoveryFunctor,
			TriConsumer<Integer, Integer, Exception> logFunction, BooleanSupplier validateException)
			throws Exception
	{
		try
		{
			originalFunctor.run();
		}
		catch( Exception ex )
		{
			// doesn't retry if retry is disabled, we are already retrying when this is verified, or if the exception
			// is considered unrecoverable.
			if( retryLimit_ <= 0 || isRetrying_ || !validateException.getAsBoolean() )
			{
				throw ex;
			}
			
			// This is reached only when not already retrying. A run nested inside a retry on this
			// instance therefore rethrows instead of starting a second loop.
			retry(originalFunctor, recoveryFunctor, logFunction, validateException, ex);
		}
	}

	private void retry(TranslationFunction originalFunctor, TranslationFunction recoveryFunctor, TriConsumer<Integer, Integer, Exception> logFunction, BooleanSupplier validateException, Exception ex) throws Exception
	{
		isRetrying_ = true;
		int attemptCount = 1;
		while( true )
		{
			logFunction.accept(attemptCount, retryLimit_, ex);

			try
			{
				recoveryFunctor.run();
				originalFunctor.run();
				break;
			}
			catch( Exception retryException )
			{
				ex = retryException;
				
				attemptCount++;
				// also stop if the exception is no longer recoverable
				if( attemptCount <= retryLimit_ && validateException.getAsBoolean() )
				{
					continue;
				}

				isRetrying_ = false;
				throw ex;
			}
		}

		isRetrying_ = false;
	}

}
