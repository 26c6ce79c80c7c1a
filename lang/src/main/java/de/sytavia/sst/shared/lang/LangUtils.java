package de.sytavia.sst.shared.lang;

import java.lang.reflect.InvocationTargetException;

public class LangUtils extends LangBaseUtils {

	/**
	 * The value of the system property, else the default.
	 */
	public static long getSystemProperty(String name, long defaultValue) {
		return Long.getLong(name, defaultValue);
	}

	/**
	 * Returns the call's result; the cause of an {@link InvocationTargetException} is thrown
	 * instead of it.
	 */
	public static <T> T invoke(Supplier1<T, Exception> call) throws Throwable {
		try {
			return call.get();
		} catch(InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Rethrows an exception or error as it is.
	 */
	public static void throwException(Throwable t) throws Exception {
		throwTyped(t, Exception.class);
	}

	/**
	 * The value of the environment variable; fails when it is not set.
	 */
	public static String forceGetEnv(String name) {
		String value = System.getenv(name);
		if(value == null) {
			throw new IllegalStateException("the environment variable \"" + name + "\" is not set");
		}
		return value;
	}
}
