/*
 * Passes values through unchanged: formatting appends the object's string form, and parsing
 * returns the whole source and marks it consumed.
 */
package de.sytavia.sst.shared.text;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * A Format-implementation that does nothing
 *
 */
public class NullStringFormat extends StringFormat {
  private static NullStringFormat instance;

  public NullStringFormat() {
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    pos.setIndex(source.length());
    return source;
  }

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // StringBuffer.append(Object) writes "null" for a null object.
    toAppendTo.append(obj);
    return toAppendTo;
  }

  /**
   * Synchronized so that only one shared instance is ever created.
   */
  public synchronized static NullStringFormat getInstance() {
    if (instance==null) {
      instance=new NullStringFormat();
    }
    return instance;
  }
  
}
