package de.sytavia.sst.shared.collections;

import java.util.NoSuchElementException;

/**
 * Iterates over what {@link #_next()} returns until it returns null.
 */
public abstract class AbstractIterator<T> extends AbstractReadOnlyIterator<T> {
	private T next;

	/**
	 * @param init whether to fetch the first element now; else the subclass calls {@link #init()}
	 */
	protected AbstractIterator(boolean init) {
		if(init) {
			init();
		}
	}

	protected void init() {
		next = _next();
	}

	/**
	 * @return the next element, or null at the end
	 */
	protected abstract T _next();

	@Override
	public boolean hasNext() {
		return next != null;
	}

	@Override
	public T next() {
		if(next == null) {
			throw new NoSuchElementException();
		}
		T r = next;
		next = _next();
		return r;
	}
}
