/*
 * Creates pooled Doxis4 Java API sessions by logging in with credentials stored per customer.
 * addSessionCredentials fills a map keyed by customer name. The document server is held per
 * thread, so setIDocumentServer must run on the creating thread first. The pool calls
 * createPooledElement with a Key whose customer selects the credentials, and createSession builds
 * a bare ISession for the same customer to replace an invalid one. Both paths end in
 * createSessionWrapper, which reads the credentials under the factory lock and then lets
 * ISessionWrapper log in.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;

import de.sytavia.sst.shared.pool.IElementFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This factory creates the sessions of the doxis4 java api session pool. <br>
 * It logs in with the credentials registered per customer.
 * 
 */

class ISessionFactory implements IElementFactory<ISessionWrapper> {
  private static final Log log = LogFactory.getLog(ISessionFactory.class);

  /**
   * Per thread: a thread that never called setIDocumentServer gets null here and cannot build
   * sessions.
   */
  private ThreadLocal<IDocumentServer> documentServer = new ThreadLocal<IDocumentServer>();

  /**
   * Customer name to a credential map holding the CredentialConstants entries; each
   * addSessionCredentials call replaces the whole entry for that customer.
   */
  private Map<String, Map<String, String>> dynamicPoolProperties = new HashMap<String, Map<String, String>>();

  /**
   * Only params[0] is read, and it must be a Key; activeCSBKey plays no part in creating the
   * session.
   */
  @Override
  public ISessionWrapper createPooledElement(Object[] params) throws Exception {
    Key key = (Key) params[0];
    log.debug("Doxis4 Java Api session pool: create a new session for customer: " + key.customer);
    return createSessionWrapper(key.customer);
  }

  /**
   * InstantiationException and IllegalArgumentException, such as missing credentials, pass through
   * unchanged. Any other failure is wrapped with its cause, so callers see only those two types.
   */
  protected ISession createSession(String customer) throws InstantiationException {
    try {
      log.debug("create new doxis4 java Api session to override an invalid one...");
      ISessionWrapper pooledSession = createSessionWrapper(customer);
      return pooledSession.getSession();
    } catch (InstantiationException | IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      throw new InstantiationException("Could not instantiate doxis 4 java api session.", e);
    }
  }

  /**
   * Credentials are copied into locals inside the lock so that the slow login below runs on a
   * consistent snapshot, even if addSessionCredentials replaces the entry meanwhile.
   */
  private synchronized ISessionWrapper createSessionWrapper(String customer) throws Exception {
    String username;
    String password;
    String role;

    synchronized (this) {
      Map<String, String> custCred = dynamicPoolProperties.get(customer);
      if (custCred == null) {
        throw new IllegalArgumentException("No login information specified for customer: '" + customer + "'.\n"
            + " Please make sure that a appropriate entry exists in the properties object.");
      }
      username = custCred.get(CredentialConstants.USERNAME);
      password = custCred.get(CredentialConstants.PASSWORD);
      role = custCred.get(CredentialConstants.ROLE);
      // Role may be null; only a missing username or password rejects the customer.
      if (username == null || password == null) {
        throw new IllegalArgumentException("No login information specified for customer: '" + customer + "'.\n"
            + " Please make sure that a appropriate entry exists in the properties object.");
      }
    }

    log.debug("Create a doxis 4 java api session for user: " + username);

    // Uses the document server that the calling thread registered.
    return new ISessionWrapper(documentServer.get(), customer, username, password, role);

  }

  /**
   * Read-only view of the stored map, so callers cannot alter the credentials used for logins.
   */
  Map<String, String> getSessionCredentials(String customerName) {
    return Collections.unmodifiableMap(dynamicPoolProperties.get(customerName));
  }

  /**
   * Synchronized on the same monitor that createSessionWrapper reads under.
   */
  public synchronized void addSessionCredentials(String customerName, String userName, String userPassword, String userRole) {
    Map<String, String> customerCred = new HashMap<String, String>();
    customerCred.put(CredentialConstants.CUSTOMERNAME, customerName);
    customerCred.put(CredentialConstants.USERNAME, userName);
    customerCred.put(CredentialConstants.PASSWORD, userPassword);
    customerCred.put(CredentialConstants.ROLE, userRole);

    dynamicPoolProperties.put(customerName, customerCred);
  }

  public void setIDocumentServer(IDocumentServer documentServer) {
    this.documentServer.set(documentServer);
  }

  /**
   * Pool key: equals and hashCode cover both fields, with null allowed in either. For example,
   * ("a", null) equals ("a", null) but not ("a", "x").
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
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Key key = (Key) o;

      if (activeCSBKey != null ? !activeCSBKey.equals(key.activeCSBKey) : key.activeCSBKey != null) return false;
      if (customer != null ? !customer.equals(key.customer) : key.customer != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // 31 * hash(customer) + hash(activeCSBKey), where a null field counts as 0.
      int result = customer != null ? customer.hashCode() : 0;
      result = 31 * result + (activeCSBKey != null ? activeCSBKey.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "SessionPoolKey [" + customer + "/" + activeCSBKey + ']';
    }
  }

}
