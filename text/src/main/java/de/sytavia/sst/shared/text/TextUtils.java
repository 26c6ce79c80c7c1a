package de.sytavia.sst.shared.text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	/**
	 * Joins the elements' texts with the separator.
	 */
	public static String createEnumeration(Iterator<?> elements, String separator) {
		StringBuilder sb = new StringBuilder();
		while(elements.hasNext()) {
			sb.append(elements.next());
			if(elements.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Each maximal run of digits of the text, parsed, in order: "1.22.3-rc4" gives 1, 22, 3, 4.
	 */
	public static <T> Iterator<T> getNumericGroups(String text, Function<String, T> parser) {
		List<T> groups = new ArrayList<>();
		Matcher m = DIGITS.matcher(text);
		while(m.find()) {
			groups.add(parser.apply(m.group()));
		}
		return groups.iterator();
	}
}
