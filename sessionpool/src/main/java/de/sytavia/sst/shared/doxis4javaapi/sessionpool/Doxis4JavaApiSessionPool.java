package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IProperties;
import com.sytavia.blueline.IRole;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.ISingleInstanceInformationObjectCache;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;
import com.sytavia.wfl.bpmline.api.IWFSession;

import de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow.IWFSessionPools;
import de.sytavia.sst.shared.pool.KeyedPool;
import de.serac.bluelineimpl.interfaces.ApiContext;
import de.serac.bluelineimpl.interfaces.IInternalSession;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keyed pool of session wrappers. The key is the customer plus "host:port" of the archive server,
 * with optional per-customer workflow session pools alongside.
 */
@Deprecated
public class Doxis4JavaApiSessionPool
        extends KeyedPool<ISessionFactory.Key, ISessionWrapper> {

  private static final Log logger = LogFactory.getLog(Doxis4JavaApiSessionPool.class);

  /**
   * Keyed by identity because releaseSession must find the wrapper for the exact ISession instance
   * that was handed out. It is synchronized because many threads get and release sessions.
   */
  private Map<ISession, ISessionWrapper> iSessionMapping = Collections
          .synchronizedMap(new IdentityHashMap<ISession, ISessionWrapper>());

  /**
   * Hands the factory from the super(...) argument to the field initializer below. The initializer
   * runs after super() on the same thread, so both refer to one instance.
   */
  private final static ThreadLocal<ISessionFactory> currentElementFactory =
          new ThreadLocal<ISessionFactory>();

  /**
   * Must stay a field initializer: it has to run after super() so that newElementFactory() has
   * already filled the ThreadLocal.
   */
  private ISessionFactory sessionFactory =
          currentElementFactory.get();

  private IWFSessionPools iwfSessionPools;

  private boolean useSSL;

  private DocumentServerFactory documentServerFactory;

  private boolean resetSessionOnRelease;

  /**
   * Creates a new Doxis4JavaApiSessionPool instance. When a workflow
   * connection data is added to the session pool, a separated workflow session
   * pool will be created with the time out set by the timeout parameter.
   *
   * @param maxPoolSize
   *          limits the maximum number of instances per key stored in the session pool
   * @param timeout
   *          if there is no more session available in the pool, this is the amount
   *          of time, the getter threads wait for a session released by some other
   *          thread before they throw a TimeoutException
   * @param withWorkflow
   *          specify true, if you want to create workflow connections too
   */
  @Deprecated
  public Doxis4JavaApiSessionPool(int maxPoolSize, long timeout, boolean withWorkflow) {
    this(maxPoolSize, timeout, withWorkflow, false, false);
  }

  /**
   * Creates a new Doxis4JavaApiSessionPool instance. When a workflow
   * connection data is added to the session pool, a separated workflow session
   * pool will be created with the time out set by the timeout parameter.
   *
   * @param maxPoolSize
   *          limits the maximum number of instances per key stored in the session pool
   * @param timeout
   *          if there is no more session available in the pool, this is the amount
   *          of time, the getter threads wait for a session released by some other
   *          thread before they throw a TimeoutException
   * @param withWorkflow
   *          specify true, if you want to create workflow connections too
   * @param useSSL
   *          specify true, if you want that your ISessions will be created with
   *          ssl encryption
   */
  @Deprecated
  public Doxis4JavaApiSessionPool(int maxPoolSize, long timeout, boolean withWorkflow, boolean useSSL) {
    this(maxPoolSize, timeout, withWorkflow, useSSL, false);
  }

  /**
   * Creates a new Doxis4JavaApiSessionPool instance. When a workflow
   * connection data is added to the session pool, a separated workflow session
   * pool will be created with the time out set by the timeout parameter.
   *
   * @param maxPoolSize
   *          limits the maximum number of instances per key stored in the session pool
   * @param timeout
   *          if there is no more session available in the pool, this is the amount
   *          of time, the getter threads wait for a session released by some other
   *          thread before they throw a TimeoutException
   * @param withWorkflow
   *          specify true, if you want to create workflow connections too
   * @param useSSL
   *          specify true, if you want that your ISessions will be created with
   *          ssl encryption
   * @param createIWFSessionsAsSystemSession
   *          set to true, if you want to get workflow sessions with system session rights instead of using the normal user rights
   */
  @Deprecated
  public Doxis4JavaApiSessionPool(int maxPoolSize, long timeout, boolean withWorkflow,
          boolean useSSL, boolean createIWFSessionsAsSystemSession) {
    this(maxPoolSize, timeout);

    if (withWorkflow) {
      // Without workflow, iwfSessionPools stays null. The add methods then throw, and
      // getIWFSession returns null.
      iwfSessionPools = new IWFSessionPools(timeout, createIWFSessionsAsSystemSession);
    }
    this.useSSL = useSSL;
  }

  /**
   * Creates a new Doxis4JavaApiSessionPool instance. When a workflow
   * connection data is added to the session pool, a separated workflow session
   * pool will be created with the time out set by the timeout parameter.
   *
   * @param maxPoolSize
   *          limits the maximum number of instances per key stored in the session pool
   * @param timeout
   *          if there is no more session available in the pool, this is the amount
   *          of time, the getter threads wait for a session released by some other
   *          thread before they throw a TimeoutException
   * @param withWorkflow
   *          specify true, if you want to create workflow connections too
   * @param useSSL
   *          specify true, if you want that your ISessions will be created with
   *          ssl encryption
   * @param createIWFSessionsAsSystemSession
   *          set to true, if you want to get workflow sessions with system session rights instead of using the normal user rights
   * @param resetSessionOnRelease
   *          specify true, if you want that ISessions will be reset to a defined state when they are
   *          returned to the pool
   */
  public Doxis4JavaApiSessionPool(int maxPoolSize, long timeout, boolean withWorkflow,
          boolean useSSL, boolean createIWFSessionsAsSystemSession, boolean resetSessionOnRelease) {
    this(maxPoolSize, timeout);

    if (withWorkflow) {
      iwfSessionPools = new IWFSessionPools(timeout, createIWFSessionsAsSystemSession);
    }
    this.useSSL = useSSL;
    this.resetSessionOnRelease = resetSessionOnRelease;
  }

  private Doxis4JavaApiSessionPool(int maxPoolSize, long timeout) {
    // maxPoolSize and timeout are passed to KeyedPool unchanged; the factory passed here is the
    // same one the sessionFactory field reads back.
    super("Doxis4 Java Api session pool", ISessionWrapper.class, newElementFactory(),
            new Object[0], 0, maxPoolSize, 1, timeout, false);
    this.documentServerFactory = new DocumentServerFactory();
  }

  /**
   * Static because it is called inside the super(...) arguments, before the instance exists.
   */
  private static ISessionFactory newElementFactory() {
    ISessionFactory factory = new ISessionFactory();
    currentElementFactory.set(factory);
    return factory;
  }

  /**
   * Try to get a doxis 4 java api session for the given document server and customer.
   * If the sessions are exhausted and all used up, this method will wait "timeout" millis
   * for sessions which are not used anymore.
   *
   * @param documentServer
   *          The document server to log in.
   * @param customer
   *          The customer
   * @param timeout
   *          Time in ms to wait for a session if all of them are used.
   * @return
   * @throws InstantiationException
   * @throws TimeoutException
   */
  public ISession getISession(IDocumentServer documentServer, String customer, long timeout)
          throws InstantiationException, TimeoutException {
    return getISessionInternal(documentServer, customer, timeout);
  }

  /**
   * Try to get a doxis 4 java api session for the given document server and customer.
   *
   * @param documentServer
   *          The document server to log in.
   * @param customer
   *          The customer
   * @return
   * @throws InstantiationException
   */
  public ISession getISession(IDocumentServer documentServer, String customer)
          throws InstantiationException {

    try {
      // TimeoutException is turned into InstantiationException so this overload declares only one
      // exception.
      return getISessionInternal(documentServer, customer, -1);
    } catch (TimeoutException e) {
      throw new InstantiationException("Could not create a session. Cause: " + e, e);
    }
  }

  @SuppressWarnings("unused")
  private ISession getISessionInternal(IDocumentServer documentServer, String customer, long timeout)
          throws InstantiationException,
          TimeoutException {

    // Only works with the DocumentServer implementation; any other IDocumentServer fails here with
    // ClassCastException. Example key node: "csbA:8080".
    DocumentServer docServerImpl = (DocumentServer) documentServer;
    String serverNode = docServerImpl.getArchiveServerName() + ":" +
            docServerImpl.getArchiveServerPort();

    logger.debug("try to get a doxis 4 java api session for server node: " + serverNode);

    ISessionFactory.Key key = new ISessionFactory.Key(customer, serverNode);

    ISessionWrapper pooledSession = null;
    try {
      // The shared factory may create a new session inside getElement, so it needs the server set
      // first.
      sessionFactory.setIDocumentServer(documentServer); // the current
      // IDocumentServer is still mandatory here
      pooledSession = getElement(key, timeout);
      ISession realSession = pooledSession.getSession();
      // A pooled session may have expired on the server. The wrapper is kept and only its session
      // is replaced.
      if (!isValidOnServer(realSession)) {
        logger.debug("Session with id " + realSession.getId()
                + " is not valid on server. New session will be created.");
        try {
          sessionFactory.setIDocumentServer(documentServer); // the
          // current
          // IDocumentServer is still mandatory here

          ISession session = sessionFactory.createSession(customer);

          pooledSession.setSession(session);
          realSession = pooledSession.getSession();

        } catch (InstantiationException e) {
          pooledSession.release();
          removeAllElements(key);
          throw e;
        }
      }
      // releaseSession finds the wrapper only through this entry.
      iSessionMapping.put(realSession, pooledSession);

      // A failure while building the log line must not fail the acquisition.
      if (logger.isDebugEnabled()) {
        try {
          logger.debug("Successfully created doxis4java api session - CSB node: " +
                  serverNode + ", customer '" + customer + "', user '" +
                  realSession.getUser().getLogin() + "', session id: " + realSession);
        } catch (Exception e) {
          logger.error("Error in logging successful session creation. " + e, e);
        }
      }
      return realSession;
    } catch (IllegalArgumentException | InstantiationException | TimeoutException e) {
      throw e;
    } catch (Exception t) {
      if (pooledSession != null) {
        pooledSession.release();
      }
      throw new InstantiationException("Could not create a session. Cause: " + t, t);
    }
  }

  /**
   * Any exception counts as invalid, so the caller replaces the session.
   */
  private boolean isValidOnServer(ISession session) {

    try {
      return session.isValidOnServer();
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Error during session validation: " + e, e);
      }
    }
    return false;
  }

  /**
   * Put session back to the pool.
   *
   * @param session
   *          the <code>session</code> to release
   */
  public void releaseSession(ISession session) {
    logger.debug("try to release doxis 4 java api session to pool...");

    if (session != null) {
      // Only the exact value "false" turns the check off; an unset property or any other value
      // keeps it on.
      String checkTransactionOnRelease =
              System.getProperty("de.sytavia.sst.shared.doxis4javaapi.com.ser.blueline.sessionpool.checkTransactionOnRelease");
      if (!"false".equals(checkTransactionOnRelease)) {
        if (session.getDocumentServer().isTransactionStarted(session)) {
          // Throwing here leaves the session out of the pool and still in iSessionMapping.
          throw new ReleaseException("The doxis4 java api session (id: " +
                  session.getId() + ") for customer \"" + session.getSystem().getName() +
                  "\" contains an active transaction. Transactions have to be committed " +
                  "or rolledback before releasing sessions into the pool.");
        }
      }

      if (resetSessionOnRelease) {
        boolean success = resetSessionOnRelease(session);
        // A failed reset logs the session out, but the wrapper is still released below.
        // getISessionInternal replaces any pooled session that fails isValidOnServer.
        if (!success) {
          try {
            session.getDocumentServer().logout(session);
          } catch (BlueLineException e) {
            logger.debug("Error while closing session because of reset failure. " + e, e);
          }
        }
      }

      // Requires an IInternalSession; the single-instance cache is disabled before the session
      // goes back to the pool.
      ISingleInstanceInformationObjectCache siCache = ((IInternalSession)session)
              .getSingleInstanceInformationObjectCache();
      if (siCache != null) {
        siCache.disable();
      }
      // Unknown or already released sessions map to null, so nothing is released twice.
      ISessionWrapper pooledSession = iSessionMapping.remove(session);

      if (pooledSession != null) {
        pooledSession.release();
        logger.debug("released doxis 4 java api session! ");
      }
    }
  }

  /**
   * Returns the session to the configured role with no profiles, instructions or deputy state. Any
   * exception, including a missing credentials map, returns false.
   */
  private boolean resetSessionOnRelease(ISession session) {

    try {
      session.setRetrievalProfile(null);

      ((IInternalSession)session).setStorageProfile(null);

      if (session.isActingOnInstructions() == true) {
        session.stopActingOnInstructions();
      }
      Map<String, String> cred = sessionFactory.getSessionCredentials(session.getSystem().getName());
      String roleName = cred.get(CredentialConstants.ROLE);
      IRole role = null;
      // A null or empty configured role means the session should end up with no role.
      if (roleName != null && !roleName.isEmpty()) {
        role = session.getDocumentServer().getRoleByName(session, roleName);
      }

      // The role is resolved before this because stopDeputySession takes it.
      if (session.isDeputy()) {
        session.stopDeputySession(role);
      }

      // The role is set when exactly one of configured and current is null, or when both are set
      // with different names. Two nulls or equal names leave it as is.
      if ((role == null && session.getCurrentRole() != null) ||
              (role != null && session.getCurrentRole() == null) ||
              (role != null && !role.getName().equals(session.getCurrentRole().getName()))) {
        session.setCurrentRole(role);
      }

      return true;
    } catch (Exception e) {
      logger.debug("Error during reset session. Cause: " + e + "  Session will be closed.", e);
    }

    return false;
  }

  /**
   * Put workflow session back to the pool.
   *
   * @param session
   *          the <code>IWFSession</code> to release.
   */
  private void releaseSession(IWFSession session) {
    // Without workflow there are no workflow pools, and getIWFSession handed out null.
    if (iwfSessionPools != null) {
      iwfSessionPools.release(session);
    }
  }

  /**
   * The ISession goes first; if it throws, for example because of an open transaction, the
   * workflow session is not released.
   */
  public void releaseSessions(ISession iSession, IWFSession iwfSession) {
    releaseSession(iSession);
    releaseSession(iwfSession);
  }

  /**
   * Get document server for the supplied csb node
   *
   * @return document server at given csb node
   * @throws InstantiationException
   */
  public IDocumentServer getIDocumentServer() throws InstantiationException {
    // Returns the shared server from the factory, built with the useSSL flag from the constructor.
    return documentServerFactory.getIDocumentServer(useSSL);
  }

  /**
   * Get workflow session for the supplied doxis4 java api session.
   *
   * @param session
   *          The doxis4 java api session for which the workflow session will be
   *          supplied.
   * @return workflow session for supplied csb node and doxis4 java api session
   * @throws InstantiationException
   */
  public IWFSession getIWFSession(ISession session, IDocumentServer documentServer)
          throws InstantiationException {
    try {
      return getIWFSessionInternal(session, documentServer, -1);
    } catch (TimeoutException e) {
      logger.debug(e, e);
      throw new InstantiationException("Could not create a workflow session. Cause " + e.toString(), e);
    }
  }

  /**
   * Try to get a doxis 4 java api workflow session for the given document server
   * and doxis 4 java api session in the given timeout in ms. If the workflow session
   * pool for the server node and customer is exhausted this method will block
   * for this time span.
   *
   * @param session
   *          The doxis 4 java api session belonging to the workflow.
   * @param documentServer
   *          The document server for the workflow session
   * @param timeout
   *          Time in ms to wait for a workflow session to become available.
   * @return Doxis 4 java api workflow session.
   * @throws InstantiationException
   * @throws TimeoutException
   */
  public IWFSession getIWFSession(ISession session, IDocumentServer documentServer, long timeout)
          throws InstantiationException, TimeoutException {
    return getIWFSessionInternal(session, documentServer, timeout);
  }

  private IWFSession getIWFSessionInternal(ISession session, IDocumentServer documentServer,
          long timeout)
          throws InstantiationException, TimeoutException {

    logger.debug("get workflow session for doxis 4 java api session with id: " + session.getId());

    try {
      // Callers get null here, not an exception.
      if (iwfSessionPools == null) {
        logger.info("The pool was not configured for workflow usage.");
        return null;
      }
      return iwfSessionPools.getIWFSession(session, documentServer, timeout);

    } catch (TimeoutException e) {
      // Timeouts pass through; every other failure becomes InstantiationException.
      throw e;
    } catch (Exception e) {
      logger.debug(e, e);
      throw new InstantiationException("Could not create a workflow session. Cause " + e.toString(), e);
    }
  }

  /**
   * Add initial CSB node data
   *
   * @param host
   * @param port
   */
  public synchronized void addCSBNode(String host, String port) {
    // The factory does no checks of its own, so input is validated here.
    if (StringUtils.isEmpty(host) || StringUtils.isEmpty(port)) {
      throw new IllegalArgumentException(
              "Could not add CSB node. Host and port are mandatory fields and can not be null/empty");
    }

    documentServerFactory.addCSBNode(host, port);
  }

  /**
   * Add this workflow server to the list of servers that should be used in
   * session pool.
   *
   * @param host - the host of the workflow server
   */
  public void addWFServer(String customerName, String host, String port) {
    if (StringUtils.isEmpty(customerName) ||
            StringUtils.isEmpty(host) || StringUtils.isEmpty(port)) {
      throw new IllegalArgumentException("Could not add session credentials. Customer name, " +
              "host and port are mandatory fields. " +
              "Please add a value for each of this parameters.");
    }

    // Requires a constructor with withWorkflow set to true.
    if (iwfSessionPools == null) {
      throw new IllegalArgumentException("Could not add workflow server. This pool is not " +
              "initialized for workflow. Please use constructor " +
              "'Doxis4JavaApiSessionPool(int, long, boolean)' to initialize pool.");
    }

    iwfSessionPools.addWfConnectionData(customerName, host, port);
  }

  public void addSessionCredentials(String customerName, String userName,
          String userPassword, String userRole) {
    // The role may be null or empty; resetSessionOnRelease then clears the role of released
    // sessions.
    if (StringUtils.isEmpty(customerName) ||
            StringUtils.isEmpty(userName) || StringUtils.isEmpty(userPassword)) {
      throw new IllegalArgumentException("Could not add session credentials. " +
              "Customername, username and password are mandatory fields. " +
              "Please add a value for each of this parameters.");
    }

    sessionFactory.addSessionCredentials(customerName, userName, userPassword, userRole);
  }

  /**
   * Sets the supplied IProperties to to a internal variable which will be used
   * to create a IDocumentServer Instance
   *
   * @param properties
   */
  public synchronized void setIPropertiesForDocumentServer(IProperties properties) {
    documentServerFactory.setIPropertiesForDocumentServer(properties);
  }

  public void addWFSessionCreationSettings(String customername, int productId,
          int customProductId, String appCode,
          boolean useSystemSessionRightCache, boolean useUserSessionRightCache,
          boolean useBuildTimeCache, int buildTimeCacheRefreshPeriod) {
    // Only the strings can be missing; the numeric and boolean settings always have a value.
    if (StringUtils.isEmpty(customername) || StringUtils.isEmpty(appCode)) {
      throw new IllegalArgumentException("Could not save workflow properties, " +
              "cause not all mandatory fields were set. Mandatory fields are: customer name," +
              " productId, customProductId, appCode,useSystemSessionRightCache," +
              "useUserSessionRightCache and useBuildTimeCache ");
    }

    if (iwfSessionPools == null) {
      throw new IllegalArgumentException("Could not add workflow server settings. " +
              "This pool is not initialized for workflow. Please use constructor " +
              "'Doxis4JavaApiSessionPool(int, long, boolean)' to initialize pool.");
    }

    iwfSessionPools.addWFSessionCreationSettings(customername, productId,
            customProductId, appCode, useSystemSessionRightCache,
            useUserSessionRightCache, useBuildTimeCache, buildTimeCacheRefreshPeriod);
  }

  @Override
  synchronized public void removeAllElements() {
    logger.debug("remove all elements from doxis4 java api session pool");
    if (iwfSessionPools != null) {
      iwfSessionPools.removeAllElements();
    }
    super.removeAllElements();
  }

  @Override
  public void removeAllElements(ISessionFactory.Key key) {
    // The key's customer and CSB node also identify the workflow pools, so both are cleared
    // together.
    super.removeAllElements(key);
    if (iwfSessionPools != null) {
      iwfSessionPools.removeAllElements(key.customer, key.activeCSBKey);
    }
  }

  @Override
  public boolean removeAllElements(ISessionFactory.Key key, long timeout) {
    boolean result = super.removeAllElements(key, timeout);
    if (iwfSessionPools != null) {
      iwfSessionPools.removeAllElements(key.customer, key.activeCSBKey);
    }
    return result;
  }

  /**
   * Builds the key exactly as getISessionInternal does; any other format would match no pooled
   * sessions.
   */
  public void removeAllElements(String customer, IDocumentServer documentServer, long timeout) {
    DocumentServer docServerImpl = (DocumentServer) documentServer;
    String serverNode = docServerImpl.getArchiveServerName() + ":" +
            docServerImpl.getArchiveServerPort();
    ISessionFactory.Key key = new ISessionFactory.Key(customer, serverNode);

    removeAllElements(key, timeout);
  }

  @Override
  synchronized public void close() {
    logger.debug("start closing doxis 4 java api session pool...");

    // Closes the session pool, then the document server, then the workflow pools; a failure
    // closing the server does not stop the rest.
    super.close();

    try {
      documentServerFactory.closeDocumentServer();
    } catch (Exception e) {
    }

    if (iwfSessionPools != null) {
      iwfSessionPools.close();
    }

    logger.debug("Successfully closed doxis 4 java api session pool!");
  }

  /**
   * Shuts down the process-wide ApiContext instance. Failures are only logged at debug level.
   */
  public void shutdownApiContext() {
    try {
      ApiContext.getInstance().shutdown();
    } catch (Exception e) {
      logger.debug("Closing sedna server failed. Cause: " + e);
    }
  }

  @Override
  public boolean close(long delay) {
    logger.debug("Start closing doxis 4 java api session pool..." +
            "wait " + delay + " ms for ordinary close() to proceed...");

    boolean closedOrdinary = super.close(delay);

    if (closedOrdinary) {
      logger.debug("Doxis 4 java api session pool closed ordinary.");
    } else {
      logger.debug("Doxis 4 java api session pool could not be closed before timeout - " +
              "all open sessions were terminated. Pool is closed now.");
    }

    if (iwfSessionPools != null) {
      // The workflow pools get the same delay, starting only after the session pool has finished.
      iwfSessionPools.close(delay);
    }

    return closedOrdinary;
  }

  public void clearWFConnectionData() {
    if (iwfSessionPools != null) {
      iwfSessionPools.clearPools();
    }
  }

  public void clearWFConnectionDataAndClosePool(String customer, IDocumentServer documentServer) {
    if (iwfSessionPools != null) {
      DocumentServer docServerImpl = (DocumentServer) documentServer;

      // Same "host:port" node format as the session pool keys.
      String serverNode = docServerImpl.getArchiveServerName() + ":" +
              docServerImpl.getArchiveServerPort();

      iwfSessionPools.clearWFConnectionDataAndClosePool(customer, serverNode);
    }
  }

  /**
   * Reads the same property as releaseSession: only "false" disables the transaction check.
   */
  public boolean isCheckTransactionOnRelease() {
    return !"false".equals(System.getProperty("de.sytavia.sst.shared.doxis4javaapi.com.ser.blueline.sessionpool.checkTransactionOnRelease"));
  }

}
