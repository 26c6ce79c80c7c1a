/*
 * Caches DecimalFormat instances per thread, keyed by pattern, so each thread reuses its own
 * formatters and no formatter is shared between threads.
 */
package de.sytavia.sst.shared.text;

import java.text.DecimalFormat;
import java.util.WeakHashMap;

public class DecimalFormatPool {
  private static final ThreadLocal<WeakHashMap<String, DecimalFormat>> decimalFormats=new ThreadLocal<WeakHashMap<String,DecimalFormat>>() {
    @Override
    protected WeakHashMap<String, DecimalFormat> initialValue() {
      return new WeakHashMap<String, DecimalFormat>();
    }    
  }; 

  public static DecimalFormat get(String pattern) {
    WeakHashMap<String, DecimalFormat> m=decimalFormats.get();
    DecimalFormat format=m.get(pattern);
    if (format==null) {
      format=new DecimalFormat(pattern);
      // The weakly held key is a fresh copy of the pattern, so the entry may be dropped after
      // garbage collection and then rebuilt on the next call.
      m.put(new String(pattern), format);
    }
    return format;
  }

}
