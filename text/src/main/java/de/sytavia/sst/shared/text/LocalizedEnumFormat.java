/*
 * Formats enum constants as localized text. It builds a lookup key from an optional prefix, the
 * optional uncapitalized enum type name and the constant name, then asks the subclass's localize
 * method for the text. Parsing is not supported.
 */
package de.sytavia.sst.shared.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class LocalizedEnumFormat extends Format {
  private final String prefix;
  private final boolean autoPrefixWithType;
  private final Locale locale;
  
  protected LocalizedEnumFormat(Locale locale, String prefix, boolean autoPrefixWithType) {
    this.locale=locale;
    this.prefix=prefix;
    this.autoPrefixWithType=autoPrefixWithType;
  }
  
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    if (obj==null) {
      return toAppendTo;
    } 
    if (! (obj instanceof Enum<?>)) {
      throw new IllegalArgumentException("\""+obj+"\" is no enumeration-element");
    }
    Enum<?> e=(Enum<?>)obj;
    // With prefix "msg" and type prefixing on, constant RED of enum TrafficLight yields the key
    // "msg.trafficLight.RED".
    StringBuilder key=new StringBuilder();
    if (! StringUtils.isEmpty(prefix)) {
      key.append(prefix).append('.');
    }
    if (autoPrefixWithType) {
      key.append(getTypeName(e)).append('.');
    }
    key.append(getName(e)); 
    String s;
    try {
      s=localize(key.toString(), locale);
    } catch (Exception ex) {
      s=getName(e);
    }
    toAppendTo.append(s);
    return toAppendTo;
  }
  
  /**
   * not supported!
   */
  @Override
  public Object parseObject(String source, ParsePosition pos) {
    throw new UnsupportedOperationException("parsing is not supported");
  }
  
  protected String getTypeName(Enum<?> element) {
    // The declaring class, since a constant with a class body has an anonymous class.
    return StringUtils.uncapitalize(element.getDeclaringClass().getSimpleName());
  }
  
  /**
   * Subclasses may override this to change both the last key segment and the fallback text.
   */
  protected String getName(Enum<?> element) {
    return element.name();
  }
  
  protected abstract String localize(String key, Locale locale) throws Exception;
}
