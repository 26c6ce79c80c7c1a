package de.sytavia.sst.shared.log;

import de.sytavia.sst.shared.io.IOUtils;

import java.io.Writer;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A log handler that sends messages to a {@link Writer}. It uses standard
 * {@link Formatter}s.
 * This class is as thread-safe as the underlying {@link Writer} and {@link Formatter} are.
 * The class is mainly thread-safe with minor race conditions (most prominent
 * {@link #isLoggable(LogRecord)}).
 */
public class WriterHandler extends AbstractHandler {

	private Writer writer;

	/**
	 * Constructor to initialize all members.
	 * @param writer destination to write records to.
	 * @param formatter the {@link Formatter} to use.
	 */
	public WriterHandler(final Writer writer, final Formatter formatter) {
		super(formatter);
		this.writer = writer;
	}

	@Override
	protected void write(final String message) throws Exception {
		this.writer.write(message);
	}

	@Override
	public boolean isLoggable(final LogRecord record) {
		// A null writer, whether from the constructor or after closeInternal, makes every record
		// unloggable, so publishing after close writes nothing.
		if (this.writer == null || record == null) {
			return false;
		} else {
			return super.isLoggable(record);
		}
	}

	/**
	 * Synchronized on the same lock as publish and close, so a flush never interleaves with a
	 * write or with closing.
	 */
	@Override
	public synchronized void flush() {
		if (this.writer != null) {
			try {
				this.writer.flush();
			} catch (final Exception ex) {
				/*
				 * We don't want to throw an exception here, but we report the exception to any
				 * registered ErrorManager.
				 */
				reportError(null, ex, ErrorManager.FLUSH_FAILURE);
			}
		}
	}

	@Override
	protected void closeInternal() {
		IOUtils.closeQuietly(this.writer);
		// Cleared so that later publish and flush calls skip the closed writer.
		this.writer = null;
	}

}
