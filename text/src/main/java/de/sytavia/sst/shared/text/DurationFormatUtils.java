/*
 * Renders durations given in milliseconds or nanoseconds as short readable text, with the unit
 * chosen by size. The nanosecond formatter handles sub-millisecond ranges itself. At one second or
 * more it truncates to milliseconds and falls back to the millisecond rules. The public entry
 * points strip the sign first.
 */
package de.sytavia.sst.shared.text;

public class DurationFormatUtils extends org.apache.commons.lang3.time.DurationFormatUtils {
  
  private static class MillisecondsAutoFormat {
    void format(long duration, StringBuilder target) {
      // For example, 2500 gives "2.5 s", 90000 gives "01:30 min" and 5400000 gives "01:30:00 h".
      if (duration<1000L) {
        target.append(duration).append(" ms");
      } else if (duration<(10*1000L)) {
        target.append(DecimalFormatPool.get("#.##").format(((double)duration)/1000)).append(" s");
      } else if (duration<(60*1000L)) {
        target.append(DecimalFormatPool.get("##.#").format(((double)duration)/1000)).append(" s");
      } else if (duration<(60*1000L*60)) {
        target.append(DurationFormatUtils.formatDuration(duration, "mm:ss")).append(" min");
      } else if (duration<(60*24*1000L*60)) {
        target.append(DurationFormatUtils.formatDuration(duration, "HH:mm:ss")).append(" h");
      } else {
        // From one day on, a week counts as 7 days, a month as 30 and a year as 365, so 45 days
        // give "1.5 month(s)".
        double n=duration; 
        n/=(60*24*1000L*60);
        if (n<7) {
          target.append(DecimalFormatPool.get("##.#").format(n)).append(" day(s)");
        } else if (n<30) {
          target.append(DecimalFormatPool.get("##.#").format(n/7)).append(" week(s)");
        } else if (n<365) {
          target.append(DecimalFormatPool.get("##.#").format(n/30)).append(" month(s)");
        } else {
          target.append(DecimalFormatPool.get("##.#").format(n/365)).append(" year(s)");
        }
      } 

    }
    
    final String format(long duration) {
      StringBuilder sb=new StringBuilder();
      // A negative duration gets a leading minus, and then its magnitude is formatted.
      if (duration<0L) {
        sb.append("-");
        duration=-duration;
      }
      format(duration, sb);
      return sb.toString();
    }
  }

  private static class NanosecondsAutoFormat extends MillisecondsAutoFormat {
    @Override
    void format(long duration, StringBuilder target) {
      if (duration<1000L) {
        target.append(duration).append(" ns");
      } else if (duration<1000000L) {
        target.append(DecimalFormatPool.get("#.##").format(((double)duration)/1000)).append(" \u00b5s");
      } else {
        // Integer division truncates here: 2500000 ns becomes 2500 and prints as "2.5 ms".
        duration/=1000L;
        if (duration<1000000L) {
          target.append(DecimalFormatPool.get("#.##").format(((double)duration)/1000)).append(" ms");
        } else {
          // From one second on, the value is cut to whole milliseconds before the millisecond
          // rules apply.
          duration/=1000L;
          super.format(duration, target);
        }
      }
    }
  }

  private static final MillisecondsAutoFormat milliFormat=new MillisecondsAutoFormat();

  private static final NanosecondsAutoFormat nanoFormat=new NanosecondsAutoFormat();

  public static String autoFormatDuration(long duration) {
    return milliFormat.format(duration);
  }

  public static String autoFormatNanoDuration(long duration) {
    return nanoFormat.format(duration);
  }

}
