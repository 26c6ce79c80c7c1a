package de.sytavia.sst.shared.log;

import de.sytavia.sst.shared.io.LineWriter;

import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * {@link java.io.Writer} that sends each written line to a log.
 */
public class LogWriter extends LineWriter {

	private final Log log;
	private final int level;

	/**
	 * Constructor.
	 * @param log the Log.
	 * @param level the level, one of {@link LogUtils#LEVEL_OFF},
	 *     {@link LogUtils#LEVEL_FATAL}, {@link LogUtils#LEVEL_ERROR},
	 *     {@link LogUtils#LEVEL_WARNING}, {@link LogUtils#LEVEL_INFO},
	 *     {@link LogUtils#LEVEL_DEBUG}, {@link LogUtils#LEVEL_TRACE}.
	 */
	public LogWriter(final Log log, final int level) {
		this.log = log;
		this.level = level;
	}

	/**
	 * Called once per completed line and logged without a throwable. LEVEL_OFF or an unknown level
	 * ends up at warn, per LogUtils.log.
	 */
	@Override
	protected void writeLine(final String line) throws IOException {
		LogUtils.log(this.log, this.level, line, null);
	}

}
