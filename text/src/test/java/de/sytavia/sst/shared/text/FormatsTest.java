/*
 * Checks the text formats by the exact strings they must produce and parse back: Java-style
 * escaping, HTML colour codes, enum names plain and localised, binary size units, automatic
 * duration units and per-thread format pools. Each test builds its format fresh or takes a shared
 * instance, so any change to a format's output shows up here first.
 */
package de.sytavia.sst.shared.text;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormatsTest {

	// ALPHA has a class body, so its class is an anonymous subclass of Mode.
	enum Mode { ALPHA {}, Beta, AB, Ab }

	@Test // T1
	void javaFormatEscapesAndParses() throws ParseException {
		JavaFormat f = new JavaFormat();
		// The quote and the newline become two-character escapes, and parse undoes them; null
		// parses to null but formats to "", and a non-string argument is rejected.
		assertEquals("a\\\"b\\n", f.format("a\"b\n"));
		assertEquals("a\"b\n", f.parse("a\\\"b\\n"));
		assertNull(f.parse(null));
		assertEquals("", f.parse(""));
		assertEquals("", f.format(null));
		assertThrows(IllegalArgumentException.class, () -> f.format(1));
		// NullStringFormat leaves backslash sequences as they are in both directions.
		assertEquals("a\\n", NullStringFormat.getInstance().parse("a\\n"));
		assertEquals("a\\n", NullStringFormat.getInstance().format("a\\n"));
	}

	@Test // T2
	void htmlColorCodes() throws ParseException {
		HTMLColorCodeFormat f = HTMLColorCodeFormat.getInstance();
		// The alpha of 10 is dropped: only red, green and blue appear, as two uppercase hex digits
		// each.
		assertEquals("#FF0000", f.format(new Color(255, 0, 0, 10)));
		assertEquals(new Color(0x12AB34), f.parseObject("#12AB34"));
		assertThrows(ParseException.class, () -> f.parseObject(""));
	}

	@Test // T3
	void enumNamesExactThenCaseInsensitive() throws ParseException {
		EnumFormat<Mode> f = new EnumFormat<>(Mode.class);
		assertEquals("Beta", f.format(Mode.Beta));
		assertEquals(Mode.ALPHA, f.parseObject("ALPHA"));
		// No constant is named "BETA", so this match comes from the case-insensitive fallback.
		assertEquals(Mode.Beta, f.parseObject("BETA"));
		ParsePosition pos = new ParsePosition(3);
		// Parsing starts at index 3 of "as ALPHA" and must move the position past the name, to the
		// text's end at 8.
		assertEquals(Mode.ALPHA, f.parseObject("as ALPHA", pos));
		assertEquals(8, pos.getIndex());
		// AB and Ab collide case-insensitively, so each parses only by its exact name.
		assertEquals(Mode.Ab, f.parseObject("Ab"));
		ParseException e = assertThrows(ParseException.class, () -> f.parseObject("ab"));
		// The error lists every constant in declaration order.
		assertTrue(e.getMessage().contains("[ALPHA, Beta, AB, Ab]"), e.getMessage());
	}

	@Test // T4
	void localizedEnumKeysFallBackToTheName() {
		Map<String, String> texts = Map.of("msg.mode.ALPHA", "Alpha!");
		// localize stands in for the message lookup and throws for any key it lacks, as it does
		// for Beta's key.
		LocalizedEnumFormat f = new LocalizedEnumFormat(Locale.ROOT, "msg", true) {
			@Override
			protected String localize(String key, Locale locale) {
				if(!texts.containsKey(key)) {
					throw new IllegalStateException(key);
				}
				return texts.get(key);
			}
		};
		// ALPHA's key is "msg.mode.ALPHA" even though its class is anonymous, so the key comes
		// from the enum type Mode.
		assertEquals("Alpha!", f.format(Mode.ALPHA));
		// Beta's lookup throws, and the format falls back to the constant's name.
		assertEquals("Beta", f.format(Mode.Beta));
		assertEquals("", f.format(null));
		assertThrows(IllegalArgumentException.class, () -> f.format("x"));
		assertThrows(UnsupportedOperationException.class, () -> f.parseObject("ALPHA"));
	}

	@Test // T5
	void binarySizeUnits() throws ParseException {
		ComputingUnitsSizeFormat f = ComputingUnitsSizeFormat.getInstance();
		// 1536 is 1.5 × 1024, while exactly 1024 is expected to stay a plain number.
		assertEquals("1.5K", f.format(1536));
		assertEquals("1024", f.format(1024));
		// 3 × 2^30 plus 5 bytes, with no fraction digits, comes out as 3G.
		assertEquals("3G", new ComputingUnitsSizeFormat(0, false).format(3L << 30 | 5));
		// 2621440 is 2.5 × 1024², and with these arguments the exact count follows in parentheses.
		assertEquals("2.5M (2621440)", new ComputingUnitsSizeFormat(2, true).format(2621440L));
		// Parsing multiplies by the unit: 2M is 2 × 1048576, and a lowercase k is accepted.
		assertEquals(2097152.0, f.parse("2M"));
		assertEquals(1536.0, f.parse("1.5k"));
		assertEquals(12.0, f.parse("12"));
		// An unknown unit or a non-numeric amount fails.
		assertThrows(ParseException.class, () -> f.parse("2X"));
		assertThrows(ParseException.class, () -> f.parse("xK"));
	}

	@Test // T6
	void durationsPickTheirUnit() {
		assertEquals("500 ms", DurationFormatUtils.autoFormatDuration(500));
		assertEquals("-500 ms", DurationFormatUtils.autoFormatDuration(-500));
		assertEquals("1.5 s", DurationFormatUtils.autoFormatDuration(1500));
		// 90 000 ms is 90 s, shown as minutes and seconds; 7 200 000 ms is two hours.
		assertEquals("01:30 min", DurationFormatUtils.autoFormatDuration(90_000));
		assertEquals("02:00:00 h", DurationFormatUtils.autoFormatDuration(7_200_000));
		// 45 days comes out as 1.5 months, so a month counts as 30 days here.
		assertEquals("1.5 month(s)", DurationFormatUtils.autoFormatDuration(45L * 24 * 3600 * 1000));
		// The nano variant: 1500 ns becomes 1.5 µs, and 250 000 000 ns drops to milliseconds.
		assertEquals("999 ns", DurationFormatUtils.autoFormatNanoDuration(999));
		assertEquals("1.5 \u00b5s", DurationFormatUtils.autoFormatNanoDuration(1500));
		assertEquals("250 ms", DurationFormatUtils.autoFormatNanoDuration(250_000_000));
		assertEquals("2.5 s", DurationFormatUtils.autoFormatNanoDuration(2_500_000_000L));
	}

	@Test // T14
	void formatPoolsArePerThread() throws Exception {
		// Within one thread, a pattern maps to one cached instance.
		assertSame(DecimalFormatPool.get("#.#"), DecimalFormatPool.get("#.#"));
		assertSame(SimpleDateFormatPool.get("yyyy"), SimpleDateFormatPool.get("yyyy"));
		Object[] other = new Object[2];
		Thread t = new Thread(() -> {
			other[0] = DecimalFormatPool.get("#.#");
			other[1] = SimpleDateFormatPool.get("yyyy");
		});
		t.start();
		// join makes the other thread's writes to the array visible here.
		t.join();
		// The other thread gets its own instances, distinct objects but equal in configuration.
		assertNotSame(DecimalFormatPool.get("#.#"), other[0]);
		assertNotSame(SimpleDateFormatPool.get("yyyy"), other[1]);
		assertEquals(DecimalFormatPool.get("#.#"), other[0]);
	}
}
