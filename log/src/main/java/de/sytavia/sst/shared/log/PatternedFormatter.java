package de.sytavia.sst.shared.log;

import de.sytavia.sst.shared.io.IOUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * A formatter with a configurable pattern and date format.
 */
public class PatternedFormatter extends Formatter {

	/**
	 * Example: level INFO, thread main, logger a.b and message hi give the time, then "INFO
	 * [main] a.b hi" and a line separator, since the level is padded to seven characters.
	 */
	private String pattern = "${time} ${level} [${thread}] ${logger} ${message}";
	private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	private boolean printStackTraces = false;

	public PatternedFormatter() {
		super();
	}

	/**
	 * Constructor to initialize all members.
	 * @param pattern the format of the log message, containing substitution variables like
	 *     {@code ${level}} and others. The following variables are available: {@code time}
	 *     (formatted timestamp of the event), {@code level} (the {@link java.util.logging.Level}
	 *     of the event, like {@code SEVERE}), {@code message} (the message of the event),
	 *     {@code logger} (logger name), {@code thread} (the name of the thread emitting the event).
	 * @param datePattern the pattern of the timestamp.
	 * @param printStackTraces if true a stack trace will be written if present to the destination
	 *     writer.
	 */
	public PatternedFormatter(final String pattern, final String datePattern, final boolean printStackTraces) {
		this.pattern = pattern;
		// A null or empty date pattern keeps the default timestamp format.
		if (!StringUtils.isEmpty(datePattern)) {
			this.dateFormat = FastDateFormat.getInstance(datePattern);
		}
		this.printStackTraces = printStackTraces;
	}

	/**
	 * Retrieves the pattern of the log message.
	 * @return the pattern, containing substitution variables like {@code ${level}} and others.
	 */
	public String getPattern() {
		return this.pattern;
	}

	/**
	 * Sets the pattern of the log message.
	 * @param pattern the pattern, containing substitution variables like {@code ${level}} and
	 *     others. The following variables are available: {@code time} (formatted timestamp of the
	 *     event), {@code level} (the {@link java.util.logging.Level} of the
	 *     event, like {@code SEVERE}), {@code message} (the message of the event), {@code logger}
	 *     (logger name), {@code thread} (the name of the thread emitting the event).
	 */
	public void setPattern(final String pattern) {
		this.pattern = pattern;
	}

	/**
	 * @see FastDateFormat#getPattern()
	 * @return the pattern.
	 */
	public String getDateFormat() {
		return this.dateFormat.getPattern();
	}

	/**
	 * @see FastDateFormat#getInstance(String)
	 * @param pattern the pattern.
	 */
	public void setDateFormat(final String pattern) {
		this.dateFormat = FastDateFormat.getInstance(pattern);
	}

	/**
	 * Determines if a stacktrace will be logged.
	 * @return true if stacktraces will be logged.
	 */
	public boolean isPrintStackTraces() {
		return this.printStackTraces;
	}

	/**
	 * Sets if a stacktrace is to be logged.
	 * @param printStackTraces if stacktraces will be logged.
	 */
	public void setPrintStackTraces(final boolean printStackTraces) {
		this.printStackTraces = printStackTraces;
	}

	/**
	 * A failure here surfaces as an unchecked exception. AbstractHandler.publish reports it as a
	 * format failure and writes nothing for that record.
	 */
	@Override
	public String format(final LogRecord record) {
		final StringWriter w = new StringWriter();
		try {
			LogUtils.format(record, this.dateFormat, this.pattern, this.printStackTraces, w);
			return w.toString();
		} catch (final IOException e) {
			// StringWriters don't throw exceptions.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(w);
		}
	}

}
