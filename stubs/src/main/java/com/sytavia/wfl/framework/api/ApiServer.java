/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A workflow server. Its organisation is the table bpm_organization(id_doxis, id_ita, type_ita,
 * name) of the in-memory H2 database jdbc:h2:mem:wfl-&lt;host&gt;-&lt;port&gt;.
 */
public class ApiServer implements AutoCloseable {
	private final String host;
	private final int port;
	private volatile boolean closed;

	public ApiServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHostName() {
		return host;
	}

	public int getPortNo() {
		return port;
	}

	/**
	 * This stand-in caches nothing, so the cache settings change nothing.
	 */
	public void setCacheRefreshInterval(int cacheRefreshInterval) {
	}

	public void enableBuildTimeCache() {
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	/**
	 * A connection to the server's database, whose organisation table is created when missing.
	 */
	public Connection connect() throws SQLException {
		if(closed) {
			throw new SQLException("the workflow server " + host + ":" + port + " is closed");
		}
		Connection c = DriverManager.getConnection("jdbc:h2:mem:wfl-" + host + "-" + port + ";DB_CLOSE_DELAY=-1");
		try(Statement s = c.createStatement()) {
			s.execute("create table if not exists bpm_organization"
					+ "(id_doxis int, id_ita varchar(255), type_ita int, name varchar(255))");
		}
		return c;
	}
}
