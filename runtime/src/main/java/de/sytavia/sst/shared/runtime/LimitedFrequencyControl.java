package de.sytavia.sst.shared.runtime;

/**
 * utility for managing action-execution based on specified maximum frequency
 * 
 *
 */
public abstract class LimitedFrequencyControl {
	/**
	 * Starts at 0, so the first test measures from the epoch and passes for any realistic minimum
	 * period.
	 */
	private long lastActionTimestamp;


	/**
	 * result of {@link LimitedFrequencyControl#test()}
	 *
	 */
	public static class Result{
		public final boolean canDo;
		public final long period;
		Result(boolean canDo, long period){
			this.canDo=canDo;
			this.period=period;
		}
	}
	
	
	/**
	 * @return minimum period between successive calls in milliseconds
	 */
	protected abstract long getMinPeriod();
	
	public boolean canDo(){
		return test().canDo;
	}
	
	protected void onAction(){
	}
	
	public Result test(){
		long t=System.currentTimeMillis();
		long minPeriod=getMinPeriod();
		synchronized(this){
			long period=t-lastActionTimestamp;
			// Strictly greater: with a minimum of 1000 and the last action at 5000, a test at 6000
			// is refused and one at 6001 passes.
			if(period>minPeriod){
				lastActionTimestamp=t;
				// Runs while this instance's lock is held.
				onAction();
				return new Result(true,period);
			}
			else
				return new Result(false,period);
		}
	}
}
