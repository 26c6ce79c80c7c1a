package de.sytavia.sst.shared.runtime;

import java.util.concurrent.Callable;

/**
 * {@link Callable} implementation that enforces a certain minimum period of time between successive calls with concurrent
 * calls waiting for the former action to complete instead of running in parallel.
 * 
 * sub-classes must implement {@link #getMinPeriod()} to specify the minimum period to enforce
 * 
 * 
 *
 * @param <T> return-type of wrapped {@link Callable} 
 * @param <E> type of throwable that might be thrown by the wrapped {@link Callable}
 */
public abstract class LimitedFrequencyCallable<T, E extends Exception> implements Callable<T> {
	private final LimitedFrequencyControl control=new LimitedFrequencyControl() {
		@Override
		protected void onAction(){
			super.onAction();
			synchronized(LimitedFrequencyCallable.this){
				executing++;
			}
		}
		
		@Override
		protected long getMinPeriod(){
			return LimitedFrequencyCallable.this.getMinPeriod();
		}
	};
	/**
	 * Granted actions still running; a second one can be granted while the first runs.
	 */
	private int executing=0;
	private volatile T lastResult;

	
	/**
	 * subclasses must implement this method to specify the minimum period to enforce
	 * 
	 * @return the minimum period between successive calls in milliseconds
	 */
	protected abstract long getMinPeriod();
	
	/**
	 * Called only when the control granted the call. currentPeriod is the milliseconds since the
	 * previous grant. lastResult is the previous return value, null before the first.
	 */
	protected abstract T callAction(long currentPeriod, T lastResult) throws E;
	
	@Override
	public T call() throws E, InterruptedException {
		LimitedFrequencyControl.Result r=control.test();
		if(r.canDo){
			try{
				lastResult=callAction(r.period,lastResult);
			}
			finally{
				synchronized(this){
					executing--;
					notifyAll();
				}
			}
		}
		else{
			// Refused callers wait while an action runs and then return the previous result
			// instead of calling again.
			synchronized(this){
				while(executing>0)
					wait(100);
			}
			actionSkipped(r.period,lastResult);
		}
		return lastResult;
	}
	
	/**
	 * Hook for refused calls; does nothing by default.
	 */
	protected void actionSkipped(long currentPeriod, T lastResult){
	}
}
