/*
 * Declares a single query, isInterrupted, for implementations to answer.
 */
package de.sytavia.sst.shared.runtime;

public interface Interruptible {
	boolean isInterrupted();
}
