/*
 * Runs a fixed set of actions repeatedly in waves, each wave starting all of them together on the
 * executor and waiting until all have finished. The actions are created once by newAction and
 * reused for every wave; those that are WavelikeCallable also get per-wave hooks. After the stop
 * barrier trips, afterWave and afterWaveGlobal decide whether another wave follows.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.DefaultReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWavelikeExecutor {
	private static final Log log=LogFactory.getLog(AbstractWavelikeExecutor.class);
	ExecutorService executorService;
	private final int threadCount;
	public AbstractWavelikeExecutor(ExecutorService executorService, int threadCount) {
		this.executorService=executorService;
		this.threadCount=threadCount;
	}
	
	/**
	 * Leaves executorService null, so it has to be assigned before run is called.
	 */
	AbstractWavelikeExecutor(int threadCount) {
		this(null,threadCount);
	}
	
	public int getThreadCount() {
		return this.threadCount;
	}
	
	protected void beforeWaveGlobal() throws Exception {
		
	}
	
	protected boolean afterWaveGlobal(long executionTime,Throwable e) throws Exception {
		return e==null;
	}
	protected abstract Callable<?> newAction() throws Exception;
	/**
	 * The executionTime passed to afterWaveGlobal counts from the start of run, not from the start
	 * of each wave.
	 */
	public void run() throws Exception {
		long startTime=System.currentTimeMillis();
		@SuppressWarnings({"rawtypes","unchecked"})
		Callable<?> actions[]=new Callable[this.threadCount];
		for(int i=0;i<actions.length;i++) {
			actions[i]=newAction();
		}
		DefaultReference<Throwable> error=new DefaultReference<>();
		boolean shouldContinue=true;
		do {
			beforeWaveGlobal();
			error.set(null);
			// Every worker waits here until all threadCount of them are running, so the executor
			// must be able to run that many at once; a count below one makes the barrier
			// constructor throw.
			CyclicBarrier start=new CyclicBarrier(actions.length);
			// One extra party for the calling thread, which waits on it after submitting.
			CyclicBarrier stop=new CyclicBarrier(actions.length+1);
			Collection<Callable<?>> localActions=new ArrayList<>();
			for(Callable<?> action:actions) {
				if(action instanceof WavelikeCallable) {
					((WavelikeCallable) action).beforeWave();				
				}
				localActions.add(
					()->{
						try {
							// Inside the try, so a worker whose start fails still reaches stop.
							start.await();
							return action.call();
						}catch(Throwable t) {
							// Only the last failure of a wave is kept, because each failing worker
							// overwrites it.
							error.set(t);
							return null;
						}finally {
							try {
								stop.await();
							}catch(Throwable e) {
								log.warn(e,e);
							}
						}
					}
				);
			}
			for(Callable<?> action:localActions) {
				for(;;) {
					try { 
						executorService.submit(action);
						break;
					}catch(RejectedExecutionException e) {
						// A rejected submission is retried every 10 ms until the executor accepts
						// it.
						Thread.sleep(10);
					}
				}
			}
			stop.await();
			for(Callable<?> action:actions) {
				if(action instanceof WavelikeCallable) {
					// The &= still calls afterWave on every action after one has returned false.
					shouldContinue&=((WavelikeCallable) action).afterWave();		
				}
			}
		}while(shouldContinue && afterWaveGlobal(System.currentTimeMillis()-startTime,error.get()));
	}
}
