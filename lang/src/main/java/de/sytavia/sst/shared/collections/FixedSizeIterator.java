/*
 * Hands each position from 0 to size - 1 to the subclass's next(int). remove() passes the last
 * returned position to remove(int), which throws UnsupportedOperationException unless overridden.
 */
package de.sytavia.sst.shared.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the positions 0 to size - 1.
 */
public abstract class FixedSizeIterator<T> implements Iterator<T> {
	private final int size;
	private int position;
	private int lastPosition = -1;

	public FixedSizeIterator(int size) {
		this.size = size;
	}

	protected abstract T next(int position);

	protected void remove(int position) {
		throw new UnsupportedOperationException("remove");
	}

	@Override
	public boolean hasNext() {
		return position < size;
	}

	@Override
	public T next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		// The handed-out position is recorded before advancing so that remove() can find it.
		return next(lastPosition = position++);
	}

	/**
	 * Removes the position that {@link #next()} returned last.
	 */
	@Override
	public void remove() {
		if(lastPosition < 0) {
			throw new IllegalStateException("next() has not been called since the last remove()");
		}
		remove(lastPosition);
		// Clearing the position makes a second remove() without next() fail.
		lastPosition = -1;
	}
}
