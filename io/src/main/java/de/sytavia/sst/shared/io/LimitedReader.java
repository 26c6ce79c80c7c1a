/*
 * Caps the number of characters readable from a wrapped reader. Only characters actually delivered
 * are counted, so end of stream from the wrapped reader leaves the allowance as it was. Marking is
 * refused.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.input.ProxyReader;

public class LimitedReader extends ProxyReader {
	private long limit;

	public LimitedReader(Reader wrappee, long limit) {
		super(wrappee);
		this.limit = limit;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public synchronized void mark(int readAheadLimit) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized int read() throws IOException {
		if (limit <= 0) return -1;
		int n = super.read();
		if (n >= 0) limit--;
		return n;
	}

	@Override
	public int read(char[] chr) throws IOException {
		return read(chr, 0, chr.length);
	}

	@Override
	public synchronized int read(char[] chr, int off, int len) throws IOException {
		if (limit <= 0) return -1;
		// Here len exceeds limit, so limit fits in an int; with limit 5 and len 8 the wrapped
		// reader is asked for 5 characters.
		if (len > limit) len = (int) limit;
		int n = super.read(chr, off, len);
		if (n > 0) limit -= n;
		return n;
	}
}
