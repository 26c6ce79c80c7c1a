/*
 * Bridges java.util.logging records into Commons Logging. Each record goes to the Log named after
 * the record's logger, and its JDK level selects the JCL method. flush and close do nothing
 * because the handler holds no resources of its own.
 */
package de.sytavia.sst.shared.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link Handler} that uses JCL (Log Factory) to log.
 */
public class JCLHandler extends Handler {

	public JCLHandler() {
		super();
		setFormatter(new SimpleFormatter());
	}

	/**
	 * Looked up on every publish. Subclasses can override this to supply a different Log per
	 * logger name.
	 */
	protected Log getLog(final String loggerName) {
		return LogFactory.getLog(loggerName);
	}

	@Override
	public void publish(final LogRecord record) {
		final String s = record.getLoggerName();
		// Records without a logger name are dropped.
		if (StringUtils.isEmpty(s)) {
			return;
		}
		final Log log = getLog(s);
		final Level level = record.getLevel();
		// FINEST and FINER both map to trace. Levels not matched below, such as CONFIG, are
		// dropped silently.
		if (level == Level.FINEST || level == Level.FINER) {
			if (log.isTraceEnabled()) {
				// formatMessage only localizes and substitutes parameters, not the full
				// SimpleFormatter layout. The throwable is passed separately.
				log.trace(getFormatter().formatMessage(record), record.getThrown());
			}
		} else if (level == Level.FINE) {
			if (log.isDebugEnabled()) {
				log.debug(getFormatter().formatMessage(record), record.getThrown());
			}
		} else if (level == Level.INFO) {
			if (log.isInfoEnabled()) {
				log.info(getFormatter().formatMessage(record), record.getThrown());
			}
		} else if (level == Level.WARNING) {
			if (log.isWarnEnabled()) {
				log.warn(getFormatter().formatMessage(record), record.getThrown());
			}
		} else if (level == Level.SEVERE) {
			if (log.isErrorEnabled()) {
				log.error(getFormatter().formatMessage(record), record.getThrown());
			}
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
	}

}
