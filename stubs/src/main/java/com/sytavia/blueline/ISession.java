/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.blueline;

public interface ISession {
	String getId();

	boolean isValid();

	boolean isValidOnServer();

	IUser getUser();

	ISystem getSystem();

	IDocumentServer getDocumentServer();

	void setRetrievalProfile(Object profile);

	boolean isActingOnInstructions();

	void stopActingOnInstructions();

	boolean isDeputy();

	void stopDeputySession(IRole role);

	IRole getCurrentRole();

	void setCurrentRole(IRole role);
}
