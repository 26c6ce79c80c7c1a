/*
 * A pre-sized HashMap and a list drained from an iterator.
 */
package de.sytavia.sst.shared.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SERCollectionUtils {
	public static <K, V> HashMap<K, V> newHashMap(int expectedSize) {
		// The capacity keeps expectedSize entries under the 0.75 load factor: 12 gives 17.
		return new HashMap<>((int) (expectedSize / 0.75f) + 1);
	}

	public static <T> List<T> asList(Iterator<? extends T> elements) {
		List<T> list = new ArrayList<>();
		elements.forEachRemaining(list::add);
		return list;
	}
}
