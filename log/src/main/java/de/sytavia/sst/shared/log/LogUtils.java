package de.sytavia.sst.shared.log;

import de.sytavia.sst.shared.collections.SERCollectionUtils;
import de.sytavia.sst.shared.io.CloseShieldWriter;
import de.sytavia.sst.shared.io.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for logging.
 */
public class LogUtils {

	private static final Log log = LogFactory.getLog(LogUtils.class);

	/**
	 * Higher numbers are more verbose: 0 logs nothing, 6 logs everything.
	 */
	public static final int LEVEL_OFF = 0;
	public static final int LEVEL_FATAL = 1;
	public static final int LEVEL_ERROR = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_INFO = 4;
	public static final int LEVEL_DEBUG = 5;
	public static final int LEVEL_TRACE = 6;

	private static final Map<Integer, Level> JCL2JDK_LOG_LEVELS = new TreeMap<>();
	private static final Map<Level, Integer> JDK2JCL_LOG_LEVELS = new HashMap<>();

	private static final Class[] LOG_INTERFACES;

	static {
		// Order matters for the reverse map. FATAL and ERROR both map to SEVERE and the later call
		// wins, so SEVERE converts back to LEVEL_ERROR.
		map(LEVEL_OFF, Level.OFF);
		map(LEVEL_FATAL, Level.SEVERE);
		map(LEVEL_ERROR, Level.SEVERE);
		map(LEVEL_WARNING, Level.WARNING);
		map(LEVEL_INFO, Level.INFO);
		map(LEVEL_DEBUG, Level.FINE);
		map(LEVEL_TRACE, Level.FINEST);
		// map back more jdk levels
		JDK2JCL_LOG_LEVELS.put(Level.CONFIG, LEVEL_INFO);
		JDK2JCL_LOG_LEVELS.put(Level.FINER, LEVEL_TRACE);
		JDK2JCL_LOG_LEVELS.put(Level.ALL, LEVEL_TRACE);
		LOG_INTERFACES = new Class[]{Log.class};
	}

	private static void map(final int jclLogLevel, final Level jdkLogLevel) {
		JCL2JDK_LOG_LEVELS.put(jclLogLevel, jdkLogLevel);
		JDK2JCL_LOG_LEVELS.put(jdkLogLevel, jclLogLevel);
	}

	/**
	 * Retrieves a {@link Level} that corresponds to a JCL log level.
	 * @param jclLogLevel the JCL log level, one of {@link LogUtils#LEVEL_OFF},
	 *     {@link LogUtils#LEVEL_FATAL}, {@link LogUtils#LEVEL_ERROR},
	 *     {@link LogUtils#LEVEL_WARNING}, {@link LogUtils#LEVEL_INFO},
	 *     {@link LogUtils#LEVEL_DEBUG}, {@link LogUtils#LEVEL_TRACE}.
	 * @return the corresponding JDK log level = one of {@link Level}.OFF, {@link Level}.SEVERE,
	 *     {@link Level}.WARNING, {@link Level}.INFO, {@link Level}.FINE, {@link Level}.FINEST.
	 */
	public static Level toJdkLogLevel(final int jclLogLevel) {
		// Numbers outside 0 to 6 have no entry and yield null.
		return JCL2JDK_LOG_LEVELS.get(jclLogLevel);
	}

	/**
	 * Retrieves the JCL log level that corresponds to a JDK {@link Level}.
	 * @param jdkLogLevel the JDK log level = one of {@link Level}.OFF, {@link Level}.SEVERE,
	 *     {@link Level}.WARNING, {@link Level}.INFO, {@link Level}.FINE, {@link Level}.FINEST.
	 * @return the corresponding JCL log level, one of {@link LogUtils#LEVEL_OFF},
	 *     {@link LogUtils#LEVEL_FATAL}, {@link LogUtils#LEVEL_ERROR},
	 *     {@link LogUtils#LEVEL_WARNING}, {@link LogUtils#LEVEL_INFO},
	 *     {@link LogUtils#LEVEL_DEBUG}, {@link LogUtils#LEVEL_TRACE}.
	 */
	public static int toJclLogLevel(final Level jdkLogLevel) {
		return JDK2JCL_LOG_LEVELS.get(jdkLogLevel);
	}

	/**
	 * Determines if a {@link Log}, a given log level will be logged. The same semantics of is-level
	 * methods within the Log interface.
	 * @param log the Log.
	 * @param level the log level, one of {@link LogUtils#LEVEL_OFF}, {@link LogUtils#LEVEL_FATAL},
	 *     {@link LogUtils#LEVEL_ERROR}, {@link LogUtils#LEVEL_WARNING},
	 *     {@link LogUtils#LEVEL_INFO}, {@link LogUtils#LEVEL_DEBUG},
	 *     {@link LogUtils#LEVEL_TRACE}.
	 * @return true if the log level is enabled (like {@link Log#isInfoEnabled()}), false if it is
	 *     not.
	 */
	public static boolean isLoggable(final Log log, final int level) {
		switch (level) {
			case LEVEL_OFF:
				return false;
			case LEVEL_FATAL:
				return log.isFatalEnabled();
			case LEVEL_ERROR:
				return log.isErrorEnabled();
			case LEVEL_WARNING:
				return log.isWarnEnabled();
			case LEVEL_INFO:
				return log.isInfoEnabled();
			case LEVEL_DEBUG:
				return log.isDebugEnabled();
			case LEVEL_TRACE:
				return log.isTraceEnabled();
			// Any number outside 0 to 6 counts as not loggable.
			default:
				return false;
		}
	}

	/**
	 * Logs an event on a given {@link Log} with a given loglevel.
	 * @param log the Log.
	 * @param level the log level.
	 * @param message the message of the log event, may be null if throwable is not.
	 * @param throwable the exception.
	 */
	public static void log(final Log log, final int level, final String message, final Throwable throwable) {
		switch (level) {
			case LEVEL_FATAL:
				log.fatal(message, throwable);
				break;
			case LEVEL_ERROR:
				log.error(message, throwable);
				break;
			case LEVEL_WARNING:
				log.warn(message, throwable);
				break;
			case LEVEL_INFO:
				log.info(message, throwable);
				break;
			case LEVEL_DEBUG:
				log.debug(message, throwable);
				break;
			case LEVEL_TRACE:
				log.trace(message, throwable);
				break;
			// LEVEL_OFF and unknown numbers are logged at warn level rather than dropped.
			default:
				log.warn(message, throwable);
				break;
		}
	}

	/**
	 * Retrieves the maximum level that is enabled for a given {@link Log}.
	 * @param log the Log.
	 * @return the maximum level: one of {@link LogUtils#LEVEL_OFF}, {@link LogUtils#LEVEL_FATAL},
	 *     {@link LogUtils#LEVEL_ERROR}, {@link LogUtils#LEVEL_WARNING},
	 *     {@link LogUtils#LEVEL_INFO}, {@link LogUtils#LEVEL_DEBUG},
	 *     {@link LogUtils#LEVEL_TRACE}.
	 */
	public static int getLogLevel(final Log log) {
		// Checks from most to least verbose and returns the first enabled level. For example, a
		// log with info on and debug off yields LEVEL_INFO (4).
		if (log.isTraceEnabled()) {
			return LEVEL_TRACE;
		} else if (log.isDebugEnabled()) {
			return LEVEL_DEBUG;
		} else if (log.isInfoEnabled()) {
			return LEVEL_INFO;
		} else if (log.isWarnEnabled()) {
			return LEVEL_WARNING;
		} else if (log.isErrorEnabled()) {
			return LEVEL_ERROR;
		} else if (log.isFatalEnabled()) {
			return LEVEL_FATAL;
		}
		return LEVEL_OFF;
	}

	/**
	 * Level names shorter than this are right-padded with spaces so that columns line up. INFO
	 * gains three spaces, SEVERE gains one, and WARNING stays as is.
	 */
	private static final int LEVEL_NAME_SIZE = 7;

	/**
	 * Formats a log event to be written to a destination.
	 * @param record the log event to format.
	 * @param logTimestampFormat the format of the timestamp.
	 * @param logMessageFormat the format of the log message, containing substitution variables
	 *     like {@code ${level}} and others. The following variables are available: {@code time}
	 *     (formatted timestamp of the event), {@code level} (the {@link Level} of the event, like
	 *     {@code SEVERE}), {@code message} (the message of the event), {@code logger} (logger
	 *     name), {@code thread} (the name of the thread emitting the event).
	 * @param printStackTraces if true a stack trace will be written if present to the destination
	 *     writer.
	 * @param destination the destination to write the formatted log event. Will not be flushed,
	 *     closed, etc.
	 * @throws IOException on errors.
	 */
	public static void format(final LogRecord record, final FastDateFormat logTimestampFormat, final String logMessageFormat,
			final boolean printStackTraces,
			final Writer destination) throws IOException {

		final Map<String, String> vars = SERCollectionUtils.newHashMap(5);

		vars.put("time", logTimestampFormat.format(new Date(record.getMillis())));

		String s = record.getLevel().getName();
		if (s.length() < LEVEL_NAME_SIZE) {
			final StrBuilder b = new StrBuilder(s);
			b.appendPadding(LEVEL_NAME_SIZE - s.length(), ' ');
			s = b.toString();
		}
		vars.put("level", s);

		// The raw message is used; record parameters are not substituted into it.
		vars.put("message", record.getMessage());
		vars.put("logger", record.getLoggerName());
		// This is the thread calling format. It is the emitting thread only when formatting
		// happens during the logging call.
		vars.put("thread", Thread.currentThread().getName());

		s = StrSubstitutor.replace(logMessageFormat, vars);
		destination.write(s);
		// Ends the entry with exactly one line separator unless the substituted text already ends
		// with one.
		if (!s.endsWith(SystemUtils.LINE_SEPARATOR)) {
			destination.write(SystemUtils.LINE_SEPARATOR);
		}
		if (printStackTraces) {
			Throwable e = record.getThrown();
			if (e != null) {
				PrintWriter w = null;
				try {
					// Closing the PrintWriter in finally pushes the trace out, while the
					// CloseShieldWriter wrapping keeps destination open, as the contract above
					// requires.
					w = new PrintWriter(new CloseShieldWriter(destination));
					e.printStackTrace(w);
				} finally {
					IOUtils.closeQuietly(w);
				}
			}
		}
	}

	/**
	 * Build a {@link Log} that sends messages to a number of other logs.
	 * @param useFirstEnabledOnly if true only the first enabled (first the logs parameter) will be
	 *     used, if false all logs will be used.
	 * @param logs the logs to chain.
	 * @return the log.
	 */
	public static Log compoundLog(final boolean useFirstEnabledOnly, final Log... logs) {
		return new CompoundLog(useFirstEnabledOnly, logs);
	}

	/**
	 * Build a {@link Log} that sends messages to a number of other logs, at any log level.
	 * @param logs the logs to chain.
	 * @return the log.
	 */
	public static Log compoundLog(final Log... logs) {
		return compoundLog(false, logs);
	}

	/**
	 * Closes a handler, if the argument is <code>null</code> nothing will be done. A
	 * {@link SecurityException} occurring on close is logged instead of thrown.
	 * @param handler
	 *           the handler or <code>null</code>.
	 */
	public static void closeQuietly(final Handler handler) {
		if (handler != null) {
			try {
				// Only SecurityException is caught and logged; other runtime exceptions from close
				// propagate.
				handler.close();
			} catch (final SecurityException e) {
				log.warn(e, e);
			}
		}
	}
}
