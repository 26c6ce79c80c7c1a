/*
 * Splits a string into trimmed elements at any of a set of separator characters. The constructor
 * prefetches the first element, and each next() hands it out while prefetching the following one,
 * so hasNext() is just a null check. getPosition() reports where the most recently returned
 * element starts in the input.
 */
package de.sytavia.sst.shared.text;

import de.sytavia.sst.shared.collections.AbstractReadOnlyIterator;
import de.sytavia.sst.shared.collections.CollectionUtils;
import de.sytavia.sst.shared.lang.ArrayUtils;

import java.util.NoSuchElementException;
import java.util.Set;

public class TextElementIterator extends AbstractReadOnlyIterator<String> {

	private final String input;

	/**
	 * Index where the next scan begins. After each element it moves one past the separator, so it
	 * exceeds the input length once the last element is out.
	 */
	private int scanPos = 0;
	private final Set<Character> separators;

	private String next;
	private int nextPosition;
	private int position;

	private final boolean ignoreEmpty;


	public TextElementIterator(String input, char separator,
							   boolean ignoreEmpty) {
		this(input, ignoreEmpty, separator);
	}


	public TextElementIterator(String input, boolean ignoreEmpty,
							   char... separators) {
		this(input, ignoreEmpty,
			 CollectionUtils.inlineSet(ArrayUtils.toObject(separators)));
	}


	public TextElementIterator(String input, boolean ignoreEmpty,
							   Set<Character> separators) {
		this.input = input;
		this.separators = separators;
		this.ignoreEmpty = ignoreEmpty;

		_next();
	}


	void _next() {
		next = null;

		while(true) {

			// Using > rather than >= lets empty input or a trailing separator still yield one
			// empty element: "a," gives "a" then "" unless empties are ignored.
			if(scanPos > input.length()) {
				next = null;
				break;
			}

			nextPosition = scanPos;

			int end = scanPos;
			while(end < input.length() && !separators.contains(input.charAt(end))) {
				end++;
			}

			next = input.substring(scanPos, end).trim();
			scanPos = end;
			// Only with ignoreEmpty is the reported start moved past leading whitespace; otherwise
			// it is the raw element start.
			if(ignoreEmpty) {
				while(nextPosition < input.length()
						&& Character.isWhitespace(
						input.charAt(nextPosition))) {
					nextPosition++;
				}
			}

			scanPos++;

			if(!ignoreEmpty || next.length() > 0) {
				break;
			}
			next = null;
		}
	}


	public int getPosition() {
		return position;
	}


	@Override
	public boolean hasNext() {
		return next != null;
	}


	@Override
	public String next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}

		String r = next;
		// Taken before _next() overwrites nextPosition with the following element's start.
		position = nextPosition;
		_next();
		return r;
	}

}
