package de.sytavia.sst.shared.runtime;

import java.util.concurrent.Callable;

/**
 * a variant of {@link Callable} for recurring tasks that might be re-scheduled multiple times depending on the return-value of the wrapped method
 * 
 *
 * @param <T>
 */
public interface WavelikeCallable<T> extends Callable<T> {
	/**
	 * executed upon call to this type's {@link #call()} before execution of the wrapped {@link Callable}'s {@link #call()} method
	 * 
	 * @throws Exception
	 */
	void beforeWave() throws Exception;
	/**
	 * executed upon call to this type's {@link #call()} after execution of the wrapped {@link Callable}'s {@link #call()} method
	 * 
	 * @throws Exception
	 */
	boolean afterWave() throws Exception;
}
