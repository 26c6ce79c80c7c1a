/*
 * Formats enum constants by name and parses names back, trying an exact match first and then a
 * case-insensitive one. The constructor builds a lower-case lookup and drops any names that
 * collide when case is ignored, so such constants can only be parsed with their exact spelling.
 */
package de.sytavia.sst.shared.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EnumFormat<E extends Enum<E>> extends Format {
  private final Map<String, E> byLowercaseNames=new HashMap<String, E>();
  private final Class<E> enumType;

  public EnumFormat(Class<E> enumType) {
    this.enumType=enumType;

    Set<E> notUnique=null;
    for (E e:enumType.getEnumConstants()) {
      // Constants Foo and FOO would both land on "foo". Both go into notUnique, and the entry is
      // removed below.
      E prev=byLowercaseNames.put(e.name().toLowerCase(), e);
      if (prev!=null) {
        if (notUnique==null) {
          notUnique=new HashSet<E>();
        }
        notUnique.add(e);
        notUnique.add(prev);
      }
    }
    if (notUnique!=null) {
      // remove the not-unique matches, so they have no effect in the case-insensitive mode
      for (Iterator<Map.Entry<String, E>> i=byLowercaseNames.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry<String, E> e=i.next();
        if (notUnique.contains(e.getValue())) {
          i.remove();
        }
      }
    }
  }

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    return toAppendTo.append(((Enum<?>)obj).name());
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    // Everything from the current index to the end is taken as the name, so on success the whole
    // remainder is consumed.
    source=source.substring(pos.getIndex());
    try {
      E r=Enum.valueOf(enumType, source);
      pos.setIndex(pos.getIndex() + source.length());
      return r;
    } catch (IllegalArgumentException e) {
      // try a case-insensitive match
      E t=byLowercaseNames.get(source.toLowerCase());
      if (t!=null) {
        pos.setIndex(pos.getIndex() + source.length());
        return t;
      } else {
        pos.setErrorIndex(pos.getIndex());
        return null;
      }
    }
  }

  @Override
  public E parseObject(String source) throws ParseException {
    try {
      return (E)super.parseObject(source);
    } catch (ParseException e) {
      // The rethrown message lists every constant and keeps the original error offset.
      throw new ParseException("invalid value \""+source+"\"; valid values are: "+Arrays.asList(enumType.getEnumConstants())+" (even case-insensitive, when not ambiguous)", e.getErrorOffset());
    }
  }

}
