/*
 * Forwards all writes to the wrapped writer but ignores close, so the wrapped writer stays open
 * for its owner.
 */
package de.sytavia.sst.shared.io;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.output.ProxyWriter;

public class CloseShieldWriter extends ProxyWriter {

	public CloseShieldWriter(Writer proxy) {
		super(proxy);
	}

	@Override
	public final void close() throws IOException {
	}
}
