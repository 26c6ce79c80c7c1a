/*
 * Builds a modifiable set from varargs, keeping their order and dropping duplicates.
 */
package de.sytavia.sst.shared.collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CollectionUtils {
	@SafeVarargs
	public static <T> Set<T> inlineSet(T... elements) {
		return new LinkedHashSet<>(Arrays.asList(elements));
	}
}
