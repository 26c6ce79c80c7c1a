/*
 * A lazily created closeable value that refuses new initialization once closed and closes the
 * value if one exists.
 */
package de.sytavia.sst.shared.runtime;

public abstract class AutoCloseableLazilyInitializingReference<T extends AutoCloseable,E extends Exception> extends LazilyInitializingReference<T, E> implements AutoCloseable {
	private boolean closed;
	@Override
	protected void beforeRun() {
		// Runs under the lock when a run is claimed, so initialization after close fails here.
		if(closed) throw new IllegalStateException("already closed");
	}
	@Override
	public void close() throws Exception {
		synchronized(this) {
			if(closed) return;
			closed=true;
			while(isInProgress()) wait(300);
		}
		// With no value or a pending clear there is nothing to close; otherwise get returns the
		// stored value without creating one.
		if(checkCondition()) return;
		T c=get();
		if(c!=null) c.close();
	}
}
