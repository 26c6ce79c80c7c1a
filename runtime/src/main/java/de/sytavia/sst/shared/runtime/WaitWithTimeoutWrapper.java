package de.sytavia.sst.shared.runtime;

/**
 * {@link WaitWithTimeout}-implementation that delegates all calls to another instance of the type
 * 
 *
 * @param <E> type of {@link Exception} that might be thrown by timeout-operations
 */
public abstract class WaitWithTimeoutWrapper<E extends Exception> implements WaitWithTimeout<E>  {
	/**
	 * Every method goes to the wrappee unless a subclass overrides it, so start time, timeout and
	 * expiry state live in the wrappee.
	 */
	protected final WaitWithTimeout<E> wrappee;
	
	/**
	 * standard constructor
	 * 
	 * @param wrappee {@link WaitWithTimeout}-instance to which all calls are delegated 
	 */
	protected WaitWithTimeoutWrapper(WaitWithTimeout<E> wrappee) {
		this.wrappee=wrappee;
	}

	@Override
	public long getRemainingTime(Object monitor) throws E {
		return wrappee.getRemainingTime(monitor);
	}

	@Override
	public boolean doWait(Object monitor) throws InterruptedException, E {
		return wrappee.doWait(monitor);
	}

	@Override
	public long getStartTime() {
		return wrappee.getStartTime();
	}

	@Override
	public long getTimeout() {
		return wrappee.getTimeout();
	}
	
	@Override
	public boolean isTimeoutExpired(){
		return wrappee.isTimeoutExpired();
	}
}
