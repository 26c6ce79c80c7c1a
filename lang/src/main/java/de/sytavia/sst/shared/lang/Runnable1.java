/*
 * An action without arguments or result that may throw E.
 */
package de.sytavia.sst.shared.lang;

@FunctionalInterface
public interface Runnable1<E extends Exception> {
	void run() throws E;
}
