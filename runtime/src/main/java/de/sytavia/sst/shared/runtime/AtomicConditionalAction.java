/*
 * Runs an action only while a condition holds and never twice at once; a caller that finds a run
 * under way waits for it and returns false.
 */
package de.sytavia.sst.shared.runtime;

public abstract class AtomicConditionalAction<E extends Throwable> {
	private boolean inProgress;
	protected abstract boolean checkCondition() throws E;
	protected abstract void run() throws E;
	protected synchronized boolean isInProgress() {
		return inProgress;
	}
	protected void beforeRun() {
    }
    public boolean runConditionally() throws E, InterruptedException {
    	boolean inProgress=false;
        try {
	    	synchronized(this) {
	    		if(this.inProgress) {
	    			while(this.inProgress) wait(300);
	    			return false;
	    		}
	    	}
	        // Checked first without the lock, then the claim is rechecked under it so only one
	        // caller sets inProgress.
	        if(checkCondition()) {
	        	synchronized(this) {
		    		if(this.inProgress) {
		    			while(this.inProgress) wait(300);
		    			return false;
		    		}
	        		this.inProgress=true;
	        		inProgress=true;
	        		beforeRun();
	        	}
	        }
	        // Checked again after claiming, so work finished by another caller in between is not
	        // repeated; the result says whether this call claimed the run.
	        if(inProgress && checkCondition()) {
	        	run();
	        }
	        return inProgress;
        }finally {
        	if(inProgress) {
        		synchronized(this) {
        			this.inProgress=false;
        			this.notifyAll();
        		}
        	}
        }
    }
}
