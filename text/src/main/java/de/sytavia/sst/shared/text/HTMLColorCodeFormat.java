/*
 * Converts colours to and from "#RRGGBB" codes. Formatting drops alpha, and parsing decodes the
 * rest of the string with Color.decode.
 */
package de.sytavia.sst.shared.text;

import java.awt.Color;
import java.text.FieldPosition;
import java.text.ParsePosition;

public class HTMLColorCodeFormat extends TypedFormat<Color> {
  @Override
  protected StringBuffer formatTyped(Color color, StringBuffer toAppendTo, FieldPosition pos) {
    // Masking keeps the low 24 bits, so opaque red prints as "#FF0000".
    return toAppendTo.append('#').append(String.format("%06X", color.getRGB() & 0xffffff));
  }

  @Override
  protected Color parseTyped(String source, ParsePosition pos) {
    int n=pos.getIndex();
    if (n>=source.length()) {
      pos.setErrorIndex(n);
      return null;
    }
    // An invalid code makes Color.decode throw NumberFormatException instead of setting an error
    // index.
    Color c=Color.decode(source.substring(n));
    pos.setIndex(source.length());
    return c;
  }
  
  private static HTMLColorCodeFormat instance=null;
  public static HTMLColorCodeFormat getInstance() {
    if (instance==null) {
      instance=new HTMLColorCodeFormat();
    }
    return instance;
  }
  
}
