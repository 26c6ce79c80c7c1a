/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmlineimpl;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.wfl.bpmline.BpmLineException;
import com.sytavia.wfl.bpmline.api.IWFFrame;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.bpmlineimpl.util.PasswordUtil;
import com.sytavia.wfl.framework.api.ApiServer;
import com.sytavia.wfl.framework.obj.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Connects document-server sessions to a workflow server.
 */
public class WFFrame implements IWFFrame {
	private String server;
	private String system;

	@Override
	public void setServer(String server) {
		this.server = server;
	}

	@Override
	public void setSystem(String system) {
		this.system = system;
	}

	public IWFSession systemLogin(ISession iSession, IDocumentServer documentServer, ApiServer apiServer, Session systemSession) throws BpmLineException {
		return connect(iSession, apiServer);
	}

	/**
	 * Refuses a user who is not in the organisation or whose password is not the one derived from
	 * the name.
	 */
	public IWFSession userConnect(ISession iSession, IDocumentServer documentServer, ApiServer apiServer, Session userSession,
			Session systemSession) throws BpmLineException {
		String name = userSession.getUserName();
		if(!userSession.getPassword().matches(PasswordUtil.createPassword(name))) {
			throw new BpmLineException(99, 401);
		}
		try(Connection c = apiServer.connect();
				PreparedStatement s = c.prepareStatement("select count(*) from bpm_organization where name = ?")) {
			s.setString(1, name);
			try(ResultSet r = s.executeQuery()) {
				if(!r.next() || r.getInt(1) == 0) {
					throw new BpmLineException(99, 403);
				}
			}
		} catch(SQLException e) {
			throw new BpmLineException(99, e.getErrorCode(), e);
		}
		return connect(iSession, apiServer);
	}

	private IWFSession connect(ISession iSession, ApiServer apiServer) throws BpmLineException {
		if(iSession == null || !iSession.isValid()) {
			throw new BpmLineException(99, 400);
		}
		return new WFSession(iSession, apiServer, server, system);
	}
}
