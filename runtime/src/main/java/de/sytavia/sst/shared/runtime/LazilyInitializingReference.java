/*
 * Holds a value created on first get by initialValue, while clear hands the old value to destroy.
 * Both go through the base class's one-at-a-time run, and get returns whatever value is stored
 * after it.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.Supplier1;
import de.sytavia.sst.shared.lang.Supplier2;

public abstract class LazilyInitializingReference<T, E extends Exception> extends AtomicConditionalAction<E> implements Supplier1<T,Exception>, Supplier2<T,E,InterruptedException> {
    private T value;
    private boolean clearing;
    @Override
	protected synchronized boolean checkCondition() throws E {
    	// True when a value must be created or a clear is pending, so a run is claimed in both
    	// cases.
    	return value==null || clearing;
    }
    public void clear() throws InterruptedException, E {
        synchronized(this) {
            while(isInProgress()) wait(300);
            // Set only after any run in progress ends; the run claimed next performs the clear.
            clearing=true;
        }
        runConditionally();
    }
    protected abstract T initialValue() throws E;
    protected void destroy(T previousValue) throws E {
    	
    }
    @Override
	protected void run() throws E {
    	T v=null;
    	boolean init=false;
    	synchronized(this) {
    		if(clearing) {
    			clearing=false;
    			v=value;
    			value=null;
    		}else {
    			init=true;
    		}
    	}
    	// destroy runs outside the lock, and a clear with no value destroys nothing; a null
    	// initialValue leaves the value empty, so the next get tries again.
    	if(v!=null) destroy(v);
    	if(init) {
    		v=initialValue();
    		synchronized(this) {
        		value=v;
        	}    	  	
    	}
    }
    @Override
	public T get() throws E, InterruptedException {
        runConditionally();
        synchronized(this) {
            return value;
        }
    }
}
