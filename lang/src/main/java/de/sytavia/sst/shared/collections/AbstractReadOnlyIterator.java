/*
 * An iterator base whose remove() throws UnsupportedOperationException.
 */
package de.sytavia.sst.shared.collections;

import java.util.Iterator;

public abstract class AbstractReadOnlyIterator<T> implements Iterator<T> {
	@Override
	public void remove() {
		throw new UnsupportedOperationException("read-only iterator");
	}
}
