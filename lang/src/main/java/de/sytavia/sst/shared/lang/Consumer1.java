/*
 * A consumer whose accept may throw the checked exception E.
 */
package de.sytavia.sst.shared.lang;

@FunctionalInterface
public interface Consumer1<T, E extends Exception> {
	void accept(T t) throws E;
}
