/*
 * Splits written characters at each newline and passes every completed line, without its newline,
 * to the subclass's writeLine; a trailing partial line is passed on flush or close.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Writer;

public abstract class LineWriter extends Writer {

	private final StringBuilder buffer = new StringBuilder();

	protected abstract void writeLine(String line) throws IOException;

	@Override
	public void close() throws IOException {
		flush();
	}

	/**
	 * force makes an empty buffer count as a line, so "a\n\nb" yields "a" and then "", while "b"
	 * waits for flush. flush passes false and skips an empty remainder.
	 */
	private void writeLine(boolean force) throws IOException {
		if (this.buffer.length() > 0 || force) {
			this.writeLine(this.buffer.toString());
			this.buffer.delete(0, this.buffer.length());
		}
	}

	@Override
	public void write(char[] input, int offset, int length) throws IOException {
		int maxOffset = offset + length;
		for (int i = offset; i < maxOffset; i++) {
			char c = input[i];
			if (c == '\n') {
				this.writeLine(true);
			} else {
				buffer.append(c);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		this.writeLine(false);
	}

}
