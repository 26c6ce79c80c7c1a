/*
 * Escapes strings as Java string literal content when formatting and unescapes them when parsing,
 * using Commons Lang.
 */
package de.sytavia.sst.shared.text;

import java.text.FieldPosition;
import java.text.ParsePosition;

import org.apache.commons.lang3.StringEscapeUtils;

public class JavaFormat extends StringFormat {
  public JavaFormat() {
  }
  
  @Override
  public Object parseObject(String source, ParsePosition pos) {    
    try{ 
      return StringEscapeUtils.unescapeJava(source);
    } finally {
      // The whole source counts as consumed, even when unescaping throws.
      pos.setIndex(source.length());
    }
  }

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // A null object appends nothing, and any object that is not a String is rejected.
    if (obj!=null) {
      if (! (obj instanceof String)) {
        throw new IllegalArgumentException("an object of the type String expected (got "+obj.getClass().getName()+")");
      }
      toAppendTo.append(StringEscapeUtils.escapeJava((String)obj));
    }
    return toAppendTo;
  }

}
