package de.sytavia.sst.shared.runtime;

/**
 * {@link Callable} implementation that enforces a certain minimum period of time between successive calls with concurrent
 * calls waiting for the former action to complete instead of running in parallel.
 * 
 * 
 *
 * @param <T> return-type of wrapped {@link Callable} 
 * @param <E> type of throwable that might be thrown by the wrapped {@link Callable}
 */
public abstract class LimitedFixedFrequencyCallable<T, E extends Exception> extends LimitedFrequencyCallable<T,E> {
	/**
	 * Fixed at construction. Since the control needs the elapsed time to exceed it, 0 still lets a
	 * call through only once a millisecond has passed.
	 */
	private final long minPeriod;
	
	/**
	 * @param minPeriod minimum period between successive calls in milliseconds
	 */
	protected LimitedFixedFrequencyCallable(long minPeriod) {
		this.minPeriod=minPeriod;
	}

	
	@Override
	protected long getMinPeriod(){
		return minPeriod;
	}
}
