/*
 * Forwards every write and append to the wrapped writer and keeps a running total of the
 * characters passed through, which getCharacterCount returns.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.output.ProxyWriter;

public class CountingWriter extends ProxyWriter {

	/**
	 * Read and changed only under this object's lock, through the synchronized methods; it is a
	 * long, so totals beyond the int range are kept.
	 */
	private long count;

	public CountingWriter(Writer wrappee) {
		super(wrappee);
	}

	public synchronized long getCharacterCount() {
		return count;
	}

	protected synchronized void resetCount() {
		count = 0;
	}

	protected synchronized long incrementCount(int characters) throws IOException {
		return count += characters;
	}

	/**
	 * Each method counts only after the delegate call returns, so a write that throws leaves the
	 * count unchanged.
	 */
	@Override
	public Writer append(char c) throws IOException {
		super.append(c);
		incrementCount(1);
		return this;
	}

	@Override
	public Writer append(CharSequence csq) throws IOException {
		super.append(csq);
		// A null sequence is written as "null".
		incrementCount((csq == null ? "null" : csq).length());
		return this;
	}

	@Override
	public Writer append(CharSequence csq, int start, int end) throws IOException {
		super.append(csq, start, end);
		// Counts end - start chars; with start 2 and end 5 this adds 3.
		incrementCount(end - start);
		return this;
	}

	@Override
	public void write(char[] chr) throws IOException {
		super.write(chr);
		incrementCount(chr.length);
	}

	@Override
	public void write(char[] chr, int off, int len) throws IOException {
		super.write(chr, off, len);
		incrementCount(len);
	}

	@Override
	public void write(int c) throws IOException {
		super.write(c);
		incrementCount(1);
	}

	@Override
	public void write(String str) throws IOException {
		super.write(str);
		incrementCount(str.length());
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		super.write(str, off, len);
		incrementCount(len);
	}

}
