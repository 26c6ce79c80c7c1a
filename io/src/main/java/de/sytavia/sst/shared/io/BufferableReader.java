package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Reader;

public class BufferableReader extends Reader {

	private Reader reader;
	private final char[] buffer;
	private int offset = 0;
	private int dataSize;

	public BufferableReader(Reader reader, int bufferSize) {
		this.reader = reader;
		buffer = new char[bufferSize];
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Buffered chars are served first; after that, reads go to the inner reader, or return -1
		// once tryLoad has closed it.
		if (dataSize > 0) {
			if (len > dataSize) {
				len = dataSize;
			}
			System.arraycopy(buffer, offset, cbuf, off, len);
			offset += len;
			dataSize -= len;
			return len;
		} else {
			if (reader == null) {
				return -1;
			} else {
				return reader.read(cbuf, off, len);
			}
		}
	}

	/**
	 * loads the buffer from the underlying stream or returns
	 * whether the entire inner stream was loaded - that means: returns true if
	 * refilling buffer will not be neccessary, since data is just delivered
	 * from buffer
	 *
	 * @return <code>true</code> if the inner stream is exhausted,
	 *         <code>false</code> otherwise
	 * @throws IOException
	 */
	public boolean tryLoad() throws IOException {
		// Chars not read yet move to the front, so the buffer is read from its start again.
		System.arraycopy(buffer, offset, buffer, 0, dataSize);
		this.offset = 0;
		int offset = dataSize;
		int len;
		// Fills the whole buffer; short reads just continue the loop.
		while (offset < buffer.length) {
			if ((len = reader.read(buffer, offset, buffer.length - offset)) < 0) {
				// At end of input the inner reader is closed and dropped, so close() skips it.
				reader.close();
				reader = null;
				return true;
			} else {
				dataSize += len;
				offset += len;
			}
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}

}
