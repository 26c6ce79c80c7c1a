/*
 * Filters a byte stream, replacing configured byte sequences with their mapped bytes and counting
 * how often each sequence was replaced. The mappings are sorted so that sequences sharing a prefix
 * sit next to each other, and search narrows the range of candidates one byte at a time. read
 * consumes bytes while they extend some candidate. It then either emits the longest complete
 * match's replacement, or emits one byte and pushes the rest back so scanning resumes one byte
 * later. Bytes read ahead but not consumed are kept on a stack of slices of a mapping's old bytes
 * and are reread before the buffer.
 */
package de.sytavia.sst.shared.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;

public class ReplacingInputStream extends FilterInputStream {

	private enum State {
		READ, RETURN_ORIGINAL, RETURN_REPLACED
	}

	private static class Mapping implements Comparable<Mapping> {
		byte[] oldBytes;
		byte[] newBytes;
		int occurrences = 0;

		public Mapping(byte[] oldBytes, byte[] newBytes) {
			this.oldBytes = oldBytes;
			this.newBytes = newBytes;
		}

		@Override
		public String toString() {
			return new String(oldBytes) + " -> " + new String(newBytes);
		}

		@Override
		public int compareTo(Mapping o) {
			// Compares signed bytes, with a proper prefix sorting before its extensions, so {a}
			// comes before {a, b}; search relies on this same order.
			byte[] thisBytes = oldBytes, otherBytes = o.oldBytes;
			for (int i = 0; ; i++) {
				if (i == thisBytes.length) {
					return i == otherBytes.length ? 0 : -1;
				}
				if (i == otherBytes.length) {
					return 1;
				}
				int diff;
				if ((diff = thisBytes[i] - otherBytes[i]) != 0) return diff;
			}
		}
	}

	/**
	 * A pending slice [offset, limit) of a mapping's old bytes, standing for input already taken
	 * from the stream but not yet passed on.
	 */
	private static class MappingInput {
		Mapping mapping;
		int offset;
		int limit;

		MappingInput(Mapping mapping, int offset, int limit) {
			this.mapping = mapping;
			this.offset = offset;
			this.limit = limit;
		}

		boolean isEmpty() {
			return offset >= limit;
		}

		byte next() {
			return mapping.oldBytes[offset++];
		}

		void back() {
			this.offset--;
		}
	}

	private final Mapping[] mappings;
	private final byte[] buff;
	private int buffLimit;
	private int buffOffset;
	/**
	 * The top slice is reread first, and a slice is popped once it is fully consumed.
	 */
	private final Stack<MappingInput> mappingInputs = new Stack<>();
	private Mapping replacementMapping;
	private int replacementOffset;
	/**
	 * comparisonOffset counts the bytes matched so far. exactMatch is the last mapping fully
	 * matched during the scan, and so the longest one. currentMatch is a candidate sharing all
	 * matched bytes, and [lowMatch, highMatch) bounds the candidates.
	 */
	private int comparisonOffset;
	private int exactMatch;
	private int lowMatch;
	private int highMatch;
	private int currentMatch;
	private State state;
	private boolean eof;

	public ReplacingInputStream(InputStream in, Map<byte[], byte[]> replacements) {
		this(in, 8192, replacements);
	}

	public ReplacingInputStream(InputStream in, int bufferSize, Map<byte[], byte[]> replacements) {
		super(in);
		this.buff = new byte[bufferSize];
		this.mappings = new Mapping[replacements.size()];
		int n = 0;
		for (Map.Entry<byte[], byte[]> e : replacements.entrySet()) {
			this.mappings[n++] = new Mapping(e.getKey(), e.getValue());
		}
		Arrays.sort(this.mappings);
		this.state = State.READ;
		resetState();
	}

	private void resetState() {
		this.comparisonOffset = 0;
		this.exactMatch = -1;
		this.currentMatch = -1;
		this.lowMatch = 0;
		this.highMatch = this.mappings.length;
	}

	@Override
	public int read() throws IOException {
		byte[] buff = new byte[1];
		int n = read(buff, 0, 1);
		return n <= 0 ? n : buff[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int copiedByteCount = 0;
		read:
		while (len > 0) {
			if (this.state == State.RETURN_REPLACED) {
				byte[] replacementBytes = this.replacementMapping.newBytes;
				if (this.replacementOffset == replacementBytes.length) {
					this.state = State.READ;
					this.replacementMapping = null;
					this.replacementOffset = 0;
					continue;
				}
				b[off++] = replacementBytes[this.replacementOffset++];
				len--;
				copiedByteCount++;
				continue;
			}
			byte nextByte;
			boolean hasNextByte;
			MappingInput mappingInput;
			// consume bytes as long as they extend a possible match
			while (true) {
				if (!this.mappingInputs.isEmpty() && !(mappingInput = this.mappingInputs.peek()).isEmpty()) {
					nextByte = mappingInput.next();
					hasNextByte = true;
				} else {
					hasNextByte = false;
					mappingInput = null;
					if (this.state == State.RETURN_ORIGINAL) {
						break read;
					}
					if (!this.eof) {
						if ((this.buffLimit - this.buffOffset) == 0) {
							// Reads until at least one byte arrives or the stream ends, retrying
							// on zero-byte reads.
							while (true) {
								if ((this.buffLimit = this.in.read(this.buff, 0, this.buff.length)) < 0) {
									this.buffLimit = 0;
									this.eof = true;
								} else if (this.buffLimit <= 0) {
									continue;
								}
								break;
							}
							this.buffOffset = 0;
						}
					}
					// At end of input no byte is available, so the scan stops and the outcome
					// below is decided from what was matched.
					if (this.eof) {
						nextByte = 0;
					} else {
						nextByte = this.buff[this.buffOffset++];
						hasNextByte = true;
					}
				}
				if (hasNextByte && search(nextByte, this.comparisonOffset)) {
					if (mappingInput != null && mappingInput.isEmpty()) {
						this.mappingInputs.pop();
					}
					this.comparisonOffset++;
				} else {
					break;
				}
			}
			try {
				if (this.exactMatch >= 0) {
					// The byte that ended the scan is not part of the match, so it is stepped back
					// to be read again.
					if (mappingInput == null) {
						if (hasNextByte) {
							this.buffOffset--;
						}
					} else {
						mappingInput.back();
					}
					this.replacementMapping = this.mappings[this.exactMatch];
					this.replacementMapping.occurrences++;
					this.replacementOffset = 0;
					// Bytes matched beyond the replaced sequence are pushed back. With ab->X and
					// abcd->Y, input abce matches a, b and c, fails on e, emits X and then rescans
					// c followed by e.
					if (this.currentMatch != this.exactMatch && this.comparisonOffset > this.replacementMapping.oldBytes.length) {
						this.mappingInputs.push(new MappingInput(this.mappings[this.currentMatch], this.replacementMapping.oldBytes.length, this.comparisonOffset));
					}
					this.state = State.RETURN_REPLACED;
				} else if (this.currentMatch >= 0) {
					if (mappingInput == null) {
						if (hasNextByte) {
							this.buffOffset--;
						}
					} else {
						mappingInput.back();
					}
					mappingInput = new MappingInput(this.mappings[this.currentMatch], 0, this.comparisonOffset);
					b[off++] = mappingInput.next();
					len--;
					copiedByteCount++;
					if (!mappingInput.isEmpty()) {
						this.mappingInputs.push(mappingInput);
					}
				} else if (!hasNextByte) {
					break;
				} else {
					if (mappingInput != null && mappingInput.isEmpty()) {
						this.mappingInputs.pop();
					}
					b[off++] = nextByte;
					len--;
					copiedByteCount++;
				}
			} finally {
				// Each outcome starts a fresh match against all mappings.
				resetState();
			}
		}
		// -1 only when nothing could be copied into a non-empty request.
		return len > 0 && copiedByteCount == 0 ? -1 : copiedByteCount;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void mark(int readAheadLimit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long skip(long n) throws IOException {
		return IOUtils.skip(this, n);
	}

	public int getOccurences(byte[] target) {
		return getOccurrences(target);
	}

	/**
	 * Compares by content and returns -1 when the target is not a configured sequence.
	 */
	public int getOccurrences(byte[] target) {
		for (Mapping m : this.mappings) {
			if (Arrays.equals(m.oldBytes, target)) return m.occurrences;
		}
		return -1;
	}

	public int getTotalOccurences() {
		return getTotalOccurrences();
	}

	public int getTotalOccurrences() {
		int n = 0;
		for (Mapping m : this.mappings) {
			n += m.occurrences;
		}
		return n;
	}

	// narrows [lowMatch, highMatch) to the sorted mappings whose byte at the given level equals key
	private boolean search(byte key, int level) {
		byte[] a;
		int i, l, r, m = 0;
		boolean found = false;
		// Few candidates are scanned linearly. Otherwise a binary search finds one match, and the
		// range is widened from it in both directions.
		if ((this.highMatch - this.lowMatch) < 5) {
			int newLastMatch = 0;
			for (i = this.lowMatch; i < this.highMatch; i++) {
				a = this.mappings[i].oldBytes;
				if (level < a.length && a[level] == key) {
					if (!found) {
						found = true;
						this.lowMatch = i;
					}
					this.currentMatch = i;
					newLastMatch = i;
					if (level == a.length - 1) {
						this.exactMatch = i;
					}
				}
			}
			if (found) {
				// When nothing matches, the bounds stay as they were and only the false result
				// reports the failure.
				this.highMatch = newLastMatch + 1;
			}
		} else {
			l = this.lowMatch;
			r = this.highMatch - 1;
			while (l <= r) {
				m = (l + r) / 2;
				// Shorter sequences and smaller bytes lie left of the key, matching the order from
				// compareTo.
				if (level >= (a = this.mappings[m].oldBytes).length || key > a[level]) {
					l = m + 1;
				} else if (key < a[level]) {
					r = m - 1;
				} else {
					found = true;
					break;
				}
			}
			if (found) {
				i = m;
				// Walking outward sets exactMatch for a sequence ending at this level and shrinks
				// the bounds to the run of equal bytes.
				while (i >= this.lowMatch && (a = this.mappings[i].oldBytes).length > level && a[level] == key) {
					if (level == a.length - 1) {
						this.exactMatch = i;
					}
					this.currentMatch = i;
					i--;
				}
				if (i >= this.lowMatch) {
					this.lowMatch = i + 1;
				}
				i = m;
				while (i < this.highMatch && (a = this.mappings[i].oldBytes).length > level && a[level] == key) {
					if (level == a.length - 1) {
						this.exactMatch = i;
					}
					this.currentMatch = i;
					i++;
				}
				if (i < this.highMatch) {
					this.highMatch = i;
				}
			}
		}
		return found;
	}

}
