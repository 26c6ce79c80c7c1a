/*
 * Forwards all reads to the wrapped reader but ignores close, so the wrapped reader stays open for
 * its owner.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.input.ProxyReader;

public class CloseShieldReader extends ProxyReader {

	public CloseShieldReader(Reader proxy) {
		super(proxy);
	}

	@Override
	public final void close() throws IOException {
	}

}
