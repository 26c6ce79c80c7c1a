/*
 * Runs one pass through a session pool. It first registers accounts in the document server's
 * properties and a row in the workflow server's organisation table, then gives the pool a server
 * node, those properties and per-customer credentials. Sessions are taken and released by customer
 * name, and a second customer with a mismatching password shows the failure path. A workflow
 * session is then opened from an existing session and document server, and the run ends by
 * releasing both sessions, closing the pool and reporting what closing did to the sessions already
 * handed out.
 */
package de.sytavia.sst.shared.example;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IProperties;
import com.sytavia.blueline.ISession;
import com.sytavia.sedna.client.bluelineimpl.SEDNABluelineAdapterFactory;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.framework.api.ApiServer;

import de.sytavia.sst.shared.doxis4javaapi.sessionpool.Doxis4JavaApiSessionPool;
import de.sytavia.sst.shared.doxis4javaapi.sessionpool.InstantiationException;

/**
 * One short example: pooled document-server and workflow sessions for the customer "acme", on the
 * stand-in servers of stubs/.
 */
public class SessionPoolExample {

  public static void main(String[] args) throws Exception {
    // The stand-in servers' part: their accounts and the workflow organisation.
    IProperties accounts = SEDNABluelineAdapterFactory.getInstance().getPropertiesInstance();
    accounts.setProperty("Users", "acme/alice", "secret");
    accounts.setProperty("Roles", "acme/alice", "clerk");
    // This account's password differs from the one later given to the pool for the same customer,
    // so that customer's session request is expected to fail.
    accounts.setProperty("Users", "beta/bob", "secret");
    // The workflow server is reached over a plain JDBC connection, and try-with-resources closes
    // the statement and the connection before the pool is built.
    try (Connection c = new ApiServer("localhost", 4711).connect();
         PreparedStatement insert = c.prepareStatement("insert into bpm_organization values (?, ?, ?, ?)")) {
      insert.setInt(1, 7);
      insert.setString(2, "alice");
      insert.setInt(3, 4);
      insert.setString(4, "Alice");
      insert.executeUpdate();
    }

    Doxis4JavaApiSessionPool pool = new Doxis4JavaApiSessionPool(2, 5_000, true, false, false, false);
    pool.addCSBNode("localhost", "2099");
    pool.setIPropertiesForDocumentServer(accounts);
    pool.addSessionCredentials("acme", "alice", "secret", "clerk");

    IDocumentServer documentServer = pool.getIDocumentServer();
    System.out.println("document server at localhost:2099, alive " + documentServer.isAlive());
    ISession session = pool.getISession(documentServer, "acme");
    System.out.println("session: " + session.getId() + " of " + session.getUser().getLogin()
            + " as " + session.getCurrentRole().getName());
    pool.releaseSession(session);
    ISession again = pool.getISession(documentServer, "acme");
    // The identity comparison shows whether the pool handed back the released session or built a
    // new one; the outcome is only printed, not checked.
    System.out.println("again: " + again.getId() + (again == session ? ", the same pooled session" : ", a new session"));

    pool.addSessionCredentials("beta", "bob", "wrong", null);
    try {
      pool.getISession(documentServer, "beta");
    } catch (InstantiationException e) {
      System.out.println("wrong password refused: " + e.getMessage());
    }

    pool.addWFServer("acme", "localhost", "4711");
    pool.addWFSessionCreationSettings("acme", 1, 0, "app", false, false, false, 0);
    IWFSession workflowSession = pool.getIWFSession(again, documentServer);
    System.out.println("workflow session: " + workflowSession.getServer() + ":" + workflowSession.getSystem()
            + " for " + workflowSession.getItaSystem().getId() + ", alive " + workflowSession.isAlive());

    pool.releaseSessions(again, workflowSession);
    pool.close();
    System.out.println("closed: session valid " + again.isValid() + ", workflow session alive " + workflowSession.isAlive());
  }
}
