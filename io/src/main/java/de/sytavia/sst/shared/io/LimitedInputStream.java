/*
 * Caps how many bytes can be read from a wrapped stream: reads decrement a remaining-byte count,
 * and end of stream is reported once it reaches zero, even if the wrapped stream has more.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

public class LimitedInputStream extends ProxyInputStream {
	/**
	 * Bytes still allowed; subclasses can replace the value through setLimit.
	 */
	protected long limit;

	public LimitedInputStream(InputStream inputStream, long limit) {
		super(inputStream);
		this.limit = limit;
	}

	protected void setLimit(long limit) {
		this.limit = limit;
	}

	@Override
	public synchronized int read() throws IOException {
		if (limit <= 0) return -1;
		limit--;
		return in.read();
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (limit <= 0) return -1;
		// A request larger than the allowance is shortened, so limit 3 with len 10 asks the
		// wrapped stream for at most 3 bytes.
		if (len > limit) len = (int) limit;
		int n = in.read(b, off, len);
		limit -= n;
		return n;
	}

	@Override
	public int read(byte[] bts) throws IOException {
		return read(bts, 0, bts.length);
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		if (n > limit) {
			long remaining = limit;
			limit = 0;
			return in.skip(remaining);
		}
		limit -= n;
		return in.skip(n);
	}
}
