package de.sytavia.sst.shared.log;

import de.sytavia.sst.shared.lang.AutoCloseableReference;

import java.util.logging.Handler;

/**
 * Utility class to automatically close a reference.
 * @param <H>
 *           the reference type.
 */
public class AutoCloseableHandlerReference<H extends Handler> extends AutoCloseableReference<H, RuntimeException> {

	public AutoCloseableHandlerReference() {
		super();
	}

	public AutoCloseableHandlerReference(final H reference) {
		super(reference);
	}

	/**
	 * Closes the held handler, if any; an empty reference does nothing. The RuntimeException bound
	 * lets close declare no checked exception.
	 */
	@Override
	public void close() {
		final H handler = get();
		if (handler != null) {
			handler.close();
		}
	}

}
