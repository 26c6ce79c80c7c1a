/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package de.serac.bluelineimpl.interfaces;

import com.sytavia.blueline.IDocumentServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows every document server made so far, and ends them all on shutdown.
 */
public class ApiContext {
	private static final ApiContext INSTANCE = new ApiContext();
	private final List<IDocumentServer> servers = new ArrayList<>();

	public static ApiContext getInstance() {
		return INSTANCE;
	}

	public synchronized void register(IDocumentServer server) {
		servers.add(server);
	}

	public synchronized void shutdown() {
		servers.forEach(IDocumentServer::close);
		servers.clear();
	}
}
