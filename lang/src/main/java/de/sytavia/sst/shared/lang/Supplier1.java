/*
 * Supplies a value of type T and may throw E.
 */
package de.sytavia.sst.shared.lang;

@FunctionalInterface
public interface Supplier1<T, E extends Exception> {
	T get() throws E;
}
