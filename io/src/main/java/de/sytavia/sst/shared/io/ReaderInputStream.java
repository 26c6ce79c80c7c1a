/*
 * Turns a character Reader into a byte stream by encoding its characters with the given charset.
 * Characters are pulled into inputBuffer and encoded into outputBuffer, and the bytes are then
 * copied to the caller. A read keeps encoding until the request is filled or the input runs out.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class ReaderInputStream extends InputStream {
	private final Reader reader;
	private final CharsetEncoder encoder;
	private final CharBuffer inputBuffer;
	private final ByteBuffer outputBuffer;
	private boolean eof;

	public ReaderInputStream(Reader reader, Charset charset) {
		this(reader, charset, 8192);
	}

	public ReaderInputStream(Reader reader, Charset charset, int bufferSize) {
		this.reader = reader;
		this.encoder = charset.newEncoder();
		this.inputBuffer = CharBuffer.allocate(bufferSize);
		// Both buffers start with position equal to limit, empty in draining mode, so the first
		// read goes straight to a refill.
		this.inputBuffer.limit(this.inputBuffer.capacity());
		this.inputBuffer.position(this.inputBuffer.capacity());
		// outputBuffer holds four bytes per buffered char, leaving room for charsets that encode
		// one char as several bytes.
		this.outputBuffer = ByteBuffer.allocate(bufferSize * 4);
		this.outputBuffer.limit(this.outputBuffer.capacity());
		this.outputBuffer.position(this.outputBuffer.capacity());
	}


	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (eof && outputBuffer.remaining() == 0) {
			return -1;
		}
		int read = 0;
		while (len > 0) {
			try {
				byte v = outputBuffer.get();
				b[off++] = v;
				len--;
				read++;
			} catch (BufferUnderflowException e) {
				if (eof && inputBuffer.remaining() == 0) {
					break;
				}
				// refill the output buffer by encoding further input characters
				outputBuffer.limit(outputBuffer.capacity());
				outputBuffer.position(0);
				while (true) {
					CoderResult r = this.encoder.encode(this.inputBuffer, this.outputBuffer, false);
					if (r == null) {
						throw new IllegalStateException("unexpected character encoding error");
					} else if (r.isUnderflow()) {
						if (eof) {
							break;
						}
						// Switches the buffer to filling mode for the reader, keeping the chars
						// the encoder left, such as the first half of a surrogate pair, then
						// back to draining mode for the encoder.
						inputBuffer.compact();
						int n = reader.read(inputBuffer);
						this.inputBuffer.flip();
						if (n < 0) {
							this.eof = true;
							break;
						}
					} else if (r.isOverflow()) {
						break;
					} else {
						// Malformed or unmappable input is thrown as the encoder's
						// CharacterCodingException.
						r.throwException();
					}
				}
				outputBuffer.flip();
			}
		}
		if (read > 0) {
			return read;
		}
		// A zero-length request before end of input returns 0 rather than -1.
		return eof ? -1 : read;
	}

	@Override
	public int read() throws IOException {
		byte[] a = new byte[1];
		int n = this.read(a, 0, a.length);
		return n < 0 ? n : a[0] & 0xff;
	}
}
