/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmline.api;

import com.sytavia.blueline.ISession;
import com.sytavia.wfl.bpmline.BpmLineException;

public interface IWFSession {
	ISession getItaSystem() throws BpmLineException;

	boolean isAlive();

	void logout() throws BpmLineException;

	String getServer();

	String getSystem();
}
