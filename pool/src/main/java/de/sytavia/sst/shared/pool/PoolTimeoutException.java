/*
 * Timeout raised when a pool cannot supply an element in time.
 */
package de.sytavia.sst.shared.pool;

import java.util.concurrent.TimeoutException;

public class PoolTimeoutException extends TimeoutException
{
	public PoolTimeoutException(String message)
	{
		super(message);
	}
	public PoolTimeoutException(String message, Throwable cause)
	{
		// TimeoutException has no cause-taking constructor, so the cause is attached with
		// initCause.
		super(message);
		initCause(cause);
	}
}
