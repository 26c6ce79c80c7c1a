/*
 * Adds single-level mark and reset to any input stream. Bytes read after a mark are copied into a
 * buffer sized by the first mark's read limit, and after reset they are replayed. While marked,
 * reads go through readAndStore, after replaying any bytes still buffered. Once unmarked, buffered
 * bytes are served until used up, and then the buffer is dropped. Marking twice without reset
 * throws, and once the buffer is full the next read cancels the mark.
 */
package de.sytavia.sst.shared.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkSupportingInputStream extends FilterInputStream {
	private byte[] buff;
	private int pos;
	private int limit;
	private Integer bufferMark;

	public MarkSupportingInputStream(InputStream in) {
		super(in);
	}

	private boolean marked = false;


	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readLimit) {
		if (marked) throw new IllegalStateException("already marked");
		if (buff == null) {
			// On the first mark pos stays 0 while readAndStore only advances limit, so a reset
			// with no bufferMark replays from the buffer start. For example, mark(4), reading 3
			// bytes and then reset gives those 3 bytes again.
			buff = new byte[readLimit];
			pos = 0;
			bufferMark = null;
			limit = 0;
		} else {
			// Marking while a buffer is still being replayed records the replay position instead
			// of allocating a new buffer.
			bufferMark = pos;
		}
		marked = true;
	}

	@Override
	public void reset() throws IOException {
		if (!marked) throw new IllegalStateException("not marked");
		if (bufferMark != null) {
			pos = bufferMark;
		}
		marked = false;
	}

	int readFromBuffer(byte[] bts, int off, int len) {
		int n = limit - pos;
		if (n > 0) {
			if (n > len) n = len;
			System.arraycopy(buff, pos, bts, off, n);
			pos += n;
			return n;
		}
		return -1;
	}

	int readAndStore(byte[] bts, int off, int len) throws IOException {
		int n = buff.length - limit;
		if (n > 0) {
			if (n > len) n = len;
			if ((n = super.read(bts, off, n)) < 0) return n;
			System.arraycopy(bts, off, buff, limit, n);
			limit += n;
			return n;
		}
		// buffer exhausted: the mark is dropped and reading continues unbuffered
		buff = null;
		marked = false;
		return super.read(bts, off, len);

	}

	@Override
	public int read(byte[] bts, int off, int len) throws IOException {
		if (marked) {
			if (bufferMark == null) {
				return readAndStore(bts, off, len);
			}
			int n = readFromBuffer(bts, off, len);
			if (n > 0) return n;
			return readAndStore(bts, off, len);
		} else if (buff != null) {
			int n = readFromBuffer(bts, off, len);
			if (n > 0) return n;
			buff = null;
		}
		return super.read(bts, off, len);
	}

	@Override
	public int read() throws IOException {
		byte[] buff = new byte[1];
		int n = read(buff, 0, 1);
		return n <= 0 ? n : buff[0] & 0xff;
	}

	@Override
	public long skip(long n) throws IOException {
		return IOUtils.skip(this, n);
	}

}
