/*
 * Builds pooled workflow sessions from settings that the pool pushes in before use.
 * setServerFactory supplies the server source, setWFSessionCreationSettings the product data, and
 * setISession the calling thread's document session. Every wrapper is built from those values at
 * call time. createPooledElement serves the pool, and createRealIWFSession returns a bare
 * IWFSession to replace an invalid one. Creation fails until setWFSessionCreationSettings has
 * given productId a value other than -1.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

import com.sytavia.blueline.ISession;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.framework.api.ApiServer;
import com.sytavia.wfl.framework.api.ApiServers;

import de.sytavia.sst.shared.doxis4javaapi.sessionpool.InstantiationException;
import de.sytavia.sst.shared.pool.IElementFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class IWFSessionFactory implements IElementFactory<IWFSessionWrapper> {

  private Log logger = LogFactory.getLog(IWFSessionFactory.class);

  /**
   * Set by IWFSessionPool to the pool itself, so server connections are shared and cached there.
   */
  private ApiServerFactory serverFactory;

  /**
   * Per thread, so concurrent callers each build sessions on their own document session. A thread
   * that never called setISession passes null to the wrapper.
   */
  private ThreadLocal<ISession> iSession = new ThreadLocal<ISession>();

  /** values from setWFSessionCreationSettings() */
  private int productId = -1;
  /**
   * Like productId, these are shared by all threads and used by every later creation.
   */
  private int customProductId;
  private String appCode;
  private boolean useSystemSessionRightCache;
  private boolean useUserSessionRightCache;
  /**
   * Set separately through setCreateSystemSessions rather than with the other creation settings.
   */
  private boolean createSystemSessions;

  /**
   * The pool's parameters are ignored; all inputs come from this factory's fields.
   */
  @Override
  public IWFSessionWrapper createPooledElement(Object[] objects) throws Exception {

    return createIWFSessionWrapper();

  }

  /**
   * InstantiationException and IllegalArgumentException pass through. Any other failure becomes an
   * InstantiationException with a fixed message.
   */
  public IWFSession createRealIWFSession() throws InstantiationException {

    try {
      logger.debug("create new workflow session to override an invalid one...");
      IWFSessionWrapper pooledSession = createIWFSessionWrapper();
      return pooledSession.getIWFSession();
    } catch (InstantiationException e) {
      throw e;
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      throw new InstantiationException("Could not instantiate workflow session.");
    }

  }

  /**
   * A productId of -1 means setWFSessionCreationSettings was never called.
   */
  private IWFSessionWrapper createIWFSessionWrapper() throws Exception {
    logger.debug("Try to create a new workflow session...");

    // missing session properties
    if (productId == -1) throw new InstantiationException("Could not create workflow session. No session properties were set. Please call addWFSessionCreationSettings() prior to session creation.");

    // prefer ApiServers, fall back to a single ApiServer
    ApiServers servers = serverFactory.createApiServers();
    if (servers != null) {
      return new IWFSessionWrapper(iSession.get(), servers, productId, appCode, useSystemSessionRightCache, useUserSessionRightCache, customProductId, createSystemSessions);
    } else {
      ApiServer server = serverFactory.createApiServer();
      if (server != null) {
        return new IWFSessionWrapper(iSession.get(), server, productId, appCode, useSystemSessionRightCache, useUserSessionRightCache, customProductId, createSystemSessions);
      } else {
        // Reached when the server factory returns null from both methods.
        throw new IllegalArgumentException("neither ApiServer nor ApiServers defined");
      }
    }

  }

  /**
   * Overwrites the previous settings; sessions already in the pool keep the values they were built
   * with.
   */
  public void setWFSessionCreationSettings(int productId, int customProductId, String appCode, boolean useSystemSessionRightCache, boolean useUserSessionRightCache) {
    logger.debug("Add creation settings for workflow session with productId:" + productId + ", customProductId: " + customProductId + ", usage of system session right cache: " + useSystemSessionRightCache + ", use user session right cache: " + useUserSessionRightCache);

    this.productId = productId;
    this.customProductId = customProductId;
    this.appCode = appCode;
    this.useSystemSessionRightCache = useSystemSessionRightCache;
    this.useUserSessionRightCache = useUserSessionRightCache;
  }

  public void setServerFactory(ApiServerFactory serverFactory) {
    this.serverFactory = serverFactory;
  }

  public void setISession(ISession iSession) {
    this.iSession.set(iSession);
  }

  public void setCreateSystemSessions(boolean createSystemSessions) {
    this.createSystemSessions = createSystemSessions;
  }

}
