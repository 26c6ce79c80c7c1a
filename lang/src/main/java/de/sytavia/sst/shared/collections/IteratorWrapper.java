/*
 * Delegates hasNext, next and remove to the given iterator without changing results.
 */
package de.sytavia.sst.shared.collections;

import java.util.Iterator;

public class IteratorWrapper<T> implements Iterator<T> {
	private final Iterator<T> iterator;

	public IteratorWrapper(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		return iterator.next();
	}

	@Override
	public void remove() {
		iterator.remove();
	}
}
