/*
 * Checks Version parsing, equality and ordering: the fields are the digit runs of the text,
 * equality needs the same fields in the same count, and the logical comparisons treat a shorter
 * sequence as equal to any version it is a prefix of.
 */
package de.sytavia.sst.shared.text;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test // T7
	void versionsFromTextAndNumbers() {
		Version v = new Version("1.22.3-rc4");
		// The digit runs 1, 22, 3 and 4 become the fields, while toString keeps the original text.
		assertEquals(List.of(1, 22, 3, 4), List.copyOf(v.fields()));
		assertEquals("1.22.3-rc4", v.toString());
		assertEquals("1.2.3", new Version(1, 2, 3).toString());
		// Non-digit text such as the v is ignored, so equality goes by the fields alone.
		assertEquals(new Version(1, 2, 3), new Version("v1.2.3"));
		assertEquals(new Version(1, 2).hashCode(), new Version("1.2").hashCode());
		assertNotEquals(new Version(1, 2), new Version(1, 2, 0));
		// Fields compare as numbers, so 2 < 10.
		assertTrue(new Version(1, 2).compareTo(new Version(1, 10)) < 0);
		// compareTo ranks the longer version higher when one is a prefix of the other.
		assertTrue(new Version(1, 2, 1).compareTo(new Version(1, 2)) > 0);
		assertTrue(new Version(1, 2).olderThan(new Version(1, 3)));
		assertTrue(new Version(2).newerThanOrEqual(new Version(1, 9)));
	}

	@Test
	void prefixRulesOfTheLogicalComparisons() {
		Version v = new Version(1, 2, 3);
		// Ending either sequence counts as equal, so 1.2 is not older than 1.2.5.
		assertFalse(new Version(1, 2).olderThan(new Version(1, 2, 5)));
		assertTrue(new Version(1, 2).newerThanOrEqual(new Version(1, 2, 5)));
		// The int form stops at the shorter list, so 1.2.3 against 1, 2 gives 0.
		assertEquals(0, v.compareTo(1, 2));
		assertTrue(v.compareTo(1, 3) < 0);
		assertTrue(v.compareTo(1, 2, 2) > 0);
		// Only the first maxFieldCount fields count.
		assertEquals(0, v.compareTo(new Version(1, 2, 9), 2));
		assertTrue(v.compareTo(new Version(1, 2, 9), 3) < 0);
	}
}
