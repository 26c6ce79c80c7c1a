/*
 * Collects written text in a chain of fixed-size char blocks and maps each zero-based line number
 * to a Line that records where it starts and how long it is. write() scans each chunk for newlines
 * and tabs and appends the text between them through add(). It expands tabs into spaces, and at
 * each newline it closes the current line and opens the next. A line's length, and so its readable
 * content, is settled only by terminateCurrentLine(), which close() calls for the last line.
 */
package de.sytavia.sst.shared.text;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class TextStorage extends Writer {

	private static class TextBlock {

		char[] buff;
		TextBlock next;


		private TextBlock(int blockSize) {
			buff = new char[blockSize];
		}
	}


	private final int blockSize;

	private TextBlock first, current;
	private int currentPos;
	private int length;
	/**
	 * Keyed by line number in insertion order. It always holds the still-open current line, so
	 * getLineCount() includes it.
	 */
	private final Map<Integer, Line> lineMap = new TreeMap<>();
	private Line currentLine;
	private int maxLineLength;
	private char[] tabReplacement;


	public TextStorage() {
		this(1_048_576);
	}


	public TextStorage(int blockSize) {
		this.blockSize = blockSize;
		init();
		setTabSize(8);
	}


	public int getTabSize() {
		return tabReplacement == null ? -1 : tabReplacement.length;
	}


	public void setTabSize(int tabSize) {
		if(tabSize <= 0) {
			tabReplacement = null;
		}
		else {
			tabReplacement = new char[tabSize];
			Arrays.fill(tabReplacement, ' ');
		}
	}


	public int getLength() {
		return length;
	}


	public int getLineCount() {
		return lineMap.size();
	}


	public int getMaxLineLength() {
		return maxLineLength;
	}


	public Line getLine(int lineNumber) {
		return lineMap.get(lineNumber);
	}


	protected void contentChanged() {
	}


	/**
	 * Copies len chars, filling the current block and chaining a new block once it is full. A new
	 * block appears only when add() runs with the block full, so currentPos can equal the block
	 * size between calls.
	 */
	private void add(char[] cbuf, int off, int len) {

		while(true) {
			if(currentPos >= current.buff.length) {
				TextBlock newBlock = new TextBlock(blockSize);
				current.next = newBlock;
				if(first == null) {
					first = current;
				}
				current = newBlock;
				currentPos = 0;
			}

			int n = current.buff.length - currentPos;
			if(n > len) {
				n = len;
			}

			System.arraycopy(cbuf, off, current.buff, currentPos, n);
			currentPos += n;
			off += n;
			len -= n;
			length += n;

			if(len <= 0) {
				break;
			}
		}

	}


	private void terminateCurrentLine() {
		synchronized(currentLine) {
			// While open, a line's length holds the negated total length at its start, so adding
			// the current total gives its size: a line starting at total 10 and ending at 25
			// becomes 15.
			currentLine.length = currentLine.length + length;
			if(currentLine.length > maxLineLength) {
				maxLineLength = currentLine.length;
			}
		}
	}


	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {

		while(true) {
			int origLen = len;

			// SCAN FOR NEW LINE AND TAB CHARACTERS
			char c;
			int i = 0;
			for(; i < len; i++) {

				if((c = cbuf[off + i]) == '\n') {

					// TEXT BEFORE
					add(cbuf, off, i);

					// TERMINATE CURRENT LINE AND GENERATE LINE INFORMATION
					terminateCurrentLine();
					// The new line starts where the next char will go, inherits the current style,
					// and stores -length for terminateCurrentLine() to complete.
					currentLine = new Line(current, currentPos, -length,
										   this.currentLine.style);

					// INSERT LINE INFORMATION
					lineMap.put(lineMap.size(), currentLine);

					// SKIP NEW LINE CHARACTER
					i++;
					off += i;
					len -= i;
					contentChanged();
					break;
				}

				// Without a tab size, tabs are stored as they are. Otherwise each one becomes
				// tabSize spaces regardless of column, and those spaces count toward the line
				// length.
				if(tabReplacement == null || c != '\t') {
					continue;
				}

				// TEXT BEFORE
				add(cbuf, off, i);

				// REPLACE TAB ELEMENTS IN BETWEEN
				add(tabReplacement, 0, tabReplacement.length);

				// SKIP TAB CHARACTER
				i++;
				off += i;
				len -= i;
				break;
			}

			// NO NEW LINE OR TAB CHARACTER - JUST APPEND THE TEXT
			if(origLen == len) {
				add(cbuf, off, len);
				break;
			}

			// CONTINUE WITH THE REMAINING TEXT
			if(len <= 0) {
				break;
			}
		}
	}


	@Override
	public void flush() throws IOException {
	}


	@Override
	public void close() throws IOException {
		// Settles the length of the last line, which has no newline ending it.
		terminateCurrentLine();
	}


	public void setStyle(Object style) {
		currentLine.style = style;
	}


	private void init() {
		first = null;
		current = new TextBlock(blockSize);
		currentLine = new Line(null, 0, 0, null);
		currentLine.startBlock = current;
		lineMap.clear();
		lineMap.put(lineMap.size(), currentLine);
		length = 0;
		currentPos = 0;
		// -1, so the first terminated line, even an empty one, sets the maximum.
		maxLineLength = -1;
	}


	public void clear() {
		init();
		contentChanged();
	}


	public static class Line {

		private TextBlock startBlock;
		private final int offset;
		private int length;
		private Object style;


		private Line(TextBlock startBlock, int offset, int length,
					 Object style) {
			this.startBlock = startBlock;
			this.offset = offset;
			this.length = length;
			this.style = style;
		}


		public int getLength() {
			return length;
		}


		public Object getStyle() {
			return style;
		}


		public Reader getContent() {
			return new Reader() {

				TextBlock block = startBlock;
				int pos = offset;
				int len = length;


				@Override
				public int read(char[] cbuf, int off, int len)
						throws IOException {
					int read = 0;
					// An unterminated line has a length of zero or below, so it reads as empty.
					if(this.len <= 0) {
						return -1;
					}

					while(true) {
						// A line may start exactly at the end of a full block, so move on before
						// copying; a line that ends there has no next block to move to.
						if(pos >= block.buff.length && this.len > 0) {
							block = block.next;
							pos = 0;
						}

						int n;
						// Each step copies the smallest of what is left in the block, in the line
						// and in the caller's buffer; a zero ends the call.
						if((n = block.buff.length - pos) > this.len) {
							n = this.len;
						}

						if(n > len) {
							n = len;
						}

						if(n == 0) {
							break;
						}

						System.arraycopy(block.buff, pos, cbuf, off, n);
						pos += n;
						off += n;
						len -= n;
						this.len -= n;
						read += n;
					}

					return read;
				}


				@Override
				public void close() throws IOException {
				}

			};
		}


		public String getContentAsString() throws IOException {
			StringWriter w = null;
			Reader r = null;
			try {
				r = getContent();
				w = new StringWriter();
				IOUtils.copy(r, w);
				return w.toString();
			}
			finally {
				IOUtils.closeQuietly(r);
				IOUtils.closeQuietly(w);
			}
		}

	}

}
