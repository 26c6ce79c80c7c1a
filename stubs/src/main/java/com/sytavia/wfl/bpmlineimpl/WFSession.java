/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmlineimpl;

import com.sytavia.blueline.ISession;
import com.sytavia.wfl.bpmline.BpmLineException;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.framework.api.ApiServer;

/**
 * A workflow session, alive until it is logged out, its server is closed or its ISession ends.
 */
class WFSession implements IWFSession {
	private final ISession iSession;
	private final ApiServer apiServer;
	private final String server;
	private final String system;
	private volatile boolean loggedOut;

	WFSession(ISession iSession, ApiServer apiServer, String server, String system) {
		this.iSession = iSession;
		this.apiServer = apiServer;
		this.server = server;
		this.system = system;
	}

	@Override
	public ISession getItaSystem() {
		return iSession;
	}

	@Override
	public boolean isAlive() {
		return !loggedOut && !apiServer.isClosed() && iSession.isValid();
	}

	@Override
	public synchronized void logout() throws BpmLineException {
		if(loggedOut) {
			throw new BpmLineException(99, 410);
		}
		loggedOut = true;
	}

	@Override
	public String getServer() {
		return server;
	}

	@Override
	public String getSystem() {
		return system;
	}
}
