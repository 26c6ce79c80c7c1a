/*
 * The commons-collections array iterator, built from varargs in this package.
 */
package de.sytavia.sst.shared.collections;

public class ArrayIterator<T> extends org.apache.commons.collections4.iterators.ArrayIterator<T> {
	@SafeVarargs
	public ArrayIterator(T... array) {
		super(array);
	}
}
