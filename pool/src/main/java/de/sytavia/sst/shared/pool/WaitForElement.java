/*
 * Timed wait used by a pool while a caller waits for an element. When the timeout expires it
 * reports the failure as a PoolTimeoutException that names the pool.
 */
package de.sytavia.sst.shared.pool;

import de.sytavia.sst.shared.lang.LangUtils;
import de.sytavia.sst.shared.runtime.AbstractWaitWithTimeout;
import de.sytavia.sst.shared.text.DurationFormatUtils;

class WaitForElement extends AbstractWaitWithTimeout<PoolTimeoutException>
{
	/**
	 * The check resolution handed to the base wait class comes from a system property and defaults
	 * to 1000.
	 */
	private static final long RESOLUTION = LangUtils.getSystemProperty("de.sytavia.sst.shared.pool.waitResolution", 1000);
	private final Object pool;
	
	WaitForElement(Object pool, long timeout)
	{
		super(timeout, RESOLUTION);
		this.pool = pool;
	}
	/**
	 * Always throws. The message formats the configured timeout and includes the pool's string
	 * form.
	 */
	public void timeoutExpired(Object target) throws PoolTimeoutException
	{
		throw new PoolTimeoutException("a timeout of " + DurationFormatUtils.autoFormatDuration(getTimeout()) + " expired while attempting to get an element of the pool " + pool);
	}
}
