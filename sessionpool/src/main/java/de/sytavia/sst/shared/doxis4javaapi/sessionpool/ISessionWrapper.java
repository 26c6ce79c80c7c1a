/*
 * Holds one logged-in Doxis4 ISession as a pool element. The constructor logs in at once, so a
 * wrapper exists only with a live session or not at all. trulyClose logs the session out for good,
 * while release hands the wrapper back to the pool through the superclass.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.ISystem;
import com.sytavia.blueline.ITicket;

import de.sytavia.sst.shared.pool.AbstractPooledElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ISessionWrapper extends AbstractPooledElement {

  private static Log logger = LogFactory.getLog(ISessionWrapper.class.getName());

  private ISession session = null;

  private IDocumentServer documentServer = null;

  /**
   * Resolves the customer's system, logs in, and opens a session only for a valid ticket.
   * Otherwise it throws with the server's error message.
   */
  public ISessionWrapper(IDocumentServer documentServer, String customer, String username, String password, String role) throws Exception {
    this.documentServer = documentServer;

    ISystem system = this.documentServer.getSystem(customer);

    ITicket ticket = this.documentServer.login(system, username, password.toCharArray(), role);

    if (ticket.isValid()) {
      session = this.documentServer.createSession(ticket);
    } else {
      throw new InstantiationException("Could not instantiate doxis 4 java api session. Cause: " + ticket.getServerErrorMessage());
    }

  }

  @Override
  public void release() {
    super.release();
  }

  /**
   * Skips sessions that are null or already invalid. A logout failure is only logged, so pool
   * shutdown continues.
   */
  public void trulyClose() {
    try {
      if ((session != null) && (session.isValid())) {
        logger.debug("try to logout session with id " + session.getId());
        this.documentServer.logout(session);
        logger.debug("logout successful for id " + session.getId());
      }
    } catch (Exception e) {
      logger.warn("Could not trulyClose session. Cause: " + e);
    }
  }

  protected ISession getSession() {
    return this.session;
  }

  protected void setSession(ISession session) {
    this.session = session;
  }

}
