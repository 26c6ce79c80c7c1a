/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.sedna.client.bluelineimpl.system;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IProperties;
import com.sytavia.blueline.IRole;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.ISystem;
import com.sytavia.blueline.ITicket;

import de.serac.bluelineimpl.interfaces.ApiContext;
import de.serac.bluelineimpl.interfaces.IInternalDocumentServer;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server of one CSB node. It knows the accounts that its properties name: section "Users",
 * key "&lt;system&gt;/&lt;login&gt;", value the password; section "Roles", same key, a
 * comma-separated list of the roles the account holds.
 */
public class DocumentServer implements IInternalDocumentServer {
	private static final AtomicLong SESSION_IDS = new AtomicLong();
	private final IProperties properties;
	private final String host;
	private final String port;
	private final Set<ISession> sessions = ConcurrentHashMap.newKeySet();
	private volatile boolean closed;

	public DocumentServer(IProperties properties) {
		this.properties = properties;
		this.host = properties.getProperty("Global", "ArchivServerName");
		this.port = properties.getProperty("Global", "ArchivPort");
		ApiContext.getInstance().register(this);
	}

	private static final class Ticket implements ITicket {
		final ISystem system;
		final String login;
		final String role;
		final String error;

		Ticket(ISystem system, String login, String role, String error) {
			this.system = system;
			this.login = login;
			this.role = role;
			this.error = error;
		}

		@Override
		public boolean isValid() {
			return error == null;
		}

		@Override
		public String getServerErrorMessage() {
			return error;
		}
	}

	List<String> roles(String system, String login) {
		String roles = properties.getProperty("Roles", system + "/" + login);
		return roles == null ? List.of() : Arrays.asList(roles.split("\\s*,\\s*"));
	}

	@Override
	public ISystem getSystem(String name) throws BlueLineException {
		for(String key : properties.getKeys("Users")) {
			if(key.startsWith(name + "/")) {
				return () -> name;
			}
		}
		throw new BlueLineException("no system \"" + name + "\" on " + getServerKey());
	}

	@Override
	public ITicket login(ISystem system, String login, char[] password, String role) {
		String key = system.getName() + "/" + login;
		String error = null;
		if(closed) {
			error = "the server " + getServerKey() + " is shut down";
		} else if(!new String(password).equals(properties.getProperty("Users", key))) {
			error = "wrong login or password for \"" + key + "\"";
		} else if(role != null && !role.isEmpty() && !roles(system.getName(), login).contains(role)) {
			error = "\"" + key + "\" does not hold the role \"" + role + "\"";
		}
		return new Ticket(system, login, role, error);
	}

	@Override
	public Session createSession(ITicket ticket) throws BlueLineException {
		if(!(ticket instanceof Ticket) || !ticket.isValid()) {
			throw new BlueLineException("invalid ticket");
		}
		Ticket t = (Ticket) ticket;
		Session s = new Session(this, "S" + SESSION_IDS.incrementAndGet(), t.system, t.login,
				t.role == null || t.role.isEmpty() ? null : role(t.role));
		sessions.add(s);
		return s;
	}

	static IRole role(String name) {
		return () -> name;
	}

	boolean isValid(ISession session) {
		return !closed && sessions.contains(session);
	}

	@Override
	public void logout(ISession session) throws BlueLineException {
		if(!sessions.remove(session)) {
			throw new BlueLineException("the session " + session.getId() + " is no longer valid");
		}
	}

	@Override
	public boolean isAlive() {
		return !closed;
	}

	@Override
	public void close() {
		closed = true;
		sessions.clear();
	}

	/**
	 * This stand-in opens no transactions.
	 */
	@Override
	public boolean isTransactionStarted(ISession session) {
		return false;
	}

	@Override
	public IRole getRoleByName(ISession session, String name) throws BlueLineException {
		if(!roles(session.getSystem().getName(), session.getUser().getLogin()).contains(name)) {
			throw new BlueLineException("the user " + session.getUser().getLogin() + " holds no role \"" + name + "\"");
		}
		return role(name);
	}

	public String getArchiveServerName() {
		return host;
	}

	public String getArchiveServerPort() {
		return port;
	}

	@Override
	public String getServerKey() {
		return host + ":" + port;
	}
}
