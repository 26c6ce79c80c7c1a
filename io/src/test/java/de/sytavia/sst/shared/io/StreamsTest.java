/*
 * Exercises the stream and reader wrappers through small strings. The wrappers covered are
 * concatenation, read limits, pre-buffering, key replacement, character-to-byte encoding, mark
 * support, random data and close shielding. Each case reads the result back to the end through
 * commons-io helpers and compares the text or the counts.
 */
package de.sytavia.sst.shared.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StreamsTest {

	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(UTF_8));
	}

	/**
	 * Reads the stream to its end and decodes the bytes as UTF-8.
	 */
	private static String text(InputStream in) throws IOException {
		return new String(IOUtils.toByteArray(in), UTF_8);
	}

	@Test // I1
	void concatenates() throws IOException {
		// The empty middle stream adds nothing and does not end the concatenation early.
		assertEquals("abcd", text(new CompoundInputStream(bytes("ab"), bytes(""), bytes("cd"))));
		assertEquals("abcd", IOUtils.toString(new CompoundReader(new StringReader("a"), new StringReader("bcd"))));
		// A reader with no parts reports end of stream at once and returns 0 for a zero-length
		// read.
		CompoundReader empty = new CompoundReader();
		assertEquals(-1, empty.read());
		assertEquals(0, empty.read(new char[1], 0, 0));
	}

	@Test // I2
	void capsReads() throws IOException {
		assertEquals("abc", text(new LimitedInputStream(bytes("abcdef"), 3)));
		// With a limit of 4, the first skip of 2 succeeds, but the skip of 5 moves only the
		// remaining 2. After that, read returns -1 although the source still holds "ef".
		LimitedInputStream in = new LimitedInputStream(bytes("abcdef"), 4);
		assertEquals(2, in.skip(2));
		assertEquals(2, in.skip(5));
		assertEquals(-1, in.read());
		// The single read of 'a' counts toward the limit of 4, so only "bcd" remains.
		LimitedReader r = new LimitedReader(new StringReader("abcdef"), 4);
		assertEquals('a', r.read());
		assertEquals("bcd", IOUtils.toString(r));
		assertFalse(r.markSupported());
		// mark fails with an exception instead of being ignored.
		assertThrows(UnsupportedOperationException.class, () -> r.mark(1));
		assertEquals("ab", IOUtils.toString(new LimitedReader(new StringReader("ab"), 10)));
	}

	@Test // I3
	void preBuffers() throws IOException {
		BufferableInputStream small = new BufferableInputStream(bytes("abc"), 8);
		// tryLoad returns true when the whole source fits the buffer size, such as 3 bytes in 8.
		// It returns false for 6 bytes in 4, yet reading still yields every byte, so the buffered
		// part and the rest are joined.
		assertTrue(small.tryLoad());
		assertEquals("abc", text(small));
		BufferableInputStream large = new BufferableInputStream(bytes("abcdef"), 4);
		assertFalse(large.tryLoad());
		assertEquals("abcdef", text(large));
		large.close();

		BufferableReader reader = new BufferableReader(new StringReader("abcdef"), 3);
		assertFalse(reader.tryLoad());
		assertEquals("abcdef", IOUtils.toString(reader));
		BufferableReader whole = new BufferableReader(new StringReader("ab"), 3);
		assertTrue(whole.tryLoad());
		assertEquals("ab", IOUtils.toString(whole));
		whole.close();

		// A drained buffer is loaded again from its start.
		BufferableInputStream again = new BufferableInputStream(bytes("abcdef"), 3);
		byte[] b = new byte[3];
		again.tryLoad();
		assertEquals(3, again.read(b));
		again.tryLoad();
		assertEquals("def", text(again));
		BufferableReader reloaded = new BufferableReader(new StringReader("abcdef"), 3);
		char[] c = new char[3];
		reloaded.tryLoad();
		assertEquals(3, reloaded.read(c));
		reloaded.tryLoad();
		assertEquals("def", IOUtils.toString(reloaded));
	}

	@Test
	void bufferableCloseClosesAllAndKeepsTheFirstFailure() {
		IOException inner = new IOException("inner");
		BufferableInputStream in = new BufferableInputStream(new InputStream() {
			@Override
			public int read() {
				return -1;
			}

			@Override
			public void close() throws IOException {
				throw inner;
			}
		}, 2);
		// The exception thrown by the wrapped stream's close reaches the caller as the same
		// instance, not wrapped.
		assertSame(inner, assertThrows(IOException.class, in::close));
	}

	@Test // I7
	void replacesLongestKeyFirst() throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("ab", "X");
		map.put("abcd", "Y");
		// The buffer of 3 is shorter than the longest key of 4. "abcd" becomes Y because the
		// longest key wins. In "abce" the longer key fails at 'e', so "ab" becomes X and "ce"
		// passes through. The last "ab" becomes X, which makes 2 hits for "ab", 1 for "abcd" and 3
		// in total. A key never seen gives -1.
		ReplacingReader r = new ReplacingReader(new StringReader("abcd abce ab"), 3, map);
		assertEquals("Y Xce X", IOUtils.toString(r));
		assertEquals(2, r.getOccurrences("ab"));
		assertEquals(1, r.getOccurrences("abcd"));
		assertEquals(-1, r.getOccurrences("zz"));
		assertEquals(3, r.getTotalOccurrences());

		Map<byte[], byte[]> bmap = new LinkedHashMap<>();
		bmap.put("ab".getBytes(UTF_8), "X".getBytes(UTF_8));
		bmap.put("abcd".getBytes(UTF_8), "Y".getBytes(UTF_8));
		ReplacingInputStream in = new ReplacingInputStream(bytes("abcd abce ab"), 3, bmap);
		assertEquals("Y Xce X", text(in));
		// The lookup succeeds with an array other than the map key but of equal content, so
		// occurrences are found by content.
		assertEquals(2, in.getOccurrences("ab".getBytes(UTF_8)));
		assertEquals(3, in.getTotalOccurrences());
	}

	@Test
	void partialMatchBeyondAShorterKeyIsReplayed() throws IOException {
		// "bbc" matches the start of "bbcb" but ends on 'c': "b" is replaced and "bc" read again.
		assertEquals("cc", IOUtils.toString(new ReplacingReader(new StringReader("bbcc"), 2, Map.of("b", "", "bbcb", "X"))));
		Map<byte[], byte[]> bmap = new LinkedHashMap<>();
		bmap.put("b".getBytes(UTF_8), new byte[0]);
		bmap.put("bbcb".getBytes(UTF_8), "X".getBytes(UTF_8));
		assertEquals("cc", text(new ReplacingInputStream(bytes("bbcc"), 2, bmap)));
	}

	@Test // I8
	void encodesCharactersToBytes() throws IOException {
		// 'ü' and 'ß' take 2 bytes in UTF-8 and '€' takes 3, so with a buffer of 4 the chunk ends
		// often fall inside a character's encoding.
		String s = "gr\u00fc\u00dfe \u20ac".repeat(20);
		assertEquals(s, text(new ReaderInputStream(new StringReader(s), UTF_8, 4)));
		// The chunk read ends inside a surrogate pair, whose first half waits for the second.
		assertEquals("abc\uD83D\uDE00", text(new ReaderInputStream(new StringReader("abc\uD83D\uDE00"), UTF_8, 4)));
		ReaderInputStream empty = new ReaderInputStream(new StringReader(""), UTF_8);
		assertEquals(-1, empty.read());
	}

	@Test // I9
	void marksAndResetsAnyStream() throws IOException {
		MarkSupportingInputStream in = new MarkSupportingInputStream(bytes("abcdef"));
		assertTrue(in.markSupported());
		assertEquals('a', in.read());
		// Only one mark may be set at a time; a second mark before reset fails.
		in.mark(3);
		assertThrows(IllegalStateException.class, () -> in.mark(3));
		byte[] b = new byte[2];
		assertEquals(2, in.read(b));
		// reset replays the 2 bytes read since the mark and clears the mark, so a further reset
		// fails and reading continues from 'b'.
		in.reset();
		assertThrows(IllegalStateException.class, in::reset);
		assertEquals("bcdef", text(in));
	}

	@Test // I14
	void randomData() throws IOException {
		byte[] b = new byte[64];
		// A bulk read fills the whole array, and a single read returns a non-negative byte value.
		assertEquals(64, new RandomInputStream().read(b));
		assertTrue(new RandomInputStream().read() >= 0);
		char[] c = new char[200];
		// The lower bound is inclusive and the upper bound exclusive, so only 'a', 'b' and 'c' may
		// appear.
		assertEquals(200, new RandomReader('a', 'd').read(c));
		for(char x : c) {
			assertTrue(x >= 'a' && x < 'd', String.valueOf(x));
		}
	}

	@Test // I13 (reader side)
	void closeShieldReaderKeepsTheWrappedOneOpen() throws IOException {
		Reader wrapped = new StringReader("ab");
		new CloseShieldReader(wrapped).close();
		// The wrapped reader still reads after the shield is closed.
		assertEquals('a', wrapped.read());
	}
}
