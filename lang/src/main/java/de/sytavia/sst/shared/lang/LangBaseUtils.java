package de.sytavia.sst.shared.lang;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.function.Supplier;

public class LangBaseUtils {

	/**
	 * Runs every action, also when one fails, then throws the first failure with the later ones
	 * suppressed.
	 */
	@SafeVarargs
	public static <E extends Exception> void runAll(Class<E> exceptionType, Runnable1<? extends E>... actions) throws E {
		Throwable failure = null;
		for(Runnable1<? extends E> action : actions) {
			failure = run(action, failure);
		}
		if(failure != null) {
			throwTyped(failure, exceptionType);
		}
	}

	/**
	 * Returns the supplier's value; afterwards, also when the supplier failed, runs every action
	 * that the list then holds. The first failure is thrown with the later ones suppressed.
	 */
	public static <T> T runAll(Supplier<T> supplier, List<Runnable> actions) {
		T result = null;
		Throwable failure = null;
		try {
			result = supplier.get();
		} catch(Throwable t) {
			failure = t;
		}
		for(Runnable action : actions) {
			failure = run(action::run, failure);
		}
		if(failure != null) {
			throwTyped(failure, RuntimeException.class);
		}
		return result;
	}

	private static Throwable run(Runnable1<?> action, Throwable failure) {
		try {
			action.run();
		} catch(Throwable t) {
			if(failure == null) {
				return t;
			}
			failure.addSuppressed(t);
		}
		return failure;
	}

	/**
	 * Throws t as E when it is one, runtime exceptions and errors as they are, and any other
	 * throwable wrapped in an {@link UndeclaredThrowableException}.
	 */
	public static <E extends Exception> void throwTyped(Throwable t, Class<E> exceptionType) throws E {
		if(exceptionType.isInstance(t)) {
			throw exceptionType.cast(t);
		}
		if(t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if(t instanceof Error) {
			throw (Error) t;
		}
		throw new UndeclaredThrowableException(t);
	}
}
