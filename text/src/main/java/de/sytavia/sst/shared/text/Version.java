/*
 * Represents a version as a sequence of integer fields plus the text it prints as. Equality and
 * natural ordering compare the field sequences with ComparatorUtils.SEQUENCE_COMPARATOR.
 * olderThan, newerThanOrEqual and the compareTo overloads taking a field limit or inline fields
 * use FieldComparator instead, whose sequence-end result is 0, so their answers can differ from
 * compareTo(Version).
 */
package de.sytavia.sst.shared.text;

import de.sytavia.sst.shared.collections.ComparatorUtils;
import de.sytavia.sst.shared.collections.SERCollectionUtils;
import de.sytavia.sst.shared.collections.SequenceComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.apache.commons.collections4.iterators.ArrayIterator;

public class Version implements Comparable<Version> {

	private final Collection<Integer> numbers;
	private final String stringRepresentation;


	public Version(Number... numbers) {
		this(Arrays.stream(numbers).map(Number::intValue).collect(Collectors.toList()));
	}


	/**
	 * The iterable is walked twice, once for the fields and once for the text, so it must support
	 * being iterated more than once.
	 */
	public Version(Iterable<? extends Number> numbers) {
		Collection<Integer> c = new ArrayList<>();
		numbers.forEach(n -> c.add(n.intValue()));
		this.numbers = Collections.unmodifiableCollection(c);
		this.stringRepresentation = TextUtils.createEnumeration(numbers.iterator(), ".");
	}


	/**
	 * The text is kept verbatim for toString(), while the fields are its numeric groups parsed as
	 * unsigned ints.
	 */
	public Version(String versionString) {
		this.numbers = Collections.unmodifiableCollection(
				SERCollectionUtils.asList(TextUtils.getNumericGroups(versionString, Integer::parseUnsignedInt)));
		this.stringRepresentation = versionString;
	}


	public Collection<? extends Number> fields() {
		return numbers;
	}


	@Override
	public int hashCode() {
		// Each field shifts the hash eight bits: 1.2.3 gives (258 << 8) + 3 = 66051. Fields above
		// 255, or more than four fields, overlap, so different versions can collide.
		int n = 0;
		for(final int i : numbers) {
			n <<= 8;
			n += i;
		}
		return n;
	}


	@Override
	public boolean equals(final Object obj) {
		if(obj == this) {
			return true;
		}

		if(!(obj instanceof Version)) {
			return false;
		}

		return  ComparatorUtils.SEQUENCE_COMPARATOR.compare(numbers.iterator(),
				((Version) obj).numbers.iterator()) == 0;
	}


	@Override
	public String toString() {
		return stringRepresentation;
	}


	@Override
	public int compareTo(final Version o) {
		return ComparatorUtils.SEQUENCE_COMPARATOR.compare(numbers.iterator(),
				o.numbers.iterator());
	}


	private static class FieldComparator extends SequenceComparator<Integer> {

		public FieldComparator(int maxElements) {
			super(null, maxElements);
		}

		/**
		 * Answers 0 for every combination of termination flags.
		 */
		protected int onSequenceEnd(boolean sequence1Terminated,
									boolean sequence2Terminated) {
			return 0;
		}

	}

	private static class LogicalComparator implements Comparator<Version> {

		private final SequenceComparator<Integer> c;


		public LogicalComparator(int maxFieldCount) {
			c = new FieldComparator(maxFieldCount);
		}


		@Override
		public int compare(Version o1, Version o2) {
			return c.compare(o1.numbers.iterator(), o2.numbers.iterator());
		}
	}


	public int compareTo(final Version o, int maxFieldCount) {
		return new LogicalComparator(maxFieldCount).compare(this, o);
	}


	private static final SequenceComparator<Integer> FIELDS_COMPARATOR =
			new FieldComparator(-1);


	/**
	 * ArrayIterator walks the primitive int array as boxed Integers.
	 */
	public int compareTo(final int... inlineFields) {
		return FIELDS_COMPARATOR.compare(numbers.iterator(),
				new ArrayIterator(inlineFields));
	}


	private static final LogicalComparator DEFAULT_LOGICAL_COMPARATOR =
			new LogicalComparator(-1);


	public boolean olderThan(final Version v) {
		return DEFAULT_LOGICAL_COMPARATOR.compare(this, v) < 0;
	}


	public boolean newerThanOrEqual(final Version v) {
		return DEFAULT_LOGICAL_COMPARATOR.compare(this, v) >= 0;
	}

}
