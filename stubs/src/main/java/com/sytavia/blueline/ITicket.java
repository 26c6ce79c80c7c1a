/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.blueline;

public interface ITicket {
	boolean isValid();

	String getServerErrorMessage();
}
