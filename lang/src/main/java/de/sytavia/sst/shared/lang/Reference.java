/*
 * Holds one mutable value, null until set, and returns it through the Supplier1 get().
 */
package de.sytavia.sst.shared.lang;

/**
 * Holds a value.
 */
public class Reference<T, E extends Exception> implements Supplier1<T, E> {
	private T value;

	public Reference() {
	}

	public Reference(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
