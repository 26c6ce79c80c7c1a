package de.sytavia.sst.shared.collections;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Compares two sequences element by element.
 */
public class SequenceComparator<T> implements Comparator<Iterator<T>> {
	private final Comparator<? super T> elementComparator;
	private final int maxElements;

	/**
	 * @param elementComparator null for the natural order
	 * @param maxElements how many elements are compared at most, -1 for no limit
	 */
	@SuppressWarnings("unchecked")
	public SequenceComparator(Comparator<? super T> elementComparator, int maxElements) {
		this.elementComparator = elementComparator == null ?
				(Comparator<? super T>) Comparator.naturalOrder() : elementComparator;
		this.maxElements = maxElements;
	}

	@Override
	public int compare(Iterator<T> sequence1, Iterator<T> sequence2) {
		for(int n = 0; maxElements < 0 || n < maxElements; n++) {
			boolean terminated1 = !sequence1.hasNext();
			boolean terminated2 = !sequence2.hasNext();
			if(terminated1 || terminated2) {
				return onSequenceEnd(terminated1, terminated2);
			}
			int c = elementComparator.compare(sequence1.next(), sequence2.next());
			if(c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Decides when either sequence has ended: 0 when both did, else the shorter one is less.
	 */
	protected int onSequenceEnd(boolean sequence1Terminated, boolean sequence2Terminated) {
		return sequence1Terminated == sequence2Terminated ? 0 : sequence1Terminated ? -1 : 1;
	}
}
