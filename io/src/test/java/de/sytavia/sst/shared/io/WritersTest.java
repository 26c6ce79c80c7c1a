/*
 * Checks the writer and output-stream wrappers by writing short strings and inspecting the target
 * and the counters. The wrappers covered count characters, fire a threshold, spill to a temporary
 * file, count sequences, split text into lines, copy to a branch and shield close.
 */
package de.sytavia.sst.shared.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WritersTest {

	@Test // I4
	void countsAndFiresTheThresholdOnce() throws IOException {
		StringWriter out = new StringWriter();
		CountingWriter c = new CountingWriter(out);
		c.write("abc");
		// append with the range 1 to 3 adds "gh", so the count runs 3, 6, 8 and then 9 after 'i'.
		c.append('d').append("ef").append("xghx", 1, 3);
		c.write(new char[] {'i'});
		assertEquals(9, c.getCharacterCount());
		assertEquals("abcdefghi", out.toString());

		int[] fired = new int[1];
		ThresholdingFileWriter t = new ThresholdingFileWriter(new StringWriter(), 3) {
			@Override
			protected void thresholdReached() {
				fired[0]++;
			}
		};
		// The threshold fires only when the count goes past 3. Exactly 3 characters do not fire
		// it, the fourth does, and later writes do not fire it again until resetCount, after which
		// "abcd" fires it a second time.
		t.write("abc");
		assertEquals(0, fired[0]);
		t.write('d');
		t.write("ef");
		assertEquals(1, fired[0]);
		t.resetCount();
		t.write("abcd");
		assertEquals(2, fired[0]);
	}

	@Test // I5
	void spillsToATemporaryFile(@TempDir File dir) throws IOException {
		// Three characters stay in memory, but reaching 8 characters against a threshold of 5
		// creates one file in the directory. newReader returns everything written so far, and
		// close deletes the file.
		DeferredFileWriter w = new DeferredFileWriter(5, "spill", ".txt", dir);
		w.write("abc");
		assertEquals("abc", IOUtils.toString(w.newReader()));
		assertEquals(0, dir.list().length);
		w.write("defgh");
		assertEquals(1, dir.list().length);
		w.write("i");
		assertEquals("abcdefghi", IOUtils.toString(w.newReader()));
		w.close();
		assertEquals(0, dir.list().length);
	}

	@Test // I6
	void countsSequences() throws IOException {
		StringWriter out = new StringWriter();
		// Each sequence is counted on its own, so every 'b' of "ab" also counts for "b". "abxabb"
		// gives 2 and 3, and the counts keep running across writes until clearHits sets them to 0.
		CharSequenceCountingWriter w = new CharSequenceCountingWriter(out, new char[][] {"ab".toCharArray(), "b".toCharArray()});
		w.write("abxabb");
		assertArrayEquals(new int[] {2, 3}, w.getHits());
		w.append("ab").write('b');
		assertArrayEquals(new int[] {3, 5}, w.getHits());
		w.clearHits();
		w.write("ab".toCharArray());
		assertArrayEquals(new int[] {1, 1}, w.getHits());
		assertEquals("abxabbabbab", out.toString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// In "aaab-aab", "aa" matches at 0 and, without overlap, next at 5. "aab" fails from 0 at
		// the third 'a' but is still found from 1, and again at 5.
		ByteSequenceCountingOutputStream o = new ByteSequenceCountingOutputStream(bytes, new byte[][] {"aa".getBytes(UTF_8), "aab".getBytes(UTF_8)});
		o.write("aaab-aab".getBytes(UTF_8));
		// Occurrences do not overlap, and a failed start does not hide the next one.
		assertArrayEquals(new int[] {2, 2}, o.getHits());
		assertEquals("aaab-aab", bytes.toString(UTF_8));
		CharSequenceCountingWriter again = new CharSequenceCountingWriter(new StringWriter(), new char[][] {"aab".toCharArray()});
		again.write("aaab");
		assertArrayEquals(new int[] {1}, again.getHits());
	}

	@Test // I12
	void writtenTextAsLines() throws IOException {
		List<String> lines = new ArrayList<>();
		LineWriter w = new LineWriter() {
			@Override
			protected void writeLine(String line) {
				lines.add(line);
			}
		};
		// Lines are split at '\n' only, so "a\r" keeps its '\r', and two newlines in a row give an
		// empty line.
		w.write("a\r\nb\n\nc");
		assertEquals(List.of("a\r", "b", ""), lines);
		// The trailing "c" has no newline and is emitted only on close; a flush after close adds
		// nothing.
		w.close();
		assertEquals(List.of("a\r", "b", "", "c"), lines);
		w.flush();
		assertEquals(4, lines.size());
	}

	@Test // I13
	void teeCopiesToTheBranch() throws IOException {
		boolean[] closed = new boolean[2];
		StringWriter main = new StringWriter();
		StringWriter branch = new StringWriter() {
			@Override
			public void close() {
				closed[1] = true;
			}
		};
		// The third argument decides whether close also closes the branch. A null branch is
		// allowed, and writes then reach only the main writer.
		Writer w = new TeeWriter(main, branch, false);
		w.write("ab");
		w.append('c');
		w.close();
		assertEquals("abc", main.toString());
		assertEquals("abc", branch.toString());
		assertFalse(closed[1]);
		new TeeWriter(main, branch, true).close();
		assertTrue(closed[1]);
		new TeeWriter(main, null, true).write("d");
		assertEquals("abcd", main.toString());

		Writer shielded = new StringWriter() {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		new CloseShieldWriter(shielded).close();
		// Closing the shield does not close the wrapped writer.
		assertFalse(closed[0]);
	}
}
