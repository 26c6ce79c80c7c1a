package de.sytavia.sst.shared.pool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
Base class of a pooled element with 
an integer tracking the usage
count.
 */
public abstract class AbstractPooledElement {
	
	private static final Log log = LogFactory.getLog(AbstractPooledElement.class);
	
	/**
	The entry of the pool where the element is listed.
	 */
	volatile AbstractPool.Entry poolEntry;
	
	/**
	Tells the pool that usage of the element has been finished. The method
	forwards the call to the {@link AbstractPool.Entry Entry} of the element, if it
	is attached to one. 
	
	@see de.sytavia.sst.shared.pool.AbstractPool.Entry#release()
	 */
	protected void release() {
		// The volatile field is read once, so a concurrent detach between the null check and the
		// call cannot cause a NullPointerException.
		AbstractPool.Entry e = poolEntry;
		if (e != null) e.release();
	}
	
	/**
	Returns the current usage count of the element in its pool.
	
	@throws IllegalStateException  
		if the current usage of the element can't be 
		determined because the element doesn't belong to a pool currently
	 */
	public int usage() {
		// Read once, as in release().
		AbstractPool.Entry e = poolEntry;
		if (e == null) throw new IllegalStateException("detached pool-element");
		return e.usage;
	}
	
	/**
	Physically closes the element and the resources connected to it. 
	
	@see de.sytavia.sst.shared.pool.AbstractPool#close()
	 */
	public abstract void trulyClose();
	
	/**
	Calls the element's {@link #release()} method and logs any throwable instead 
	of providing it to the caller.
	 */
	static void releaseQuietly(AbstractPooledElement element) {
		// A null element is ignored. Any Throwable from release, errors included, is only logged
		// as a warning.
		if (element != null)
			try {
				element.release();
			} catch (Throwable e) {
				log.warn(e, e);
			}
	}
}
