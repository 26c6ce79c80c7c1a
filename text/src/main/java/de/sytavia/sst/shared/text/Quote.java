/*
 * Wraps strings in a left and a right delimiter, either by appending to a StringBuilder or by
 * returning a new string.
 */
package de.sytavia.sst.shared.text;

import java.util.function.Function;

/**
 * this quote can express differential characters left and right
 */
public class Quote implements Function<String, String> {
  private final String left;
  private final String right;

  public Quote(String left, String right) {
    // Null delimiters become empty strings, so NONE leaves text unchanged.
    this.left=(left==null) ? "" : left;
    this.right=(right==null) ? "" : right;
  }

  public Quote(String quote) {
    this(quote, quote);
  }

  public Quote(char left, char right) {
    this(asString(left), asString(right));
  }
  
  private static String asString(char c) {
    // The NUL character stands for no delimiter. For example, new Quote('[', ']') turns "x" into
    // "[x]".
    return (c=='\0') ? "" : new String(new char[]{c});
  }

  public Quote(char quote) {
    this(quote, quote);
  }

  public void apply(StringBuilder target, String string) {
    target.append(left);
    target.append(string);
    target.append(right);
  }
  
  @Override
  public String apply(String string) {
    return left+string+right;
  }
  
  public static final Quote NONE=new Quote(null, null);

  @Override
  public String toString() {
    return "Quote["+left+", "+right+"]";
  }

}
