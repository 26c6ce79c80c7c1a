/*
 * Escapes selected characters in a string by replacing each one with the escape character followed
 * by a substitute, and reverses this when decoding. The constructor reads the mapping as
 * source/substitute pairs into two maps that must stay one-to-one. Encode uses the forward map and
 * decode the reverse one. A literal escape character is written doubled.
 */
package de.sytavia.sst.shared.text;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringDecoder;
import org.apache.commons.codec.StringEncoder;

/**
 * escaping a string with char-wise mapping<br>
 * this class can be used to avoid given characters in strings
 *
 */
public class SimpleEscapingStringCodec implements StringEncoder, StringDecoder {
  private final char escapeCharacter;
  private final Map<Character, Character> decodingMap=new TreeMap<Character, Character>();
  private final Map<Character, Character> encodingMap=new TreeMap<Character, Character>();

  /**
   * The array holds flat pairs. With escape '%' and the array {'\n','n','|','p'}, a newline
   * encodes as "%n" and '|' as "%p".
   */
  public SimpleEscapingStringCodec(char escapeCharacter, char[] encodingMap) {
    this.escapeCharacter=escapeCharacter;
    if ((encodingMap.length%2)!=0) {
      throw new IllegalArgumentException("an even count of characters expected in the encoding-map");
    }
    for (int i=0; i<encodingMap.length; i+=2) {
      // encode: source-character --> escaped destination-character
      if (this.encodingMap.put(encodingMap[i], encodingMap[i+1])!=null) {
        throw new IllegalArgumentException("multiple occurrence of the source-character '"+encodingMap[i]+"'");
      }
      // decode: escaped destination-character --> source-character
      if (decodingMap.put(encodingMap[i+1], encodingMap[i])!=null) {
        throw new IllegalArgumentException("multiple occurrence of the destination-character '"+encodingMap[i+1]+"'");
      }
    }
  }

  @Override
  public Object encode(Object object) throws EncoderException {
    if (object==null) {
      return null;
    } else if (object instanceof String) {
      return encode((String)object);
    } else {
      throw new IllegalArgumentException("expected String, got \""+object.getClass().getName()+"\"");
    }
  }

  @Override
  public String encode(String s) throws EncoderException {
    if (s==null) {
      return null;
    }
    // The buffer is created only at the first character that needs escaping, copying the untouched
    // prefix. A string that needs no escaping is returned as the same instance.
    StringBuffer sb=null;
    for (int i=0, n=s.length(); i<n; i++) {
      char c=s.charAt(i);
      Character newChar=encodingMap.get(c);
      if ((c==escapeCharacter) || (newChar!=null)) {
        if (sb==null) {
          sb=new StringBuffer(s.substring(0, i));
        }
        sb.append(escapeCharacter);
        // The escape character, when it has no mapping of its own, is written twice, so "a%b"
        // becomes "a%%b".
        sb.append((newChar==null) ? escapeCharacter : newChar.charValue());
      } else if (sb!=null) {
        sb.append(c);
      }
    }
    return (sb==null) ? s : sb.toString();
  }

  @Override
  public Object decode(Object object) throws DecoderException {
    if (object==null) {
      return null;
    } else if (object instanceof String) {
      return decode((String)object);
    } else {
      throw new IllegalArgumentException("expected String, got \""+object.getClass().getName()+"\"");
    }
  }

  @Override
  public String decode(String s) throws DecoderException {
    if (s==null) {
      return null;
    }
    StringBuffer sb=null;
    // escaped records that the previous character was an unpaired escape character. A second
    // escape character then emits a literal one, and any other character is looked up in the
    // reverse map.
    boolean escaped=false;
    for (int i=0, n=s.length(); i<n; i++) {
      char c=s.charAt(i);
      if (c==escapeCharacter) {
        if (sb==null) {
          sb=new StringBuffer(s.substring(0, i));
        }
        if (escaped) {
          sb.append(escapeCharacter);
          escaped=false;
        } else {
          escaped=true;
        }
      } else {
        if (escaped) {
          Character newChar=decodingMap.get(c);
          if (newChar==null) {
            // An unknown substitute such as "%x" causes a failure rather than passing through.
            throw new DecoderException("invalid escape-sequence \""+escapeCharacter+c+"\" in \""+s+"\"");
          }
          sb.append(newChar.charValue());
          escaped=false;
        } else if (sb!=null) {
          sb.append(c);
        }
      }
    }
    // A trailing single escape character, as in "abc%", is an error.
    if (escaped) {
      throw new DecoderException("unterminated escape-sequence at the end of the string \""+s+"\"");
    }
    return (sb==null) ? s : sb.toString();
  }

}
