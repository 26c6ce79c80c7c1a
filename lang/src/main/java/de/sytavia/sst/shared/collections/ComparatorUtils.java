package de.sytavia.sst.shared.collections;

public class ComparatorUtils {
	/**
	 * Compares sequences in their elements' natural order, without limit.
	 */
	@SuppressWarnings("rawtypes")
	public static final SequenceComparator SEQUENCE_COMPARATOR = new SequenceComparator<>(null, -1);
}
