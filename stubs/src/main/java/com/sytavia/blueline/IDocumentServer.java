/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.blueline;

public interface IDocumentServer {
	ISystem getSystem(String name) throws BlueLineException;

	ITicket login(ISystem system, String login, char[] password, String role) throws BlueLineException;

	ISession createSession(ITicket ticket) throws BlueLineException;

	void logout(ISession session) throws BlueLineException;

	boolean isAlive();

	void close();

	boolean isTransactionStarted(ISession session);

	IRole getRoleByName(ISession session, String name) throws BlueLineException;
}
