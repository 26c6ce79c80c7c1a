package de.sytavia.sst.shared.lang;

/**
 * Holds a value that {@link #close()} releases.
 */
public abstract class AutoCloseableReference<T, E extends Exception> extends Reference<T, E> implements TypedAutoCloseable<E> {
	public AutoCloseableReference() {
	}

	public AutoCloseableReference(T value) {
		super(value);
	}

	/**
	 * Closes what is held, then holds the given value.
	 */
	public void closeAndSet(T value) throws E {
		close();
		set(value);
	}

	@Override
	public abstract void close() throws E;
}
