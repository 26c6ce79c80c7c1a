package de.sytavia.sst.shared.log;

import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A {@link Handler} that writes formatted records as strings, similar to
 * {@link java.util.logging.StreamHandler} but without an {@link java.io.OutputStream}.
 * Subclasses define the destination.
 */
abstract public class AbstractHandler extends Handler implements AutoCloseable {

	private boolean closed;
	private boolean doneHeader;

	/**
	 * Constructor.
	 * @param formatter the Formatter to use.
	 */
	public AbstractHandler(final Formatter formatter) {
		setFormatter(formatter);
	}

	/**
	 * The <code>write</code> method is called to actually write the message to a writer, socket,
	 * etc.
	 * @param message the formatted message.
	 * @throws Exception on write errors.
	 */
	abstract protected void write(final String message) throws Exception;

	/**
	 * This method is called before the first message is written. This default implementation calls
	 * {@code write}. Subclassed Handlers can redefine writeHead if they have specific writeHead
	 * behavior.
	 * @param head the formatted message.
	 * @throws Exception on write errors.
	 */
	protected void writeHead(final String head) throws Exception {
		write(head);
	}

	/**
	 * This method is called when closing. This default implementation calls
	 * {@code write}. Subclassed Handlers can redefine writeTail if they have specific writeTail
	 * behavior.
	 * @param tail the formatted message.
	 * @throws Exception on write errors.
	 */
	protected void writeTail(final String tail) throws Exception {
		write(tail);
	}

	/**
	 * Format the given LogRecord.
	 * @param record description of the log event. A null record is silently ignored and is not
	 *     published
	 */
	@Override
	public synchronized void publish(final LogRecord record) {
		// Null records and records the level or filter rejects return here, before formatting, so
		// they never trigger the header.
		if (!isLoggable(record)) {
			return;
		}
		final String msg;
		// Formatting comes first, so a record that fails to format writes neither the header nor
		// the message.
		try {
			msg = getFormatter().format(record);
		} catch (final Exception ex) {
			// We don't want to throw an exception here, but we
			// report the exception to any registered ErrorManager.
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}

		try {
			// The header is written lazily before the first message. doneHeader is set only after
			// writeHead succeeds, so a failed header is retried on the next record, and this
			// record's message is skipped.
			if (!doneHeader) {
				writeHead(getFormatter().getHead(this));
				doneHeader = true;
			}
			write(msg);
		} catch (final Exception ex) {
			// We don't want to throw an exception here, but we
			// report the exception to any registered ErrorManager.
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	/**
	 * An individual AbstractHandler can close.
	 */
	abstract protected void closeInternal();

	@Override
	public synchronized void close() throws SecurityException {
		if (!closed) {
			try {
				// With no record published yet the header is still written, so the output always
				// holds a head before the tail.
				if (!doneHeader) {
					writeHead(getFormatter().getHead(this));
					doneHeader = true;
				}
				writeTail(getFormatter().getTail(this));
			} catch (final Exception ex) {
				/*
				 * We don't want to throw an exception here, but we report the exception to any
				 * registered ErrorManager.
				 */
				reportError(null, ex, ErrorManager.CLOSE_FAILURE);
			} finally {
				// closeInternal runs even when the head or tail write fails, and closed is set
				// even when closeInternal throws, so a second close does nothing.
				try {
					closeInternal();
				} finally {
					closed = true;
				}
			}
		}
	}
}
