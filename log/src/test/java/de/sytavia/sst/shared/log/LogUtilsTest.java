/*
 * Checks the LogUtils helpers against logs that record their lines: compound logs, the mapping
 * between JDK and commons-logging levels, level queries, logging at a given level, and a writer
 * that logs each line it is given.
 */
package de.sytavia.sst.shared.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.jupiter.api.Test;

class LogUtilsTest {

	@Test // L3
	void compoundLogToAllOrTheFirstEnabled() {
		RecordingLog warnOnly = new RecordingLog(SimpleLog.LOG_LEVEL_WARN);
		RecordingLog all = new RecordingLog(SimpleLog.LOG_LEVEL_ALL);
		// Each call reaches every member log, and each member filters by its own level, so the
		// WARN log keeps only the error. isDebugEnabled is true because one member is enabled for
		// debug.
		Log both = LogUtils.compoundLog(warnOnly, all);
		both.info("i");
		both.error("e", null);
		assertTrue(both.isDebugEnabled());
		assertEquals(List.of("[ERROR] rec - e"), warnOnly.lines);
		assertEquals(List.of("[INFO] rec - i", "[ERROR] rec - e"), all.lines);

		RecordingLog first = new RecordingLog(SimpleLog.LOG_LEVEL_WARN);
		RecordingLog second = new RecordingLog(SimpleLog.LOG_LEVEL_ALL);
		// With true, a call goes only to the first member enabled for its level: debug reaches the
		// second log, while warn and fatal stay in the first.
		Log one = LogUtils.compoundLog(true, first, second);
		one.debug("d");
		one.warn("w");
		one.fatal("f", new RuntimeException());
		assertEquals(2, first.lines.size());
		assertEquals(List.of("[DEBUG] rec - d"), second.lines);

		// A compound log without members ignores calls and reports every level as disabled.
		Log none = LogUtils.compoundLog();
		none.fatal("x");
		assertFalse(none.isFatalEnabled());
	}

	@Test // L4
	void levelHelpers() {
		assertEquals(Level.SEVERE, LogUtils.toJdkLogLevel(LogUtils.LEVEL_FATAL));
		assertEquals(Level.FINEST, LogUtils.toJdkLogLevel(LogUtils.LEVEL_TRACE));
		// 9 is no known level, so the mapping returns null.
		assertNull(LogUtils.toJdkLogLevel(9));
		assertEquals(LogUtils.LEVEL_ERROR, LogUtils.toJclLogLevel(Level.SEVERE));
		assertEquals(LogUtils.LEVEL_INFO, LogUtils.toJclLogLevel(Level.CONFIG));
		assertEquals(LogUtils.LEVEL_TRACE, LogUtils.toJclLogLevel(Level.FINER));
		assertEquals(LogUtils.LEVEL_OFF, LogUtils.toJclLogLevel(Level.OFF));

		RecordingLog log = new RecordingLog(SimpleLog.LOG_LEVEL_INFO);
		assertEquals(LogUtils.LEVEL_INFO, LogUtils.getLogLevel(log));
		assertEquals(LogUtils.LEVEL_OFF, LogUtils.getLogLevel(new RecordingLog(SimpleLog.LOG_LEVEL_OFF)));
		// isLoggable is false for LEVEL_OFF and for an unknown value such as 42.
		assertTrue(LogUtils.isLoggable(log, LogUtils.LEVEL_WARNING));
		assertFalse(LogUtils.isLoggable(log, LogUtils.LEVEL_DEBUG));
		assertFalse(LogUtils.isLoggable(log, LogUtils.LEVEL_OFF));
		assertFalse(LogUtils.isLoggable(log, 42));
		LogUtils.log(log, LogUtils.LEVEL_ERROR, "e", null);
		LogUtils.log(log, LogUtils.LEVEL_DEBUG, "d", null);
		LogUtils.log(log, LogUtils.LEVEL_OFF, "off", null);
		// The debug message is filtered at INFO, and the LEVEL_OFF message is expected at WARN.
		assertEquals(List.of("[ERROR] rec - e", "[WARN] rec - off"), log.lines);
	}

	@Test // L5
	void writtenLinesGoToTheLog() {
		RecordingLog log = new RecordingLog(SimpleLog.LOG_LEVEL_ALL);
		PrintWriter w = new PrintWriter(new LogWriter(log, LogUtils.LEVEL_DEBUG));
		// Each newline ends one log entry, and the last line, which has no newline, is logged when
		// the writer is closed.
		w.print("one\ntwo\nthree");
		w.close();
		assertEquals(List.of("[DEBUG] rec - one", "[DEBUG] rec - two", "[DEBUG] rec - three"), log.lines);
	}
}
