package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.LangUtils;

import java.util.concurrent.Callable;

/**
 * variant of {@link Callable} that makes sure that the wrapped {@link Callable}'s {@link #callAction()} method is invoked only once at a time and concurrent calls
 * receive the result of the running invocation instead
 * 
 *
 * @param <T> result of {@link #callAction()}
 */
public abstract class PseudoParallelCallable<T> implements Callable<T> {
	private boolean running;
	private volatile T result;
	private volatile Throwable exception;
	
	
	protected abstract T callAction() throws Exception;
	
	@Override
	public T call() throws Exception {
		synchronized(this){
			// Callers arriving during a run wait for it and then share its result or rethrow its
			// throwable.
			if(running){
				while(running){
					wait(100);
				}
				if(exception != null)
					LangUtils.throwException(exception);
				return result;
			}
			else
				running=true;
		}
		try{
			T result=callAction();
			this.result=result;
			// Cleared on success so a later waiter does not rethrow an older failure.
			this.exception=null;
			return result;
		}
		catch(Throwable t){
			exception=t;
			LangUtils.throwException(t);
			return null;
		}
		finally{
			synchronized(this){
				running=false;
				notifyAll();
			}
		}
	}
}
