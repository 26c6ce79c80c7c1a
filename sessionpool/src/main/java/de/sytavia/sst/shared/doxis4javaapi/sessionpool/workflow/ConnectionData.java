package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

/**
 * Host and port of a workflow server.
 */
class ConnectionData {

	private final String host;
	private final String port;

	ConnectionData(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}
}
