/*
 * Passes characters through to the wrapped writer and counts how often each given char sequence
 * occurs in the written text. Each Hit keeps its match position between calls, so a match split
 * across writes still counts. Every other write form ends in the ranged char-array write.
 */
package de.sytavia.sst.shared.io;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class CharSequenceCountingWriter extends FilterWriter {

	private static class Hit {

		char[] sequence;
		int nextTestIndex;
		int hitCount;

		Hit(char[] sequence) {
			this.sequence = sequence;
			this.hitCount = 0;
			this.nextTestIndex = 0;
		}

		public String toString() {
			return "\"" + new String(sequence) + "\", " + hitCount + " hits";
		}
	}

	private final Hit[] hits;

	public CharSequenceCountingWriter(Writer out, char[][] sequences) {
		super(out);
		hits = new Hit[sequences.length];
		for (int i = sequences.length - 1; i >= 0; i--) {
			hits[i] = new Hit(sequences[i]);
		}
	}

	@Override
	public synchronized void write(char[] chars, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			char c = chars[i];
			for (Hit hit : hits) {
				if (hit.sequence[hit.nextTestIndex] == c) {
					// A completed match restarts at index 0, so occurrences never overlap: "aa" in
					// "aaa" counts once.
					if (++hit.nextTestIndex == hit.sequence.length) {
						hit.hitCount++;
						hit.nextTestIndex = 0;
					}
				} else {
					// Falls back to the longest start of the sequence that the input now ends
					// with, so "ab" is still found in "aab".
					int k = hit.nextTestIndex;
					while (k > 0 && !(hit.sequence[k - 1] == c
							&& Arrays.equals(hit.sequence, 0, k - 1, hit.sequence, hit.nextTestIndex - k + 1, hit.nextTestIndex))) {
						k--;
					}
					hit.nextTestIndex = k;
				}
			}
		}
		out.write(chars, off, len);
	}

	@Override
	public void write(char[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// The whole string is copied first, then off and len select the range within that copy.
		write(str.toCharArray(), off, len);
	}

	@Override
	public void write(int b) throws IOException {
		// The char cast keeps only the low 16 bits of b.
		write(new char[] { (char) b }, 0, 1);
	}

	public synchronized int[] getHits() {
		int[] result = new int[hits.length];
		for (int i = result.length - 1; i >= 0; i--) {
			result[i] = hits[i].hitCount;
		}
		return result;
	}

	/**
	 * Only the counts drop to zero; a partial match in progress keeps its position.
	 */
	public synchronized void clearHits() {
		for (Hit hit : hits) {
			hit.hitCount = 0;
		}
	}

}
