/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmline.api;

public interface IWFFrame {
	void setServer(String server);

	void setSystem(String system);
}
