/*
 * Loads a value once from the supplier passed to get, letting only one caller load at a time while
 * the others poll every 100 ms.
 */
package de.sytavia.sst.shared.runtime;

import de.sytavia.sst.shared.lang.Supplier1;

public class LazilyInitializingReference2<T,E extends Exception> {
	private boolean loading;
	private volatile T obj;
    public T get(Supplier1<T,E> supplier) throws E, InterruptedException {
    	T t;
		// The volatile read skips the lock once a value exists.
		if((t=obj)!=null) return t;
        synchronized(this) {
            for(;;) {
	    		if((t=obj)!=null) return t;
	            if(!loading) {
	            	loading=true;
	            	break;
	            }
	            wait(100);
            }
        }
        try {
        	// A null result throws, leaves the value unset, and lets a waiting caller try its own
        	// supplier.
        	if((t=supplier.get())==null) throw new NullPointerException("null returned by the supplier");
        	obj=t;
        	return t;
        }finally {
        	synchronized(this) {
        		loading=false;
        		notifyAll();
        	}
        }
    }
    /**
     * Does not wait for a load in progress, which may still store a value afterwards.
     */
    public void clear() {
        obj=null;
    }
    public T getAndClear() throws InterruptedException {
    	synchronized(this) {
    		while(loading) wait(100);
    		T t=obj;
    		obj=null;
    		return t;
    	}
    }
}
