/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.obj;

import com.sytavia.wfl.framework.api.ApiServer;
import com.sytavia.wfl.framework.api.ApiServers;
import com.sytavia.wfl.framework.base.Password;

/**
 * A login to a workflow server: a system login by application code, or a user login by name.
 */
public class Session {
	private final ApiServer server;
	private final ApiServers servers;
	private final String userName;
	private final Password password;

	private Session(ApiServer server, ApiServers servers, String userName, Password password) {
		this.server = server;
		this.servers = servers;
		this.userName = userName;
		this.password = password;
	}

	public Session(ApiServer server, int productId, Password appCode, boolean rightCache, int customProductId) {
		this(server, null, null, appCode);
	}

	public Session(ApiServers servers, int productId, Password appCode, boolean rightCache, int customProductId) {
		this(null, servers, null, appCode);
	}

	public Session(ApiServer server, String userName, Password password, int productId, boolean rightCache,
			int customProductId) {
		this(server, null, userName, password);
	}

	public Session(ApiServers servers, String userName, Password password, int productId, boolean rightCache,
			int customProductId) {
		this(null, servers, userName, password);
	}

	/**
	 * For several servers, the first one still open.
	 */
	public ApiServer getApiServer() {
		return servers == null ? server : servers.firstOpen();
	}

	/** Null for a system login. */
	public String getUserName() {
		return userName;
	}

	public Password getPassword() {
		return password;
	}
}
