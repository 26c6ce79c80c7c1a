package de.sytavia.sst.shared.text;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * This class can be used for easy persistance of Pattern-objects, which provide flags additionally to the pattern-string.
 * <br>Use <i>this class</i> as type in persistable objects instead of the type Pattern and an XmlAdapter to resolve the needed type {@link PersistablePattern.Adapter}.
 */
@XmlRootElement
public class PersistablePattern {
  /**
   * Holds the regex text and the Pattern flag bitmask, e.g. CASE_INSENSITIVE is 2.
   */
  private String pattern;
  private int options;

  /**
   * No-argument constructor needed by JAXB when unmarshalling.
   */
  public PersistablePattern() {
  }

  public PersistablePattern(Pattern patternObject) {
    this.pattern=patternObject.pattern();
    this.options=patternObject.flags();
  }
  
  /**
   * @return the pattern
   */
  @XmlElement
  public String getPattern() {
    return pattern;
  }

  /**
   * @param pattern the pattern to set
   */
  public void setPattern(String pattern) {
    this.pattern=pattern;
  }

  /**
   * @return the options
   */
  @XmlAttribute
  public int getOptions() {
    return options;
  }

  /**
   * @param options the options to set
   */
  public void setOptions(int options) {
    this.options=options;
  }
  
  public Pattern getPatternObject() {
    // Compiles anew on each call. Invalid text throws PatternSyntaxException.
    return Pattern.compile(getPattern(), getOptions());
  }
  
  /**
   * Use with XmlJavaTypeAdapter on Pattern fields. null maps to null in both directions.
   */
  public static class Adapter extends XmlAdapter<PersistablePattern, Pattern> {
    @Override
    public Pattern unmarshal(PersistablePattern v) throws Exception {
      return (v==null) ? null : v.getPatternObject();
    }

    @Override
    public PersistablePattern marshal(Pattern v) throws Exception {
      if (v==null) {
        return null;
      }
      return new PersistablePattern(v);
    }
  }

}
