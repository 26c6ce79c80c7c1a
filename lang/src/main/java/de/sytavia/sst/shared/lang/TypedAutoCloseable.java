/*
 * An AutoCloseable whose close() declares only E instead of Exception.
 */
package de.sytavia.sst.shared.lang;

@FunctionalInterface
public interface TypedAutoCloseable<E extends Exception> extends AutoCloseable {
	@Override
	void close() throws E;
}
