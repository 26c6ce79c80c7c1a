package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.log.LogUtils;

import org.apache.commons.logging.Log;

/**
 * {@link Runnable} implementation that traps {@link Exception}-instances thrown in its {@link #run()} method and thus prevents the {@link Thread} from
 * being terminated.
 * 
 * the first trapped {@link Exception}-instance is kept until it gets cleared; instances trapped in the meantime are only logged.
 * 
 *
 */
public abstract  class QuietRunnable implements Runnable{
	private final Log log;
	private final int logLevel;
	/**
	 * Guarded by this instance's monitor.
	 */
	private Throwable error;

	/**
	 * @param log {@link Log}-instance used for logging trapped {@link Exception}-instances
	 */
	protected QuietRunnable(Log log){
		this(log,LogUtils.LEVEL_WARNING);
	}
	
	/**
	 * @param log {@link Log}-instance used for logging trapped {@link Exception}-instances
	 * @param logLevel {@link LogUtils} level to use for logging trapped {@link Exception}-instances.
	 */
	protected QuietRunnable(Log log, int logLevel){
		this.log=log;
		this.logLevel=logLevel;
	}
	
	
	/**
	 * @return {@link Exception} that was previously trapped and not cleared (if any)
	 */
	public synchronized Throwable getError(){
		return error;
	}
	
	/**
	 * clears field reference containing the {@link Exception} trapped in the wrapped {@link #run()} method implementation
	 */
	public synchronized void clearError(){
		error=null;
	}
	
	/**
	 * executes any actions that require all {@link Exception}-instances to be trapped and handled without leaving this method (therefore terminating the {@link Thread})
	 * 
	 * @throws Exception
	 */
	protected abstract void runAny() throws Exception;
	
	@Override
	public void run() {
		try{
			runAny();
		}
		catch(Throwable e){
			LogUtils.log(log,logLevel, e.toString(), e);
			synchronized(this){
				if(error==null)
					error=e;
			}
		}
	}
}
