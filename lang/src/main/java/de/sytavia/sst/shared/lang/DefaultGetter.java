package de.sytavia.sst.shared.lang;

/**
 * A getter without checked exceptions.
 */
public interface DefaultGetter<T> extends Supplier1<T, RuntimeException> {
	@Override
	T get();
}
