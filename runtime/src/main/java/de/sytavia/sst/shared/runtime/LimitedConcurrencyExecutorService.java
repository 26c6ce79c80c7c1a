/*
 * Bounds how many of its tasks run at once on an underlying Executor and queues the rest. Each
 * started worker holds one slot counted in running. A worker first uses free slots to spawn more
 * workers through submit, then drains the queue until it finds it empty and releases its slot with
 * end. call runs a Callable in the calling thread but also takes a slot, so it competes with the
 * workers. Shutdown only refuses new execute calls; closed becomes true once the last slot is
 * released.
 */
package de.sytavia.sst.shared.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * simplistic {@link ExecutorService} implementation that allows to execute up to a given number (concurrency) of tasks in parallel. 
 */
public class LimitedConcurrencyExecutorService extends AbstractExecutorService implements AutoCloseable {
	private static final Log log=LogFactory.getLog(LimitedConcurrencyExecutorService.class);

	
	private final Queue<Runnable> queue=new ArrayDeque<>();
	private final Executor executor;
	private final int maxConcurrency;
	/**
	 * Slots in use, by workers and by call invocations; changed only under this object's lock, and
	 * tryStart never raises it past maxConcurrency.
	 */
	private int running=0;
	private boolean closing;
	private boolean closed;
	
	
	public LimitedConcurrencyExecutorService(Executor executor, int maxConcurrency){
		this.executor=executor;
		this.maxConcurrency=maxConcurrency;
	}
	
	
	public synchronized int enqueuedTaskCount(){
		return queue.size();
	}
	
	protected void handleThrowable(Throwable t){
		Thread currentThread=Thread.currentThread();
		Thread.UncaughtExceptionHandler h=currentThread.getUncaughtExceptionHandler();
		if(h==null)
			log.warn(t,t);
		else
			h.uncaughtException(currentThread, t);
	}
	
	private synchronized boolean tryStart(){
		if(running<maxConcurrency){
			running++;
			return true;
		}
		else
			return false;
	}
	
	private void tryTerminate(){
		if(closing && running==0){
			closing=false;
			closed=true;
		}
	}
	
	private synchronized void end(){
		running--;
		notifyAll();
		tryTerminate();
	}
	
	/**
	 * Hands one worker to the executor for a slot the caller already reserved with tryStart; if
	 * execute throws, end gives the slot back and the exception reaches the caller. Example with
	 * maxConcurrency 2 and one queued task A: the first worker reserves the second slot and
	 * submits a second worker; one of the two runs A and the other finds the queue empty and
	 * releases its slot.
	 */
	private void submit(){
		boolean success=false;
		try{
			executor.execute(()->{
				for(;;){
					Runnable r=null;
					boolean canStartNew;
					synchronized(this){
						if(queue.isEmpty()){
							end();
							return;
						}
						else{
							canStartNew=tryStart();
							if(!canStartNew && (r=queue.poll())==null){
								end();
								return;
							}
						}
					}
					try{
						// spawn another worker while concurrency allows, otherwise run the next queued task
						if(canStartNew)
							submit();
						else
							r.run();
					}
					catch(Throwable t){
						handleThrowable(t);
					}
				}
			});
			success=true;
		}
		finally{
			if(!success)
				end();
		}
	}
	@Override
	public void execute(Runnable command){
		if(executor==null)
			throw new IllegalStateException("executor not set, asynchronous execution not supported");
			
		synchronized(this){
			if(closing || closed)
				throw new RejectedExecutionException("executor shut down");
			queue.add(command);
			if(!tryStart())
				return;
		}
		submit();
	}
	
	
	public <T> T call(Callable<T> callable) throws Exception{
		synchronized(this){
			while(!tryStart()){
				// The timed wait re-checks for a free slot at least every 100 ms, and end also
				// wakes it with notifyAll.
				wait(100);
			}
		}
		try{
			return callable.call();
		}
		finally{
			end();
		}
	}
	
	@Override
	public synchronized void shutdown(){
		if(!closing && !closed)
			closing=true;
		tryTerminate();
	}
	
	@Override
	public synchronized List<Runnable> shutdownNow(){
		List<Runnable> tasks=new ArrayList<>();
		tasks.addAll(queue);
		queue.removeAll(tasks);
		// Tasks still running end before the executor counts as terminated.
		shutdown();
		return tasks;
	}
	
	@Override
	public synchronized boolean isShutdown(){
		return closing || closed;
	}
	
	@Override
	public synchronized boolean isTerminated() {
		return closed;
	}
	
	@Override
	public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		if(closed)
			return true;
		else if(!closing)
			throw new IllegalStateException("shutdown not initiated");
		
		// A positive timeout waits only once, so it returns false if woken while tasks still run;
		// zero or less waits until no slot is held, which close relies on.
		if(timeout>0){
			if(running>0)
				wait(unit.toMillis(timeout));
		}
		else{
			while(running>0)
				wait(100);
		}
		return closed;
	}
	
	
	@Override
	public void close() throws Exception{
		shutdown();
		awaitTermination(0,TimeUnit.MILLISECONDS);
	}

}
