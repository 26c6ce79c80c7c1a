/*
 * Reads a series of readers from an iterator as one text stream, closing each one when it runs out
 * before taking the next.
 */
package de.sytavia.sst.shared.io;

import de.sytavia.sst.shared.collections.ArrayIterator;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * reader implementation which gets components from an iterator of readers and
 * iterates over these in order for supplying them as one single reader
 */
public class CompoundReader extends Reader {

	private final Iterator<Reader> readers;
	private Reader reader;

	public CompoundReader(Reader... readers) {
		this(new ArrayIterator<Reader>(readers));
	}

	public CompoundReader(Iterator<Reader> readers) {
		super();
		this.readers = readers;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int totalRead = 0, read;
		// Fills all len chars unless every reader runs out first. It returns -1 only when no char
		// was read, and a len of 0 returns 0 at once.
		while (len != 0) {
			if (reader == null) {
				if (readers.hasNext()) {
					reader = readers.next();
				} else {
					return totalRead == 0 ? -1 : totalRead;
				}
			} else if ((read = reader.read(cbuf, off, len)) < 0) {
				reader.close();
				reader = null;
			} else {
				totalRead += read;
				off += read;
				len -= read;
			}
		}
		return totalRead;
	}

	@Override
	public int read() throws IOException {
		char[] buff = new char[1];
		return read(buff, 0, 1) < 0 ? -1 : buff[0];
	}

	/**
	 * Only the current reader is closed; readers not yet taken from the iterator stay open.
	 */
	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}

}
