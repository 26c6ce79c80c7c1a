/*
 * Source of workflow API server connections, either one ApiServer or an ApiServers group.
 * IWFSessionPool implements it, and IWFSessionFactory calls it.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

import com.sytavia.wfl.framework.api.ApiServer;
import com.sytavia.wfl.framework.api.ApiServers;
import com.sytavia.wfl.framework.base.ApiException;
import com.sytavia.wfl.framework.base.ApiServerException;
import com.sytavia.wfl.framework.base.FrameworkException;

interface ApiServerFactory {

	public abstract ApiServer createApiServer() throws ApiException, FrameworkException, ApiServerException;

	public abstract ApiServers createApiServers() throws ApiException, FrameworkException, ApiServerException;

}
