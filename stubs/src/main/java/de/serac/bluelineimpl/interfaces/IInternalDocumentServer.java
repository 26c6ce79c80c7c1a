/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package de.serac.bluelineimpl.interfaces;

import com.sytavia.blueline.IDocumentServer;

public interface IInternalDocumentServer extends IDocumentServer {
	String getServerKey();
}
