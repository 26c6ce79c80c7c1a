package de.sytavia.sst.shared.text;

import java.io.IOException;
import java.io.Writer;

/**
 * Prefixes every line with indent copies of indentUnit. A zero or negative indent writes no
 * prefix.
 */
public class IndentingWriter extends Writer {
  private final Writer                    w;
  private int                             indent;
  private String                          indentUnit="\t";
  private boolean                         newline   =true;

  public IndentingWriter(Writer w) {
    this.w=w;
  }

  /**
   * @see #setIndent(int)
   */
  public int getIndent() {
    return indent;
  }

  /**
   * defines the indent-level for the <i>next</i> line<br>
   * all changes take only effect on the beginning of a new line
   * @see #increaseIndent()
   */
  public void setIndent(int indent) {
    this.indent=indent;
  }

  /**
   * all changes take effect on the beginning of a new line<br>
   * equivalent to {@code setIndent(getIndent()+1)}
   */
  public void increaseIndent() {
    indent++;
  }

  /**
   * all changes take effect on the beginning of a new line<br>
   * equivalent to {@code setIndent(getIndent()-1)}
   */
  public void decreaseIndent() {
    indent--;
  }

  public String getIndentUnit() {
    return indentUnit;
  }

  public void setIndentUnit(String indentUnit) {
    this.indentUnit=indentUnit;
  }
  
  @Override
  public void close() throws IOException {
    w.close();
  }

  @Override
  public void flush() throws IOException {
    w.flush();
  }

  @Override
  public synchronized void write(char[] cbuf, int off, int len) throws IOException {
    // write as long as possible without transforming every character
    // this should be faster than char-wise writes 
    int start=off, end=off;
    for (int i=off; i<off+len; i++) {
      // The prefix is written before the first character of a line. A write ending in '\n'
      // therefore defers the prefix to the next write, and indent changes made in between still
      // apply.
      if (newline) {
        for (int j=indent; j>0; j--) {
          w.write(indentUnit);
        }
        newline=false;
      }
      char c=cbuf[i];
      // end stays at the current index, so the run from start up to and including the '\n' is
      // written in one call.
      if (c=='\n') {
        if (end>=start) {
          w.write(cbuf, start, end-start+1);
          start=i+1;
          end=start;
        }
        newline=true;
      } else {
        end++;
      }
    }
    // Writes the rest after the last newline. That line is still open, so no prefix is pending.
    if (end>start) {
      w.write(cbuf, start, end-start);
    }
  }
}
