package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

/**
 * A session cannot go back to the pool in its current state.
 */
public class ReleaseException extends RuntimeException {

	public ReleaseException(String message) {
		super(message);
	}
}
