/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.sedna.client.bluelineimpl.system;

import com.sytavia.blueline.IRole;
import com.sytavia.blueline.ISingleInstanceInformationObjectCache;
import com.sytavia.blueline.ISystem;
import com.sytavia.blueline.IUser;

import de.serac.bluelineimpl.interfaces.IInternalSession;

/**
 * A session of a user of one system, valid until it is logged out or its server ends.
 */
public class Session implements IInternalSession {
	private final DocumentServer server;
	private final String id;
	private final ISystem system;
	private final String login;
	private IRole currentRole;

	Session(DocumentServer server, String id, ISystem system, String login, IRole role) {
		this.server = server;
		this.id = id;
		this.system = system;
		this.login = login;
		this.currentRole = role;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isValid() {
		return server.isValid(this);
	}

	@Override
	public boolean isValidOnServer() {
		return server.isValid(this);
	}

	@Override
	public IUser getUser() {
		return new IUser() {
			@Override
			public String getLogin() {
				return login;
			}

			@Override
			public String getID() {
				return login;
			}
		};
	}

	@Override
	public ISystem getSystem() {
		return system;
	}

	@Override
	public DocumentServer getDocumentServer() {
		return server;
	}

	/**
	 * This stand-in serves no documents, so profiles change nothing.
	 */
	@Override
	public void setRetrievalProfile(Object profile) {
	}

	@Override
	public void setStorageProfile(Object profile) {
	}

	/**
	 * This stand-in makes no deputy sessions and no sessions acting on instructions.
	 */
	@Override
	public boolean isActingOnInstructions() {
		return false;
	}

	@Override
	public void stopActingOnInstructions() {
	}

	@Override
	public boolean isDeputy() {
		return false;
	}

	@Override
	public void stopDeputySession(IRole role) {
	}

	@Override
	public synchronized IRole getCurrentRole() {
		return currentRole;
	}

	@Override
	public synchronized void setCurrentRole(IRole role) {
		currentRole = role;
	}

	/**
	 * This stand-in caches nothing, so there is nothing to disable.
	 */
	@Override
	public ISingleInstanceInformationObjectCache getSingleInstanceInformationObjectCache() {
		return () -> {
		};
	}

	@Override
	public String toString() {
		return "Session[" + id + ", " + system.getName() + "/" + login + "]";
	}
}
