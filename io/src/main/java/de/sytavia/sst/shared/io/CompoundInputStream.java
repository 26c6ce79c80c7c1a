/*
 * Reads a series of input streams as one single stream of bytes, taking them one at a time from an
 * iterator. Each stream is closed as soon as it reports end of stream, and only then is the next
 * one fetched.
 */
package de.sytavia.sst.shared.io;

import de.sytavia.sst.shared.collections.ArrayIterator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * input stream which manages a list of input streams for delivering
 * one single sequence of bytes
 */
public class CompoundInputStream extends InputStream {

	private final Iterator<InputStream> streams;
	private InputStream stream;

	public CompoundInputStream(InputStream... streams) {
		this(new ArrayIterator<InputStream>(streams));
	}

	public CompoundInputStream(Iterator<InputStream> streams) {
		super();
		this.streams = streams;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int totalRead = 0, read;
		// Keeps reading until len bytes are filled or the iterator is empty, so one call can span
		// several streams. It returns -1 only when nothing was read and no streams remain.
		while (len != 0) {
			if (stream == null) {
				if (streams.hasNext()) {
					stream = streams.next();
				} else {
					return totalRead == 0 ? -1 : totalRead;
				}
			} else if ((read = stream.read(b, off, len)) < 0) {
				stream.close();
				stream = null;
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
		byte[] single = new byte[1];
		return read(single) < 0 ? -1 : single[0] & 0xFF;
	}

	@Override
	public void close() throws IOException {
		// closes the current stream first, then this stream
		try (Closeable superClose = () -> super.close(); Closeable current = stream) {
		}
	}

}
