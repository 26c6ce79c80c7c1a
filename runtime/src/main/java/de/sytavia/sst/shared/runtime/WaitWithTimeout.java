package de.sytavia.sst.shared.runtime;

/**
 * utility to encapsulate wait-operation with a certain timeout
 * 
 *
 * @param <E> type of {@link Exception} that might be thrown by timeout-operations
 */
public interface WaitWithTimeout<E extends Exception> {
	/**
	 * @return timestamp when this instance was created
	 */
	long getStartTime();
	/**
	 * @return the timeout after which operations should time out
	 */
	long getTimeout();

	/**
	 * determine the remaining time until {@link #getTimeout()} is reached
	 * 
	 * @param monitor synchronization-instance used to coordinate timeout-related actions with the user's thread
	 * 
	 * @return remaining time until {@link #getTimeout()} is reached, 0 if it has, {@link #getTimeout()} if it has been expired previously
	 * @throws E sub-classes may throw an exception upon timeout-expiration
	 */
	long getRemainingTime(Object monitor) throws E;
	
	/**
	 * until {@link #getTimeout()} is reached, wait for the specified monitor until awaken by other thread or timeout expires;
	 * thrown {@link InterruptedException} will not be passed but {@link Thread#interrupt()} called and method return false in that case
	 * 
	 * if either {@link TimeoutException} is thrown or {@link #isTimeoutExpired()} is true upon return, timeout has been reached, otherwise one of the two re-calls
	 * this method to continue wait-operation
	 * 
	 * @param monitor the {@link Object}-instance to wait for
	 * @return true if there is a chance that waiting for the monitor again will succeed; if wait-operation has been interrupted, the status is reset automatically
	 * @throws InterruptedException if {@link #getRemainingTime(Object)} timed out previously
	 * @throws E if a timeout-related exception occurred (which might, but does not have to include {@link #getRemainingTime(Object)})
	 */
	boolean doWait(Object monitor) throws InterruptedException, E;
	/**
	 * @return true if {@link #getTimeout()} has expired or {@link #getRemainingTime(Object)} has previously thrown a {@link TimeoutException}
	 */
	boolean isTimeoutExpired();
	
	/**
	 * @return {@link WaitWithTimeout}-instance for use if operations should not time out
	 */
	@SuppressWarnings("unchecked")
	static WaitWithTimeout<RuntimeException> noTimeout(){
		// Every call returns the same static field of AbstractWaitWithTimeout. The suppression
		// covers converting it to WaitWithTimeout<RuntimeException>. That exception type means
		// callers of its methods need not catch a checked exception.
		return AbstractWaitWithTimeout.NO_TIMEOUT;
	}
}
