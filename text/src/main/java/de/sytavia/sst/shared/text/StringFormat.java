/*
 * Adds a typed parse that returns null or empty input unchanged and otherwise delegates to
 * parseObject, casting the result to String.
 */
package de.sytavia.sst.shared.text;

import java.text.Format;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

public abstract class StringFormat extends Format {
  
  public String parse(String source) throws ParseException {
    return StringUtils.isEmpty(source) ? source : (String)parseObject(source);
  }

}
