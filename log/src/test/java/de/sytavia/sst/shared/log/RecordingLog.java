package de.sytavia.sst.shared.log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * A commons-logging log at a given level that keeps what it writes.
 */
class RecordingLog extends SimpleLog {
	final List<String> lines = new ArrayList<>();

	RecordingLog(int level) {
		super("rec");
		setLevel(level);
	}

	@Override
	protected void write(StringBuffer buffer) {
		lines.add(buffer.toString());
	}
}
