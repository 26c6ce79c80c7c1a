/*
 * Keeps one workflow session pool per customer and document server node, created lazily on the
 * first request for that pair. Callers first register per-customer connection data with
 * addWfConnectionData and creation settings with addWFSessionCreationSettings; getIWFSession then
 * builds or reuses the pool for the caller's node and hands out a session. release derives the
 * same customer/node key from the returned session to find its pool. The pool map is a
 * synchronized map, while the connection and settings maps are only touched under this object's
 * monitor.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;
import com.sytavia.sedna.client.bluelineimpl.system.Session;
import com.sytavia.wfl.bpmline.api.IWFSession;

import de.sytavia.sst.shared.doxis4javaapi.sessionpool.InstantiationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IWFSessionPools {

    private static final Log logger = LogFactory.getLog(IWFSessionPools.class);

    /**
     * Workflow session pools per customer and server node
     */
    private Map<Key, IWFSessionPool> iwfSessionPools = Collections.synchronizedMap(new HashMap<Key, IWFSessionPool>());

    /**
     * List of connection properties (host+port) to DOXiS WFL/4J API servers
     */
    private Map<String, List<ConnectionData>> wfConData = new HashMap<String, List<ConnectionData>>();

    private Map<String, IWFSessionCreationProperties> wfProperties = new HashMap<String, IWFSessionCreationProperties>();

    /**
     * Timeout handed to each pool's constructor when the pool is created; per-call waits use the
     * timeout argument of getIWFSession.
     */
    private long timeout;
    private boolean createSystemSessions;

    public IWFSessionPools(long timeout, boolean createSystemSessions) {
        this.timeout = timeout;
        this.createSystemSessions = createSystemSessions;
    }

    /**
     * Returns null, not an exception, when no connection data is registered for the customer. Only
     * the pool lookup runs under this object's lock; the possibly blocking pool.getIWFSession call
     * runs outside it, so a wait on one pool does not stall the others.
     */
    public IWFSession getIWFSession(ISession iSession, IDocumentServer documentServer, long timeout) throws Exception {

        String customer = iSession.getSystem().getName();

        DocumentServer docServerImpl = (DocumentServer) documentServer;
        // Builds the node part of the key, for example "arch1:4000"; release builds the same
        // string from the session's document server, and the two must match for the pool to be
        // found.
        String serverNode = docServerImpl.getArchiveServerName() + ":" + docServerImpl.getArchiveServerPort();

        if (isWorkflowConfigured(customer)) {
            IWFSessionPool pool = getIWFSessionPool(customer, serverNode);
            return pool.getIWFSession(iSession, documentServer, timeout);
        } else {
            logger.info("No workflow server connection data specified for customer: " + customer);
            return null;
        }
    }
    
    /**
     * Requires creation settings to be registered even when connection data exists:
     * isWorkflowConfigured only checks connection data, so a customer with hosts but no settings
     * reaches the exception below.
     */
    private synchronized IWFSessionPool getIWFSessionPool(String customer, String serverNode) throws Exception {
        
        IWFSessionCreationProperties custWfProperties = wfProperties.get(customer);
        // A product id of -1 is treated as "settings not set".
        if (custWfProperties == null || custWfProperties.getProductId() == -1) {
            throw new InstantiationException("Could not create workflow session. No session properties were set. " +
                   "Please call addWFSessionCreationSettings() prior to session creation.");
        }
        
        Key key = new Key(customer, serverNode);
        
        IWFSessionPool pool = iwfSessionPools.get(key);
        if (pool == null) {
            
            List<ConnectionData> custConData = wfConData.get(customer);
            if (custConData == null || custConData.isEmpty()) {
                throw new InstantiationException("No workflow connection data was specified for customer " + customer);
            }
            
            // With exactly one registered server the pool gets host and numeric port; the port
            // string is only checked for emptiness when added, so a non-numeric value fails here
            // with a NumberFormatException.
            if (custConData.size() == 1) {
                ConnectionData connectionData = custConData.get(0);
                pool = new IWFSessionPool(connectionData.getHost(), Integer.valueOf(connectionData.getPort()), timeout,
                        custWfProperties.getUseBuildTimeCache(), custWfProperties.getBuildTimeCacheRefreshPeriod());
            } else {
                pool = new IWFSessionPool(custConData, timeout, custWfProperties.getUseBuildTimeCache(),
                        custWfProperties.getBuildTimeCacheRefreshPeriod());
            }

            // Settings are applied once when the pool is created; later calls to
            // addWFSessionCreationSettings do not reach a pool that already exists.
            pool.setWFSessionCreationSettings(custWfProperties.getProductId(), custWfProperties.getCustomProductId(),
                    custWfProperties.getAppCode(), custWfProperties.getUseSystemSessionRightCache(),
                    custWfProperties.getUseUserSessionRightCache());
            pool.setCreateSystemSessions(createSystemSessions);
            // Caching the pool here means later connection data changes for this customer are
            // ignored until the pool is removed.
            iwfSessionPools.put(key, pool);            
        }

        return pool;
    }

    /**
     * add connection data (host+port) to one DOXiS Server where the DOXiS WFL/4J API is running on
     * 
     * @param wflHost
     *            the host name or IP address where the worklow server is running
     * @param wflPort
     *            the port where the workflow server is listening
     */
    public synchronized void addWfConnectionData(String customer, String wflHost, String wflPort) {
        // Rejects null or empty values; the port is kept as text and converted only when a pool is
        // built.
        if (StringUtils.isEmpty(customer) || StringUtils.isEmpty(wflHost) || StringUtils.isEmpty(wflPort)) {
            throw new IllegalArgumentException("All parameters have to be set. Null values are not allowed.");
        }

        List<ConnectionData> wfConData = this.wfConData.get(customer);
        if (wfConData == null) {
            wfConData = new ArrayList<ConnectionData>();
        }
        
        // Duplicates are not filtered, so adding the same host and port twice yields two entries
        // and switches new pools to the multi-server constructor.
        wfConData.add(new ConnectionData(wflHost, wflPort));
        this.wfConData.put(customer, wfConData);
    }

    public synchronized void addWFSessionCreationSettings(String customername, int productId, int customProductId, String appCode,
            boolean useSystemSessionRightCache, boolean useUserSessionRightCache, boolean useBuildTimeCache,
            int buildTimeCacheRefreshPeriod) {
        
        IWFSessionCreationProperties props = new IWFSessionCreationProperties(useBuildTimeCache,
                buildTimeCacheRefreshPeriod, productId, customProductId, appCode, useSystemSessionRightCache,
                useUserSessionRightCache);
        // Replaces any earlier settings for the same customer name.
        wfProperties.put(customername, props);
    }

    /**
     * Remove all pooled elements of the pool with the given key
     * 
     */
    public void removeAllElements(String customer, String csbNode) {
        // Only empties the pool; the pool itself stays registered and can be reused.
        Key key = new Key(customer, csbNode);
        
        logger.debug("Remove all elements from workflow session pool with key: " + key);
        
        IWFSessionPool pool = iwfSessionPools.get(key);
        if (pool != null) {
            pool.removeAllElements();
        }

        logger.debug("Successfully removed all elements from workflow session pool with key: " + key);        
    }
    
    public void removeAllElements() {
        logger.debug("Remove all elements from all workflow session pools.");
        // Iterates over a copy because iterating a synchronized map's view needs the map's own
        // lock; the copy avoids holding it while pools are emptied.
        for (IWFSessionPool pool : new ArrayList<>(iwfSessionPools.values())) {
            pool.removeAllElements();
        }
        logger.debug("Successfully remove all elements from all workflow session pools.");
    }

    /**
     * Closes and forgets all pools and connection data, but keeps the registered creation
     * settings, so re-adding connection data is enough to configure a customer again.
     */
    public void clearPools() {
        close();
        iwfSessionPools.clear();
        synchronized (this) {
            wfConData.clear();
        }
    }

    /**
     * Closes only the pool for this node, yet removes the customer's settings and connection data
     * for all nodes; pools the customer has on other nodes stay cached and usable.
     */
    public void clearWFConnectionDataAndClosePool(String customer, String csbNode) {
        Key key = new Key(customer, csbNode);
        IWFSessionPool pool = iwfSessionPools.remove(key);
        if (pool != null) {
            pool.close();
        }
        
        synchronized (this) {
            wfProperties.remove(customer);
            wfConData.remove(customer);
        }
    }

    /**
     * Close all workflow session pools.
     * 
     */
    public void close() {
        for (IWFSessionPool pool : new ArrayList<>(iwfSessionPools.values())) {
            pool.close();
        }
    }

    /**
     * 
     * @param timeout
     *            time to wait for pool elements to come back in the pool
     * 
     */
    public void close(long timeout) {
        // close(timeout) returning false means the pool did not drain before the timeout and, as
        // the log states, its sessions were terminated.
        for (Map.Entry<Key, IWFSessionPool> entry : new ArrayList<>(iwfSessionPools.entrySet())) {
            IWFSessionPool pool = entry.getValue();
            boolean closedOrdinary = pool.close(timeout);
            if(closedOrdinary) {
                logger.debug("Workflow session pool for customer '" + entry.getKey() + "' closed ordinary.");
            } else {
                logger.debug("Workflow session pool for customer '" + entry.getKey() + "' could not be closed before timeout. Terminated sessions.");
            }
        }
    }

    /**
     * Any failure during lookup or release is logged as a warning and not thrown, so callers can
     * release in cleanup code without extra handling.
     */
    public void release(IWFSession session) {
        logger.debug("Try to release workflow session");
        
        try {
            if (session != null) {
                ISession isession = session.getItaSystem();
                if (isession != null) {
                    String customer = isession.getSystem().getName();
                    
                    Session isessionImpl = (Session) isession;
                    DocumentServer docServerImpl = isessionImpl.getDocumentServer();
                    String serverNode = docServerImpl.getArchiveServerName() + ":" + docServerImpl.getArchiveServerPort();

                    Key key = new Key(customer, serverNode);
                    IWFSessionPool pool = iwfSessionPools.get(key);
                    // If no pool exists for the derived key, the call fails and ends in the catch
                    // block below.
                    pool.releaseSession(session);
                } else {
                    logger.warn("Could not release workflow session. ISession which is associated with this workflow session "
                            + "was null or already logged out.");
                }
            } else {
                logger.warn("Workflow session was null- nothing do release.");
            }
        } catch (Exception e) {
            logger.warn("Could not release workflow session to pool. Cause: " + e);
        }
    }

    /**
     * True as soon as any connection data list exists for the customer, even though creation
     * settings may still be absent.
     */
    public synchronized boolean isWorkflowConfigured(String customer) {
        return wfConData.get(customer) != null;
    }

    @Override
    public String toString() {
        String s = "";
        for (Map.Entry<Key, IWFSessionPool> entry : new ArrayList<>(iwfSessionPools.entrySet())) {
            IWFSessionPool pool = entry.getValue();
            s += pool.toString() + " currently used: " + pool.getCurrentUsage() + " "; 
        }
        return s;
        
    }

    /**
     * Map key combining customer and node string; either part may be null.
     */
    protected static class Key {
        String customer;
        String activeCSBKey;

        protected Key(String customer, String activeCSBKey) {
            this.customer = customer;
            this.activeCSBKey = activeCSBKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Key key = (Key) o;

            // Null-safe comparison: two null fields count as equal.
            if (activeCSBKey != null ? !activeCSBKey.equals(key.activeCSBKey) : key.activeCSBKey != null)
                return false;
            if (customer != null ? !customer.equals(key.customer) : key.customer != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // For example customer "a" and node "b" give 31 * "a".hashCode() + "b".hashCode(); a
            // null part contributes 0.
            int result = customer != null ? customer.hashCode() : 0;
            result = 31 * result + (activeCSBKey != null ? activeCSBKey.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Key [" + customer + "/" + activeCSBKey + ']';
        }
    }

}
