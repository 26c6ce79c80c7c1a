package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

/**
 * A session or server of the pool could not be created.
 */
public class InstantiationException extends Exception {

	public InstantiationException(String message) {
		super(message);
	}

	public InstantiationException(String message, Throwable cause) {
		super(message, cause);
	}
}
