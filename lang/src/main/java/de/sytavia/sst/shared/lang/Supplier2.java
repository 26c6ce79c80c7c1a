/*
 * Supplies a value and may throw either of two exception types.
 */
package de.sytavia.sst.shared.lang;

@FunctionalInterface
public interface Supplier2<T, E1 extends Exception, E2 extends Exception> {
	T get() throws E1, E2;
}
