package de.sytavia.sst.shared.text;

import de.sytavia.sst.shared.lang.DefaultGetter;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * pattern-references can be used as keys for {@code Object#equals(Object)} (to be find in maps)<br>
 * however normally different instances of pattern-objects will not match for {@code Object#equals(Object)} ...
 * so redefine them here to be matched
 *
 */
public class PatternRef implements DefaultGetter<Pattern> {
  private final Pattern p;
  
  public PatternRef(Pattern p) {
    // Rejected here so that hashCode and equals need no null checks.
    if (p==null) {
      throw new NullPointerException("the pattern must not be null");
    }
    this.p=p; 
  }
  
  @Override
  public final Pattern get() throws RuntimeException {
    return p;
  }

  @Override
  public int hashCode() {
    // Hash and equality use the pattern text and the flags. Two separate compilations of the same
    // regex are equal keys, but equivalent regexes with different text, such as "a|b" and "[ab]",
    // are not.
    return Objects.hash(p.pattern(), p.flags());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj==this) {
      return true;
    }
    if (! (obj instanceof PatternRef)) {
      return false;
    }
    Pattern other=((PatternRef)obj).p;
    return p.pattern().equals(other.pattern()) && (p.flags() == other.flags());
  }

  @Override
  public String toString() {
    return p.toString();
  }
  
}
