/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.api;

import java.util.ArrayList;
import java.util.List;

public class ApiServers implements AutoCloseable {
	private final List<ApiServer> servers = new ArrayList<>();

	public synchronized void addServer(String host, int port) {
		servers.add(new ApiServer(host, port));
	}

	public synchronized void addServer(String host, int port, boolean useBuildTimeCache, int refreshPeriod) {
		ApiServer server = new ApiServer(host, port);
		server.setCacheRefreshInterval(refreshPeriod);
		if(useBuildTimeCache) {
			server.enableBuildTimeCache();
		}
		servers.add(server);
	}

	/**
	 * The first server still open, or null.
	 */
	public synchronized ApiServer firstOpen() {
		return servers.stream().filter(s -> !s.isClosed()).findFirst().orElse(null);
	}

	@Override
	public synchronized void close() {
		servers.forEach(ApiServer::close);
	}
}
