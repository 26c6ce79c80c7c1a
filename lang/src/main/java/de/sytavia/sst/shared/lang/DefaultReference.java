/*
 * A mutable holder whose get() throws no checked exception.
 */
package de.sytavia.sst.shared.lang;

public class DefaultReference<T> extends Reference<T, RuntimeException> implements DefaultGetter<T> {
	public DefaultReference() {
	}

	public DefaultReference(T value) {
		super(value);
	}
}
