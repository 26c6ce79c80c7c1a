/*
 * Endless stream of pseudo-random bytes from a time-seeded Random; each read fills the whole
 * requested range and reports its length.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RandomInputStream extends InputStream {

	private final Random r = new Random(System.currentTimeMillis());
	private long randomValue;
	private byte octetNumber = 0;

	public RandomInputStream() {
		this.randomValue = r.nextLong();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int origLen = len;
		while (len > 0) {
			// Each long supplies eight bytes, lowest byte first, before a new one is drawn.
			if (octetNumber > 7) {
				randomValue = r.nextLong();
				octetNumber = 0;
			}
			b[off] = (byte) (randomValue & 0xff);
			randomValue >>= 8;
			octetNumber++;
			len--;
			off++;
		}
		return origLen;
	}

	@Override
	public int read() throws IOException {
		byte[] a = new byte[1];
		return read(a) == -1 ? -1 : a[0] & 0xff;
	}
}
