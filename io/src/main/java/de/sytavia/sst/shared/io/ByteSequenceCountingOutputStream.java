/*
 * Passes bytes through to the wrapped stream and counts how often each given byte sequence occurs
 * in everything written. Each sequence has a Hit that keeps its match position between write
 * calls, so a match split across two writes still counts. The array and single-byte writes both go
 * through the ranged write. getHits returns the counts in the order the sequences were passed to
 * the constructor.
 */
package de.sytavia.sst.shared.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ByteSequenceCountingOutputStream extends FilterOutputStream {

	private static class Hit {

		byte[] sequence;
		int nextTestIndex;
		int hitCount;

		Hit(byte[] sequence) {
			this.sequence = sequence;
			this.hitCount = 0;
			this.nextTestIndex = 0;
		}

		public String toString() {
			return "\"" + new String(sequence) + "\", " + hitCount + " hits";
		}
	}

	private final Hit[] hits;

	public ByteSequenceCountingOutputStream(OutputStream out, byte[][] sequences) {
		super(out);
		hits = new Hit[sequences.length];
		for (int i = sequences.length - 1; i >= 0; i--) {
			hits[i] = new Hit(sequences[i]);
		}
	}

	@Override
	public synchronized void write(byte[] bytes, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			byte b = bytes[i];
			for (Hit hit : hits) {
				if (hit.sequence[hit.nextTestIndex] == b) {
					// After a full match the index goes back to 0, so occurrences never overlap:
					// "aa" in "aaa" counts once.
					if (++hit.nextTestIndex == hit.sequence.length) {
						hit.hitCount++;
						hit.nextTestIndex = 0;
					}
				} else {
					// Falls back to the longest start of the sequence that the input now ends
					// with, so "ab" is still found in "aab".
					int k = hit.nextTestIndex;
					while (k > 0 && !(hit.sequence[k - 1] == b
							&& Arrays.equals(hit.sequence, 0, k - 1, hit.sequence, hit.nextTestIndex - k + 1, hit.nextTestIndex))) {
						k--;
					}
					hit.nextTestIndex = k;
				}
			}
		}
		out.write(bytes, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized int[] getHits() {
		int[] result = new int[hits.length];
		for (int i = result.length - 1; i >= 0; i--) {
			result[i] = hits[i].hitCount;
		}
		return result;
	}

	/**
	 * Only the counts are reset; a partial match in progress keeps its position.
	 */
	public synchronized void clearHits() {
		for (Hit hit : hits) {
			hit.hitCount = 0;
		}
	}

}
