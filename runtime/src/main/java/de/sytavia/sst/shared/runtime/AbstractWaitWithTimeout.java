/*
 * Measures a timeout from construction time and lets a caller wait for it in fixed steps. doWait
 * blocks on the given object's monitor for one resolution interval and then asks getRemainingTime.
 * That method computes the time left, records expiry in the flag read by isTimeoutExpired, and
 * calls the subclass hook timeoutExpired. NO_TIMEOUT is a variant that waits 100 ms per step and
 * never expires.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.text.DurationFormatUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWaitWithTimeout<E extends Exception> implements WaitWithTimeout<E> {
	private static final Log log=LogFactory.getLog(AbstractWaitWithTimeout.class);
	/**
	 * Reports -1 as the remaining time, the same value a real instance gives for a timeout of zero
	 * or less, as opposed to 0 for an expired one.
	 */
	public static final WaitWithTimeout<RuntimeException> NO_TIMEOUT=new WaitWithTimeout<RuntimeException>() {
		public long getStartTime() {
			return 0;
		}
		public long getTimeout() {
			return 0;
		}
		public long getRemainingTime(Object source) {
			return -1;
		}
		public boolean doWait(Object source) throws InterruptedException {
			synchronized(source) {
				source.wait(100);
			}
			return false;
		}
		public boolean isTimeoutExpired() {
			return false;
		}
	};
	private final long timeout;
	private final long startTime;
	private final long resolution;
	private boolean timeoutExpired;

	protected AbstractWaitWithTimeout(long timeout, long resolution) {
		this.timeout=timeout;
		if(resolution<=0) throw new IllegalArgumentException("the wait-resolution must be positive"); //NOI18N
		this.resolution=resolution;
		this.startTime=System.currentTimeMillis();
	}
	@Override
	public long getStartTime() {
		return this.startTime;
	}
	@Override
	public long getTimeout() {
		return this.timeout;
	}
	@Override
	public long getRemainingTime(Object source) throws E {
		// A timeout of zero or less means none: -1 is returned, the flag stays false and the hook
		// is never called.
		if(timeout<=0) return -1;
		long now=System.currentTimeMillis();
		long remainingTime;
		boolean timeoutExpired=false;
		synchronized(this) {
			long elapsedTime=now-startTime;
			remainingTime=timeout-elapsedTime;
			// Example: with a timeout of 5000 ms and 5200 ms elapsed, remainingTime is -200, so
			// the flag is set and 0 is returned below.
			if(remainingTime<=0) {
				timeoutExpired=true;
				this.timeoutExpired=true;
				if(log.isTraceEnabled()) log.trace(DurationFormatUtils.autoFormatDuration(elapsedTime)+" elapsed, timeout of "+DurationFormatUtils.autoFormatDuration(timeout)+" reached");
			}else {
				if(log.isTraceEnabled()) log.trace(DurationFormatUtils.autoFormatDuration(elapsedTime)+" elapsed, timeout of "+DurationFormatUtils.autoFormatDuration(timeout)+" not yet reached");
			}
		}
		// The hook runs outside the lock, and on every call made after expiry, not only the first.
		if(timeoutExpired) {
			timeoutExpired(source);
		}
		return remainingTime<0 ? 0 : remainingTime;
	}
	@Override
	public boolean doWait(Object processor) throws InterruptedException, E {
		boolean trace=log.isTraceEnabled();
		if(trace) log.trace("waiting a time-unit ("+DurationFormatUtils.autoFormatDuration(resolution)+") ...");
		synchronized(processor) {
			processor.wait(resolution);
		}
		// A notify on processor ends the wait early; the result is true only once the remaining
		// time has been clamped to 0.
		return getRemainingTime(processor)==0;
	}
	@Override
	public synchronized boolean isTimeoutExpired() {
		return this.timeoutExpired;
	}
	protected abstract void timeoutExpired(Object source) throws E;
}
