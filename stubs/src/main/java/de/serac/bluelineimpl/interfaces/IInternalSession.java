/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package de.serac.bluelineimpl.interfaces;

import com.sytavia.blueline.ISession;
import com.sytavia.blueline.ISingleInstanceInformationObjectCache;

public interface IInternalSession extends ISession {
	void setStorageProfile(Object profile);

	ISingleInstanceInformationObjectCache getSingleInstanceInformationObjectCache();
}
