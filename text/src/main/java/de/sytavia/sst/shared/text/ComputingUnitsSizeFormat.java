/*
 * Converts byte-like counts to and from short strings with binary unit suffixes K, M, G and T,
 * each a power of 1024. Formatting picks the largest unit the value strictly exceeds, scales the
 * value, rounds it to the configured decimals and may append the raw value. Parsing reads a number
 * with an optional trailing, case-insensitive unit letter, multiplies it back out and returns a
 * Double.
 */
package de.sytavia.sst.shared.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

public class ComputingUnitsSizeFormat extends Format {
  private static final long KILO_FACTOR=1L<<10;
  private static final long MEGA_FACTOR=1L<<20;
  private static final long GIGA_FACTOR=1L<<30;
  private static final long TERA_FACTOR=1L<<40;

  private final int decimalCount;
  private final boolean includeExactValue;

  public ComputingUnitsSizeFormat(int decimalCount, boolean includeExactValue) {
    this.decimalCount=decimalCount;
    this.includeExactValue=includeExactValue;
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    int length=(source==null) ? 0 : source.length();
    if ((source==null) || (length==0)) {
      pos.setErrorIndex(0);
      return null;
    }
    
    long factor=1;
    // Only the last character is checked for a unit. For "1.5k" the factor is 1024 and "1.5" is
    // parsed, giving 1536.0. A lone "k" leaves an empty number and fails at index 0.
    char c=Character.toLowerCase(source.charAt(length-1));
    final int numLength;
    if (Character.isDigit(c)) {
      // format is without unit specifier
      numLength=length;
    } else {
      numLength=length-1;
      switch (c) {
      case 'k':
        factor=KILO_FACTOR;
        break;
      case 'm':
        factor=MEGA_FACTOR;
        break;
      case 'g':
        factor=GIGA_FACTOR;
        break;
      case 't':
        factor=TERA_FACTOR;
        break;
      default:
        pos.setErrorIndex(length-1);
        return null;
      }
    }
    Double r;
    try {
      r=Double.parseDouble(source.substring(0, numLength))*factor;
    } catch (NumberFormatException e) {
      pos.setErrorIndex(0);
      return null;
    }
    // Marking the whole string as consumed lets parse(String) succeed, because
    // Format.parseObject(String) throws ParseException when the index is left unchanged.
    pos.setIndex(length);
    return r;
  }
  
  public double parse(String string) throws ParseException {
    return ((Double)parseObject(string)).doubleValue();
  }

  public String format(double d) {
    return format(Double.valueOf(d));
  }

  public String format(int n) {
    return format(Integer.valueOf(n));
  }

  public String format(long n) {
    return format(Long.valueOf(n));
  }
  
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    if (! (obj instanceof Number)) {
      throw new IllegalArgumentException(obj+" isn't of the type "+Number.class);
    }
    
    double n=((Number)obj).doubleValue();
    String unit=null;
    
    // The comparisons are strict, so exactly 1024 stays without a unit. With one decimal, 1536
    // becomes 1.5 and prints as "1.5K".
    if (n>TERA_FACTOR) {
      n/=TERA_FACTOR;
      unit="T";
    } else if (n>GIGA_FACTOR) {
      n/=GIGA_FACTOR;
      unit="G";
    } else if (n>MEGA_FACTOR) {
      n/=MEGA_FACTOR;
      unit="M";
    } else if (n>KILO_FACTOR) { 
      n/=KILO_FACTOR;
      unit="K";
    }
    
    // A negative decimal count skips rounding altogether.
    if (decimalCount>0) {
      double i=Math.pow(10, decimalCount);
      n*=i;
      n=Math.round(n);
      n/=i;
    } else if (decimalCount==0) {
      n=Math.round(n);
    }
    
    // Integer and Long inputs below the kilo threshold print without a fraction, so Long 500 gives
    // "500" rather than "500.0".
    if ((decimalCount==0) || ((unit==null) && ((obj instanceof Integer) || (obj instanceof Long)))) {
      toAppendTo.append((int)n);
    } else {
      toAppendTo.append(n);
    }
    if (unit!=null) {
      toAppendTo.append(unit);
      if (includeExactValue) {
        toAppendTo.append(" (").append(obj).append(")");
      }
    }
    return toAppendTo;
  }
  
  
  private static ComputingUnitsSizeFormat instance;
  public synchronized static ComputingUnitsSizeFormat getInstance() {
    if (instance==null) {
      instance=new ComputingUnitsSizeFormat(1, false);
    }
    return instance;
  }

}
