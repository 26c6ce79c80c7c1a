/*
 * Runs each task directly on the thread that calls execute and counts the tasks in progress. This
 * lets shutdown refuse new tasks while termination waits for the running ones to return.
 */
package de.sytavia.sst.shared.runtime;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * {@link ExecutorService} implementation that executes all tasks in the invoking thread before the respective execute-call returns
 * 
 *
 */
public class SynchronousExecutorService extends AbstractExecutorService{
	private boolean shutdown=false;
	private int activeTaskCount=0;
	
	@Override
	public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// The remaining budget shrinks by the time each pass took: with 1000 ms and a wake-up
		// after 300 ms, the next wait is 700 ms. notifyAll in execute ends each wait early, and
		// wait releases the monitor so running tasks can lower the count.
		timeout=unit.toMillis(timeout);
		long t=System.currentTimeMillis();
		while(!isTerminated()){
			long n=System.currentTimeMillis();
			timeout-=(n-t);
			t=n;
			if(timeout<=0)
				return false;
			else
				wait(timeout);
		}
		return true;
	}

	@Override
	public synchronized void shutdown() {
		shutdown=true;
	}

	@Override
	public List<Runnable> shutdownNow() {
		return null;
	}
	
	@Override
	public synchronized boolean isShutdown() {
		return shutdown;
	}

	@Override
	public synchronized boolean isTerminated() {
		return shutdown && activeTaskCount==0;
	}

	@Override
	public void execute(Runnable command) {
		synchronized(this){
			if(shutdown)
				throw new RejectedExecutionException("\""+this+"\" already shut down");
			activeTaskCount++;
		}
		try{
			command.run();
		}
		finally{
			synchronized(this){
				activeTaskCount--;
				notifyAll();
			}
		}
	}
}
