package de.sytavia.sst.shared.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * thread-class providing active polling at a certain interval
 * 
 *  
 */
public abstract class PeriodicTaskExecutor extends Thread {
	private static final Log log=LogFactory.getLog(PeriodicTaskExecutor.class);

	private static final long POLLING_INTERVAL=100;
	
	/**
	 * cycle time (milliseconds)
	 */
	protected long period;
	
	private boolean exit=false;
	/**
	 * Starts true so the first loop pass runs the task at once, whatever the period is.
	 */
	private boolean forced=true;
	private final boolean strict;
	private final Object waitable=new Object();
	
	/**
	 * standard constructor
	 * 
	 * @param period thread cycle-time in milliseconds
	 * @param strict if true, the time of last execution is based on a fixed period counting from the active thread's start-up time and idle times (caused by wakeup intervals or blocking
	 * operations are compensated, otherwise the period is counted from the end of the last cycle, leading to idle times getting added to it
	 */
	protected PeriodicTaskExecutor(long period, boolean strict) {
		this.strict=strict;
		if(period<0)
			period=0;
		this.period=period;
	}
	
	/**
	 * @param name thread-name
	 * @param period thread cycle-time in milliseconds
	 */
	protected PeriodicTaskExecutor(String name, long period) {
		this(name,period,false);
	}
	
	/**
	 * @param name thread-name
	 * @param period thread cycle-time in milliseconds
	 * @param strict if true, the time of last execution is based on a fixed period counting from the active thread's start-up time and idle times (caused by wakeup intervals or blocking
	 * operations are compensated, otherwise the period is counted from the end of the last cycle, leading to idle times getting added to it
	 */
	protected PeriodicTaskExecutor(String name, long period, boolean strict) {
		super(name);
		if(period<0)
			period=0;
		this.strict=strict;
		this.period=period;
	}
	
	/**
	 * @param group thread-group
	 * @param name thread-name
	 * @param period thread cycle-time in milliseconds
	 * @param strict if true, the time of last execution is based on a fixed period counting from the active thread's start-up time and idle times (caused by wakeup intervals or blocking
	 * operations are compensated, otherwise the period is counted from the end of the last cycle, leading to idle times getting added to it
	 */
	protected PeriodicTaskExecutor(ThreadGroup group, String name, long period, boolean strict) {
		super(group,name);
		this.strict=strict;
		this.period=period;
	}

	
	
	@Override
	public final void run() {
		try{
			long lastExecutionTimestamp=0, t;
			while(true){
				if(exit){
					log.info(getName()+" terminated");
					break;
				}
				
				t=System.currentTimeMillis();
				// With period 0, the task runs only when forced.
				if((period>0 && (t-lastExecutionTimestamp)>=period) || forced){
					forced=false;
					lastExecutionTimestamp=t;
					doTask();
					// Strict keeps the cycle-start timestamp, so task time counts toward the
					// period. With period 1000 and a 300 ms task, strict runs again 1000 ms after
					// the start, non-strict after 1300.
					if(!strict)
						lastExecutionTimestamp=System.currentTimeMillis();
				}
				try{
					synchronized(waitable){
						if(period>0){
							t=period-(System.currentTimeMillis()-lastExecutionTimestamp);
							// The wait is capped at POLLING_INTERVAL so exit and forced are
							// checked at least every 100 ms. Values under 1 are replaced because
							// wait(0) would wait without limit.
							if(t<1 || t>POLLING_INTERVAL)
								t=POLLING_INTERVAL;
						}
						else
							t=POLLING_INTERVAL;
						waitable.wait(t);
					}
				}
				catch(InterruptedException e){
					log.info(getName()+" interrupted");
					// An interrupt ends the loop at the next check; doCleanup still runs.
					exit=true;
				}
			}
		}
		finally{
			// Runs in this thread, even when doTask throws.
			doCleanup();
		}
	}
	
	/**
	 * request to terminate the thread - termination will not occur immediately
	 */
	public void terminate(){
		log.info("termination requested for "+getName());
		exit=true;
		synchronized(waitable){
			waitable.notifyAll();
		}
	}
	
	/**
	 * forces a task execution - all times are set as if this task was executed immediately and the thread is woken up if waiting
	 */
	public void forceTask(){
		log.info("forcing task-execution requested for "+getName());
		forced=true;
		synchronized(waitable){
			waitable.notifyAll();
		}
	}

	
	
	/**
	 * actual task to execute
	 */
	protected abstract void doTask();
	
	/**
	 * cleanup actions to perform upon thread termination
	 */
	protected void doCleanup(){
	}
}
