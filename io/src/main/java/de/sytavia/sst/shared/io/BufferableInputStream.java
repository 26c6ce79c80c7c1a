package de.sytavia.sst.shared.io;

import de.sytavia.sst.shared.lang.LangBaseUtils;
import de.sytavia.sst.shared.lang.Runnable1;

import java.io.IOException;
import java.io.InputStream;

/**
 * input stream implementation which is able to buffer some data internally
 * after calling {@link BufferableInputStream#tryLoad()}.
 * After buffering data, contents will be delivered from buffer.
 */
public class BufferableInputStream extends InputStream {

	private InputStream in;
	private final byte[] buffer;
	private int offset = 0;
	private int dataSize;

	public BufferableInputStream(InputStream in, int bufferSize) {
		this.in = in;
		buffer = new byte[bufferSize];
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Buffered bytes are served first. Only once they are drained does reading fall through to
		// the inner stream, or report end once tryLoad has closed it.
		if (dataSize > 0) {
			if (len > dataSize) {
				len = dataSize;
			}
			System.arraycopy(buffer, offset, b, off, len);
			offset += len;
			dataSize -= len;
			return len;
		} else {
			if (in == null) {
				return -1;
			} else {
				return in.read(b, off, len);
			}
		}
	}

	@Override
	public int read() throws IOException {
		byte[] single = new byte[1];
		// Masks to 0..255 so a byte value of -1 is not mistaken for end of stream.
		return read(single, 0, 1) == 1 ? single[0] & 0xFF : -1;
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
		// Bytes not read yet move to the front, so the buffer is read from its start again.
		System.arraycopy(buffer, offset, buffer, 0, dataSize);
		this.offset = 0;
		int offset = dataSize;
		int len;
		// Keeps reading until the buffer is full; short reads just continue the loop.
		while (offset < buffer.length) {
			if ((len = in.read(buffer, offset, buffer.length - offset)) < 0) {
				// At end of input the inner stream is closed and dropped, so reads return -1 once
				// the buffer is drained.
				in.close();
				in = null;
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
		LangBaseUtils.runAll(IOException.class, new Runnable1[] { () -> {
			if (in != null) {
				in.close();
			}
		}, () -> super.close() });
	}

}
