/*
 * Pools workflow sessions keyed by document session id and rebuilds the whole pool when the
 * workflow server seems gone. A constructor chooses the server source, either a list of
 * ConnectionData or one host and port, and wires its element factory to use the pool as
 * ApiServerFactory, so connections are built once and cached. getIWFSession hands out a session
 * and records it so that releaseSession can return it. The serverChanging flag and the pool
 * monitor let one thread tear down and rebuild while the others wait.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.framework.api.ApiServer;
import com.sytavia.wfl.framework.api.ApiServers;
import com.sytavia.wfl.framework.base.ApiException;
import com.sytavia.wfl.framework.base.ApiServerException;
import com.sytavia.wfl.framework.base.CwfUtils;
import com.sytavia.wfl.framework.base.FrameworkException;

import de.sytavia.sst.shared.pool.IdentifiablePool;
import de.sytavia.sst.shared.runtime.RuntimeUtils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class IWFSessionPool extends IdentifiablePool<IWFSessionWrapper> implements ApiServerFactory {

	private Log log = LogFactory.getLog(IWFSessionPool.class);

	/**
	 * Cached connections, built lazily with double-checked locking and cleared by
	 * invalidateServers. Only the one that matches the constructor used is ever non-null.
	 */
	private volatile ApiServer server;

	private volatile ApiServers servers;
	
	/**
	 * Milliseconds between liveness checks, so at most one check per 2 s.
	 */
	private static final int SERVER_AVAILABILITY_CHECK_PERIOD = 2000;

	/**
	 * Start value 0 makes the first call's check due at once, since currentTimeMillis is far more
	 * than 2000 past 0.
	 */
	private long lastServerAvailabilityCheck = 0;

	/**
	 * True while one thread rebuilds the pool. It is read and written only under this pool's
	 * monitor, and other callers wait on it.
	 */
	private boolean serverChanging = false;

	private ApiServerFactory serverFactory;

	private IWFSessionFactory iwfFactory;

	/**
	 * Hands the factory from newElementFactory to the constructor body, because the factory must
	 * be created inside the super() argument list, where no instance field can be set.
	 */
	private static ThreadLocal<IWFSessionFactory> currentElementFactory = new ThreadLocal<IWFSessionFactory>();

	/**
	 * Identity-based, so releaseSession finds a wrapper by the exact IWFSession object returned,
	 * whatever its equals.
	 */
	private Map<IWFSession, IWFSessionWrapper> iwfSessionMapping = Collections.synchronizedMap(new IdentityHashMap<IWFSession, IWFSessionWrapper>());

	public IWFSessionPool(List<ConnectionData> wfServerConfig, final long timeout, final boolean useBuildTimeCache, final int buildTimeCacheRefreshPeriod) {
		super("Workflow session pool", newElementFactory(), new Object[0], 0, 1, timeout);
		log.debug("created new instance of workflow session pool");
		// Builds a fresh ApiServers from every configured host and port. createApiServer returns
		// null, so the factory always takes the ApiServers path.
		serverFactory = new ApiServerFactory() {

			@Override
			public ApiServer createApiServer() throws ApiException, FrameworkException, ApiServerException {
				return null;
			}

			@Override
			public ApiServers createApiServers() {
				ApiServers servers = null;
				boolean success = false;
				try {
					servers = new ApiServers();
					for (ConnectionData config: wfServerConfig) {
						if (useBuildTimeCache) {
							servers.addServer(config.getHost(), Integer.valueOf(config.getPort()), true, buildTimeCacheRefreshPeriod);
						} else {
							servers.addServer(config.getHost(), Integer.valueOf(config.getPort()));
						}
					}
					success = true;
					return servers;
				}
				finally {
					// If addServer throws partway, the partly built group is closed, so no
					// connections are left open.
					if (!success) {
						CwfUtils.quietClose(servers);
					}
				}
			}
		};
		iwfFactory = currentElementFactory.get();
		iwfFactory.setServerFactory(this);
	}

	public IWFSessionPool(final String serverHost, final int serverPort, final long timeout, final boolean useBuildTimeCache, final int buildTimeCacheRefreshPeriod) {
		super("Workflow session pool", newElementFactory(), new Object[0], 0, 1, timeout);
		// Builds one ApiServer, with the build-time cache turned on if requested. createApiServers
		// returns null, so the factory falls back to this.
		serverFactory = new ApiServerFactory() {

			@Override
			public ApiServer createApiServer() throws ApiException, FrameworkException, ApiServerException {
				ApiServer server = null;
				boolean success = false;
				try {
					server = new ApiServer(serverHost, serverPort);

					if (useBuildTimeCache) {
						server.setCacheRefreshInterval(buildTimeCacheRefreshPeriod);
						server.enableBuildTimeCache();
					}
					success = true;
					return server;
				}
				finally {
					if (!success) {
						CwfUtils.quietClose(server);
					}
				}
			}

			@Override
			public ApiServers createApiServers() {
				return null;
			}
		};
		iwfFactory = currentElementFactory.get();
		iwfFactory.setServerFactory(this);
	}

	/**
	 * Must run as a super() argument: it stores the new factory in the thread-local that the
	 * constructor reads right after super returns.
	 */
	private static IWFSessionFactory newElementFactory() {
		IWFSessionFactory factory = new IWFSessionFactory();
		currentElementFactory.set(factory);
		return factory;
	}

	public IWFSession getIWFSession(ISession iSession, IDocumentServer documentServer, long timeout) throws Exception {

		IWFSessionWrapper pooledSession;

		boolean success;

		// New callers block here while another thread rebuilds the pool.
		synchronized (this) {
			while (this.serverChanging) {
				RuntimeUtils.waitQuietly(this);
			}

			pooledSession = null;
			success = false;
		}
		try {

			boolean serverNotAvailable = false;
			try {
				iwfFactory.setISession(iSession);
				// Any failure except TimeoutException counts as the server being gone. A timeout
				// is rethrown.
				pooledSession = getElement(iSession.getId(), timeout);
			} catch (Exception e) {
				if (meansServerNotAvailable(e)) {
					serverNotAvailable = true;
				} else {
					throw e;
				}
			}
			long t = System.currentTimeMillis();
			// Example: last check at 7,500 and now 10,000 gives 2,500 > 2,000, so a check runs. At
			// 9,000 the gap is 1,000 and the fast path is taken.
			if (serverNotAvailable || (this.lastServerAvailabilityCheck < 0) || (t - this.lastServerAvailabilityCheck > SERVER_AVAILABILITY_CHECK_PERIOD)) {
				boolean changingThread = false;
				synchronized (this) {
					// The flag is tested under the lock so that only one thread becomes the
					// rebuilding thread. The time stamp is updated here so that concurrent callers
					// skip the same check.
					if (!this.serverChanging) {
						if (serverNotAvailable) {
							// let this thread have the honor to do the work.
							changingThread = true;
							this.serverChanging = true;
							this.lastServerAvailabilityCheck = t;
						} else if ((this.lastServerAvailabilityCheck < 0) || (t - this.lastServerAvailabilityCheck > SERVER_AVAILABILITY_CHECK_PERIOD)) {
							this.lastServerAvailabilityCheck = t;
							IWFSession session = pooledSession.getIWFSession();
							if (session == null || !session.isAlive()) {
								changingThread = true;
								this.serverChanging = true;
							}
						}
					}
				}

				// Rebuild order matters: release our element, empty the pool, close and forget the
				// servers, then fetch again so that fresh connections are built through
				// createApiServer(s).
				if (changingThread) {
					try {
						if (pooledSession != null) {
							pooledSession.release();
						}
						pooledSession = null;
						removeAllElements();
						invalidateServers();
						iwfFactory.setISession(iSession);
						pooledSession = getElement(iSession.getId());
					} catch (Exception e) {
						if (meansServerNotAvailable(e)) {
							throw new Exception("No workflow server is available. Can not create Session.", e);
						} else {
							throw e;
						}
					} finally {
						// Always clears the flag and wakes waiters, even on failure, so that
						// waiting threads never hang. The stamp is reset to postpone the next
						// check.
						synchronized (this) {
							this.serverChanging = false;
							notifyAll();
							this.lastServerAvailabilityCheck = System.currentTimeMillis();
						}
					}
				} else {
					// Another thread is rebuilding, so our element may come from the old servers.
					// We drop it, wait for notifyAll, then take a new one.
					synchronized (this) {
						if (this.serverChanging) {
							if (pooledSession != null) {
								pooledSession.release();
							}
							pooledSession = null;

							while (this.serverChanging) {
								RuntimeUtils.waitQuietly(this);
							}
							iwfFactory.setISession(iSession);
							pooledSession = getElement(iSession.getId());
						}
					}
				}
			}
			success=true;
			// Recorded before returning so that releaseSession can map the IWFSession back to its
			// wrapper.
			iwfSessionMapping.put(pooledSession.getIWFSession(), pooledSession);
			log.debug("use workflow session on: " + pooledSession.getIWFSession().getServer() + ":" + pooledSession.getIWFSession().getSystem());
			return pooledSession.getIWFSession();

		} finally {
			// Any exception after an element was taken returns it to the pool.
			if(!success && pooledSession!=null) {
				pooledSession.release();
			}
		}
	}
	
	public void releaseSession(IWFSession session) {
		log.debug("try to release workflow session to pool...");
		// Removing the entry means a second release of the same session does nothing.
		IWFSessionWrapper pooledSession = iwfSessionMapping.remove(session);
		if(pooledSession!=null) {
			pooledSession.release();
			log.debug("released workflow session! ");
		} else {
			log.debug("Session was null, nothing to release.");
		}
	}

	private synchronized ApiServer createApiServerSync() throws ApiException, FrameworkException, ApiServerException {
		if (this.server == null) {
			this.server = this.serverFactory.createApiServer();
		}
		return this.server;
	}

	/**
	 * Fast path without locking. The synchronized helper makes sure only one ApiServer is built.
	 */
	@Override
	public ApiServer createApiServer() throws ApiException, FrameworkException, ApiServerException {
		if (this.server == null) {
			return createApiServerSync();
		} else {
			return this.server;
		}
	}

	private synchronized ApiServers createApiServersSync() throws ApiException, FrameworkException, ApiServerException {
		if (this.servers == null) {
			this.servers = this.serverFactory.createApiServers();
		}
		return this.servers;
	}

	@Override
	public ApiServers createApiServers() throws ApiException, FrameworkException, ApiServerException {
		if (this.servers == null) {
			return createApiServersSync();
		} else {
			return this.servers;
		}
	}

	/**
	 * Logs a warning for every exception it sees, timeouts included, though it returns false only
	 * for TimeoutException.
	 */
	private boolean meansServerNotAvailable(Exception e) {
		this.log.warn("considering server/session to be unavailable/invalid (" + e.toString() + "); rebuilding the session-pool ...");
		return !(e instanceof TimeoutException);
	}

	/**
	 * Nested finally blocks null both fields even if closing one of them throws.
	 */
	private synchronized void invalidateServers() {
		log.debug("disconnect ApiServer(s) ");
		try {
			CwfUtils.quietClose(this.server);
		} finally {
			this.server = null;
			try {
				CwfUtils.quietClose(this.servers);
			} finally {
				this.servers = null;
			}
		}
	}

	/**
	 * Servers are closed after the pool, even when super.close fails.
	 */
	@Override
	public void close() {
		log.debug("Closing iwfSession pool");
		try {
			super.close();
		} finally {
			invalidateServers();
		}
	}

	@Override
	public boolean close(long timeout) {
		log.debug("close iwfSession pool with timeout of " + timeout);
		boolean result = false;
		try {
			result = super.close(timeout);
		} finally {
			invalidateServers();
		}
		return result;
	}
	
	@Override
	public void removeAllElements() {
		log.debug("remove all element from  workflow session pool");
		super.removeAllElements();
	}

	public void setWFSessionCreationSettings(int productId, int customProductId, String appCode, boolean useSystemSessionRightCache, boolean useUserSessionRightCache) {
		this.iwfFactory.setWFSessionCreationSettings(productId, customProductId, appCode, useSystemSessionRightCache, useUserSessionRightCache);
	}
	
	public void setCreateSystemSessions(boolean createSystemSessions) {
		this.iwfFactory.setCreateSystemSessions(createSystemSessions);
	}

}
