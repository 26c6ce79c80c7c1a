/*
 * Closing waits for any load in progress, then takes, clears and closes the loaded value.
 */
package de.sytavia.sst.shared.runtime;

public class AutoCloseableLazilyInitializingReference2<T extends AutoCloseable,E extends Exception> extends LazilyInitializingReference2<T, E> implements AutoCloseable {
	@Override
	public void close() throws Exception {
		T t=getAndClear();
		if(t!=null) {
			t.close();
		}
	}
}
