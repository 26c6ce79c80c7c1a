/*
 * Checks the text helpers through their output: splitting text into positioned elements, an
 * indenting writer, block-based line storage with tab expansion, an escaping codec, quotes, and
 * pattern keys that survive maps and XML. The elements helper drains an iterator and records the
 * position after each next call, so positions line up one to one with the elements.
 */
package de.sytavia.sst.shared.text;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.codec.DecoderException;
import org.junit.jupiter.api.Test;

class TextWritersTest {

	private static List<String> elements(TextElementIterator i, List<Integer> positions) {
		List<String> r = new ArrayList<>();
		while(i.hasNext()) {
			r.add(i.next());
			positions.add(i.getPosition());
		}
		return r;
	}

	@Test // T8
	void splitTextWithPositions() {
		List<Integer> positions = new ArrayList<>();
		// With ',' and true, the blank element between the commas is dropped; positions are start
		// offsets, so b is at 4.
		assertEquals(List.of("a", "b"), elements(new TextElementIterator("a, ,b", ',', true), positions));
		assertEquals(List.of(0, 4), positions);
		positions.clear();
		// This constructor takes the flag first and the delimiters after it; with false, empty
		// elements stay: the blank at 2 is trimmed to "", and the trailing ';' yields a final ""
		// at 8, the text's length.
		assertEquals(List.of("a", "", "b c", ""), elements(new TextElementIterator("a, ;b c;", false, ',', ';'), positions));
		assertEquals(List.of(0, 2, 4, 8), positions);
		// Removal is not supported.
		assertThrows(UnsupportedOperationException.class, () -> new TextElementIterator("a", ',', true).remove());
	}

	@Test // T9
	void indentingWriterPrefixesLines() throws Exception {
		StringWriter out = new StringWriter();
		IndentingWriter w = new IndentingWriter(out);
		// One level in the default unit, a tab.
		w.setIndent(1);
		w.write("a\nb\n");
		// The change applies from the next line on.
		w.increaseIndent();
		// c starts a new line, so it gets two tabs.
		w.write("c");
		w.setIndentUnit("-");
		// d continues that line; e starts the next one and is indented in the new unit, two
		// dashes.
		w.write("d\ne");
		assertEquals("\ta\n\tb\n\t\tcd\n--e", out.toString());
	}

	@Test // T10
	void textStorageKeepsLinesAcrossBlocks() throws Exception {
		// Blocks of 4 characters and tabs of 2, so the 8-character second line spans two blocks.
		TextStorage s = new TextStorage(4);
		s.setTabSize(2);
		s.write("ab\tc\nabcdefgh\n\nxy");
		s.close();
		assertEquals(4, s.getLineCount());
		// The tab after ab, at column 2, pads to the next multiple of 2, column 4, giving two
		// spaces and a length of 5.
		assertEquals("ab  c", s.getLine(0).getContentAsString());
		assertEquals(5, s.getLine(0).getLength());
		assertEquals("abcdefgh", s.getLine(1).getContentAsString());
		assertEquals("", s.getLine(2).getContentAsString());
		assertEquals("xy", s.getLine(3).getContentAsString());
		assertEquals(8, s.getMaxLineLength());
		// Length is the sum of the expanded lines without line breaks: 5 + 8 + 0 + 2 = 15.
		assertEquals(15, s.getLength());

		// Text that ends exactly at a block's end.
		TextStorage full = new TextStorage(4);
		full.write("abcd");
		full.close();
		assertEquals("abcd", full.getLine(0).getContentAsString());
	}

	@Test // T11
	void escapingCodec() throws Exception {
		// The array pairs each character with its escape code: '/' is written as \s, and the
		// escape character itself is doubled.
		SimpleEscapingStringCodec c = new SimpleEscapingStringCodec('\\', new char[] {'/', 's'});
		assertEquals("a\\sb\\\\", c.encode("a/b\\"));
		assertEquals("a/b\\", c.decode("a\\sb\\\\"));
		// Text that needs no escape comes back as the same instance.
		assertSame("plain", c.encode("plain"));
		// An unknown code and a trailing escape both fail.
		assertThrows(DecoderException.class, () -> c.decode("a\\x"));
		assertThrows(DecoderException.class, () -> c.decode("a\\"));
		// An odd-length array and a code used twice are both rejected.
		assertThrows(IllegalArgumentException.class, () -> new SimpleEscapingStringCodec('\\', new char[] {'/'}));
		assertThrows(IllegalArgumentException.class, () -> new SimpleEscapingStringCodec('\\', new char[] {'/', 's', ':', 's'}));
	}

	@Test // T12
	void quotes() {
		assertEquals("(x)", new Quote('(', ')').apply("x"));
		// '\0' as the closing character means nothing is appended after the text.
		assertEquals("(x", new Quote('(', '\0').apply("x"));
		// One string serves as both the opening and the closing quote.
		assertEquals("'x'", new Quote("'").apply("x"));
		assertEquals("x", Quote.NONE.apply("x"));
		StringBuilder sb = new StringBuilder("1");
		// This overload appends to the given builder.
		new Quote("<", ">").apply(sb, "2");
		assertEquals("1<2>", sb.toString());
	}

	/**
	 * Bean for the XML round trip; the adapter on the getter controls how the pattern is written.
	 */
	@XmlRootElement
	public static class Holder {
		private Pattern pattern;

		@XmlJavaTypeAdapter(PersistablePattern.Adapter.class)
		public Pattern getPattern() {
			return pattern;
		}

		public void setPattern(Pattern pattern) {
			this.pattern = pattern;
		}
	}

	@Test // T13
	void patternsAsKeysAndInXml() {
		Map<PatternRef, String> map = new HashMap<>();
		// PatternRef equality takes the flags into account, so the same regex without
		// CASE_INSENSITIVE finds nothing.
		map.put(new PatternRef(Pattern.compile("a+", Pattern.CASE_INSENSITIVE)), "x");
		assertEquals("x", map.get(new PatternRef(Pattern.compile("a+", Pattern.CASE_INSENSITIVE))));
		assertNull(map.get(new PatternRef(Pattern.compile("a+"))));
		assertThrows(NullPointerException.class, () -> new PatternRef(null));

		Holder h = new Holder();
		h.setPattern(Pattern.compile("b.c", Pattern.DOTALL));
		StringWriter xml = new StringWriter();
		JAXB.marshal(h, xml);
		// The adapter writes the flags as an options attribute holding their numeric value.
		assertTrue(xml.toString().contains("options=\"" + Pattern.DOTALL + "\""), xml.toString());
		Pattern back = JAXB.unmarshal(new StringReader(xml.toString()), Holder.class).getPattern();
		// Pattern has no value equality, so the round trip is compared through PatternRef.
		assertEquals(new PatternRef(h.getPattern()), new PatternRef(back));
	}
}
