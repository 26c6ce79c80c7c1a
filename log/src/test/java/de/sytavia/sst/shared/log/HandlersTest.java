/*
 * Checks the logging handlers by publishing hand-built records. WriterHandler with
 * PatternedFormatter writes head, lines and tail to a StringWriter. JCLHandler maps JDK levels
 * onto a commons-logging log that records its lines. Handler references and LogUtils close
 * handlers.
 */
package de.sytavia.sst.shared.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.jupiter.api.Test;

class HandlersTest {

	private static final String NL = SystemUtils.LINE_SEPARATOR;

	/**
	 * Every record carries the logger name "a.b", and t may be null for a record without a
	 * throwable.
	 */
	private static LogRecord record(Level level, String message, Throwable t) {
		LogRecord r = new LogRecord(level, message);
		r.setLoggerName("a.b");
		r.setThrown(t);
		return r;
	}

	@Test // L1
	void writerHandlerWithPatternedFormatter() {
		StringWriter out = new StringWriter();
		// The level is padded to 7 characters, as in "INFO   " and "SEVERE ". With true as the
		// last argument, the stack trace follows the line. The head comes before the first record,
		// the tail is written on close, and a record published after close is dropped.
		PatternedFormatter f = new PatternedFormatter("${level}|${logger}|${message}|${thread}", null, true) {
			@Override
			public String getHead(Handler h) {
				return "HEAD" + NL;
			}

			@Override
			public String getTail(Handler h) {
				return "TAIL" + NL;
			}
		};
		WriterHandler h = new WriterHandler(out, f);
		h.publish(record(Level.INFO, "hi", null));
		h.publish(record(Level.SEVERE, "bad", new IllegalStateException("boom")));
		h.close();
		h.publish(record(Level.INFO, "after", null));
		String s = out.toString();
		String thread = Thread.currentThread().getName();
		assertTrue(s.startsWith("HEAD" + NL + "INFO   |a.b|hi|" + thread + NL + "SEVERE |a.b|bad|" + thread + NL
				+ "java.lang.IllegalStateException: boom"), s);
		assertTrue(s.endsWith("TAIL" + NL), s);
		assertFalse(s.contains("after"));
	}

	@Test
	void formatterTimeAndNoStackTraceByDefault() {
		PatternedFormatter f = new PatternedFormatter("${time} ${level}", "yyyy", false);
		LogRecord r = record(Level.WARNING, "x", new RuntimeException());
		r.setMillis(0);
		// The expected year is formatted the same way from millisecond 0, so it matches whatever
		// time zone applies. With false as the last argument, the thrown exception is left out.
		String year = org.apache.commons.lang3.time.FastDateFormat.getInstance("yyyy").format(0L);
		assertEquals(year + " WARNING" + NL, f.format(r));
	}

	@Test
	void handlerWritesHeadOnCloseAndSkipsAFailingRecord() {
		StringWriter out = new StringWriter();
		WriterHandler h = new WriterHandler(out, new Formatter() {
			@Override
			public String format(LogRecord record) {
				if(record.getMessage().equals("fail")) {
					throw new IllegalStateException();
				}
				return record.getMessage();
			}

			@Override
			public String getHead(Handler h) {
				return "[";
			}

			@Override
			public String getTail(Handler h) {
				return "]";
			}
		});
		h.setErrorManager(new java.util.logging.ErrorManager() {
			@Override
			public synchronized void error(String msg, Exception ex, int code) {
			}
		});
		// The failing format goes to the silenced error manager and writes nothing, not even the
		// head.
		h.publish(record(Level.INFO, "fail", null));
		assertEquals("", out.toString());
		// Raising the level to WARNING filters the INFO record.
		h.setLevel(Level.WARNING);
		h.publish(record(Level.INFO, "low", null));
		h.close();
		// Closing twice writes the head and the tail only once, giving "[]".
		h.close();
		assertEquals("[]", out.toString());
	}

	@Test // L2
	void jclHandlerMapsLevels() {
		RecordingLog log = new RecordingLog(SimpleLog.LOG_LEVEL_DEBUG);
		JCLHandler h = new JCLHandler() {
			@Override
			protected Log getLog(String loggerName) {
				assertEquals("a.b", loggerName);
				return log;
			}
		};
		// FINE maps to DEBUG, WARNING to WARN and SEVERE to ERROR. The expected lines hold nothing
		// for the FINEST, CONFIG and nameless records, and the parameter is formatted into "p=7".
		h.publish(record(Level.FINEST, "trace", null));
		h.publish(record(Level.FINE, "debug", null));
		h.publish(record(Level.INFO, "info", null));
		h.publish(record(Level.WARNING, "warn", null));
		h.publish(record(Level.SEVERE, "error", null));
		h.publish(record(Level.CONFIG, "config", null));
		LogRecord r = new LogRecord(Level.INFO, "p={0}");
		r.setParameters(new Object[] {7});
		r.setLoggerName("a.b");
		h.publish(r);
		r = new LogRecord(Level.INFO, "nameless");
		h.publish(r);
		assertEquals(List.of("[DEBUG] rec - debug", "[INFO] rec - info", "[WARN] rec - warn", "[ERROR] rec - error",
				"[INFO] rec - p=7"), log.lines);
	}

	@Test // L6
	void closingHandlers() {
		StringWriter out = new StringWriter();
		WriterHandler h = new WriterHandler(out, new PatternedFormatter());
		// Closing the reference closes the handler, after which even SEVERE is not loggable.
		try(AutoCloseableHandlerReference<WriterHandler> ref = new AutoCloseableHandlerReference<>(h)) {
			assertSame(h, ref.get());
		}
		assertFalse(h.isLoggable(record(Level.SEVERE, "x", null)));
		// An empty reference closes without effect. closeQuietly accepts null and swallows the
		// SecurityException from close.
		new AutoCloseableHandlerReference<>().close();
		LogUtils.closeQuietly((Handler) null);
		Handler refusing = new JCLHandler() {
			@Override
			public void close() {
				throw new SecurityException("no");
			}
		};
		LogUtils.closeQuietly(refusing);
	}
}
