package de.sytavia.sst.shared.text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;

/**
 * provides a cached access to SimpleDateFormat-objects, pooled per thread
 */
public class SimpleDateFormatPool {
  /**
   * One map per thread, because SimpleDateFormat must not be used by several threads at once. A
   * returned instance is mutable, and changes to it, such as its time zone, persist for later
   * callers on the same thread.
   */
  private static final ThreadLocal<Map<String, DateFormat>> dateFormats=new ThreadLocal<Map<String,DateFormat>>() {
    @Override
    protected Map<String, DateFormat> initialValue() {
      // Soft keys and values, so entries may be cleared under memory pressure and are then
      // recreated.
      return new ReferenceMap<String, DateFormat>(AbstractReferenceMap.ReferenceStrength.SOFT, AbstractReferenceMap.ReferenceStrength.SOFT);
    }    
  }; 

  /**
   * @param pattern the string that describes the pattern for this DateFormat
   */
  public static DateFormat get(String pattern) {
    Map<String, DateFormat> m=dateFormats.get();
    DateFormat d=m.get(pattern);
    if (d==null) {
      d=new SimpleDateFormat(pattern);
      // The copied key is referenced only by the map, so the entry's lifetime depends on the soft
      // references alone.
      m.put(new String(pattern), d);
    }
    return d;
  }

}
