/*
 * A function from T to R whose apply may throw E.
 */
package de.sytavia.sst.shared.lang;

@FunctionalInterface
public interface Function1<T, R, E extends Exception> {
	R apply(T t) throws E;
}
