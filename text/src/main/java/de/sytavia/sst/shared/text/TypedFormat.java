/*
 * Adapts Format to a typed value. format() and parseObject(source, pos) forward to abstract typed
 * methods through unchecked casts, so an argument of another type is not rejected here.
 */
package de.sytavia.sst.shared.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/*
 * Format with type-safe parsing and formatting
 */
public abstract class TypedFormat<T> extends Format {

	/**
	 * Format.parseObject(String) calls back into parseTyped(source, pos) and throws ParseException
	 * when no characters were consumed.
	 */
	T parseTyped(String input) throws ParseException {
		return (T) parseObject(input);
	}

	protected abstract StringBuffer formatTyped(T obj, StringBuffer toAppendTo, FieldPosition pos);


	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return formatTyped((T) obj, toAppendTo, pos);
	}


	protected abstract T parseTyped(String source, ParsePosition pos);


	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return parseTyped(source, pos);
	}

}
