/*
 * Endless reader of pseudo-random characters from a time-seeded Random. For maxValue above
 * minValue, each character lies from minValue up to but excluding maxValue, and every read fills
 * the whole requested range.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Reader;
import java.util.Random;

public class RandomReader extends Reader {
	private final Random r;
	private long randomValue;
	private byte wordNumber;
	private final char minValue;
	private final int maxDelta;

	public RandomReader() {
		this('\uc350');
	}

	public RandomReader(char maxValue) {
		this((char) 0, maxValue);
	}

	public RandomReader(char minValue, char maxValue) {
		this.minValue = minValue;
		this.maxDelta = maxValue - minValue;
		this.r = new Random(System.currentTimeMillis());
		this.wordNumber = 0;
		this.randomValue = r.nextLong();
	}

	@Override
	public int read(char[] b, int off, int len) throws IOException {
		int origLen = len;
		while (len > 0) {
			// Each long supplies four 16-bit words before a new one is drawn.
			if (wordNumber > 3) {
				randomValue = r.nextLong();
				wordNumber = 0;
			}
			// The mask keeps the word non-negative. For example, minValue 'a' and maxValue 'd'
			// give maxDelta 3, and a word of 7 yields 'a' + 1 = 'b'.
			b[off] = (char) (minValue + ((randomValue & 0xffff) % maxDelta));
			randomValue >>= 16;
			wordNumber++;
			len--;
			off++;
		}
		return origLen;
	}

	@Override
	public int read() throws IOException {
		char[] a = new char[1];
		return read(a) == -1 ? -1 : a[0];
	}

	@Override
	public void close() throws IOException {
	}
}
