/*
 * Builds one shared document server from the CSB nodes added through addCSBNode and hands it out
 * for reuse. The first call to getIDocumentServer creates the server under a lock. That call needs
 * at least one node already added. Properties passed in beforehand are used for the server;
 * otherwise the class factory supplies them. Every call then checks that the server is alive
 * before returning it. Nodes, properties or an SSL flag supplied after the server exists do not
 * change it.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IProperties;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.sedna.client.bluelineimpl.SEDNABluelineAdapterFactory;

import de.sytavia.sst.shared.runtime.PseudoParallelCallable;
import de.serac.bluelineimpl.interfaces.IInternalDocumentServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DocumentServerFactory {

  private static final Log log = LogFactory.getLog(DocumentServerFactory.class);

  private static final String IPROP_KEY_HOST = "host";
  private static final String IPROP_KEY_PORT = "port";

  /**
   * Both fields are volatile because they are written inside the lock but read in
   * getIDocumentServer outside it.
   */
  private volatile IDocumentServer documentServer;
  private volatile IProperties properties;
  private PseudoParallelCallable<Boolean> isAliveCallable;
  /**
   * Holds one host/port map per node, in the order they were added. Duplicate nodes are kept.
   */
  private List<Map<String, String>> configuredStartCsbNodes;
  private boolean useSSL = false;

  DocumentServerFactory() {
    super();
    this.configuredStartCsbNodes = Collections
        .synchronizedList(new ArrayList<Map<String, String>>());
  }

  private void createIDocumentServer(boolean useSSL) throws InstantiationException {
    // The SSL flag is fixed at first creation. Later calls with a different flag get the existing
    // server.
    this.useSSL = useSSL;

    log.debug("create document server instance.");

    // ------------------------------------
    // Get Objects via ClassFactory
    ISerClassFactory classFactory = SEDNABluelineAdapterFactory.getInstance();

    // -----------------------------------------
    // Nur eine Properties nutzen, es reicht wirklich eine !!
    if (properties == null) {
      // Keeps properties set earlier through setIPropertiesForDocumentServer. A new instance is
      // fetched only when none was set.
      properties = classFactory.getPropertiesInstance();
    }

    // ---------------------------------------------
    // Serverdaten setzen
    try {
      StringBuilder seratioServer = new StringBuilder();
      StringBuilder seratioPort = new StringBuilder();
      // The first node also becomes the archive server. For nodes (a,1),(b,2) this gives
      // ArchivServerName a and ArchivPort 1, SeratioServerName "a;b" and SeratioPort "1;2".
      boolean first = true;
      for (Map<String, String> csbNode : configuredStartCsbNodes) {
        if (first) {
          first = false;
          properties.setProperty("Global", "ArchivServerName", csbNode.get(IPROP_KEY_HOST));
          properties.setProperty("Global", "ArchivPort", csbNode.get(IPROP_KEY_PORT));
        } else {
          seratioPort.append(";");
          seratioServer.append(";");
        }
        seratioServer.append(csbNode.get(IPROP_KEY_HOST));
        seratioPort.append(csbNode.get(IPROP_KEY_PORT));
      }
      // Transparent failover if the active CSB node is not available anymore
      properties.setProperty("Doxis4",
          "com.sytavia.sedna.client.transparentApplicationFailover", "true");
      properties.setProperty("Global", "SeratioServerName", seratioServer.toString());
      properties.setProperty("Global", "SeratioPort", seratioPort.toString());

      // ---------------------------------------------
      // Erzeugen des DocumentServers
      documentServer = classFactory.getDocumentServerInstance(properties, this.useSSL);
      // The liveness check is bound to this server instance.
      isAliveCallable = new PseudoParallelIsAliveCallable(documentServer);

    } catch (Exception t) {
      // Any failure during setup or server creation is wrapped, so callers only deal with
      // InstantiationException.
      throw new InstantiationException("Could not create document server instance. " + t.toString(), t);
    }
  }

  protected IDocumentServer getIDocumentServer(boolean useSSL) throws InstantiationException {
    synchronized (this) {
      // Precondition: addCSBNode must be called before the server is first requested.
      if (configuredStartCsbNodes.isEmpty()) {
        throw new InstantiationException("Could not instantiate document server. " +
            "Please call Doxis4JavaApiSessionPool.addCSBNode() prior to document server instantiation.");
      }
      if (documentServer == null) {
        createIDocumentServer(useSSL);
      }
    }

    try {
      // The liveness check runs on every call, outside the lock. If it returns false, the method
      // falls through to the "no active csb node" exception.
      if (isAliveCallable.call().booleanValue()) {
        return documentServer;
      }
    } catch (Exception t) {
      log.error(t, t);
      throw new InstantiationException("Could not create document server instance. " + t.getMessage(), t);
    }

    throw new InstantiationException(
            "Could not create document server instance. No active csb node found.");
  }

  protected void closeDocumentServer() {
    log.debug("Try to close active document server instance... ");
    // Failures while closing or logging are ignored.
    try {
      documentServer.close();
      log.debug("Successfully closed document server: "
              + ((IInternalDocumentServer)documentServer).getServerKey());
    } catch (Exception e) {
    }
  }

  /**
   * The map is built per call and appended under the lock, so call order decides which node is
   * first.
   */
  protected synchronized void addCSBNode(String host, String port) {
    Map<String, String> config = new HashMap<String, String>();
    config.put(IPROP_KEY_HOST, host);
    config.put(IPROP_KEY_PORT, port);
    configuredStartCsbNodes.add(config);
  }

  /**
   * Sets the supplied IProperties to to a internal variable which will be used
   * to create a IDocumentServer Instance
   *
   * @param properties
   */
  protected synchronized void setIPropertiesForDocumentServer(IProperties properties) {
    // This only takes effect if called before the server is first created.
    this.properties = properties;
  }

  /**
   * Runs the server's isAlive check through PseudoParallelCallable, and getIDocumentServer returns
   * its result.
   */
  private class PseudoParallelIsAliveCallable extends PseudoParallelCallable<Boolean> {
    private IDocumentServer documentServer;

    public PseudoParallelIsAliveCallable(IDocumentServer documentServer) {
      super();
      this.documentServer = documentServer;
    }

    @Override
    protected Boolean callAction() throws Exception {
      return documentServer.isAlive();
    }
  }
}
