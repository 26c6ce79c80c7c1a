/*
 * Checks the session pool's observable behaviour: creating a document server from CSB nodes,
 * pooling sessions per customer with size limits and timeouts, what release does to a session,
 * workflow sessions beside document sessions, and the methods that clear or close the pool. The
 * pool helper gives every test the same starting point: one CSB node, an account table and
 * credentials for the customer "acme". Workflow tests add a workflow server on their own port.
 * Some tests also insert an organisation row for user logins.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.TimeoutException;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IProperties;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.ISystem;
import com.sytavia.sedna.client.bluelineimpl.SEDNABluelineAdapterFactory;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.framework.api.ApiServer;

import de.serac.bluelineimpl.interfaces.IInternalSession;

import org.junit.jupiter.api.Test;

class SessionPoolTest {

	private static Doxis4JavaApiSessionPool pool(int size, boolean workflow, boolean systemSessions, boolean reset) {
		Doxis4JavaApiSessionPool pool = new Doxis4JavaApiSessionPool(size, 60_000, workflow, false, systemSessions, reset);
		pool.addCSBNode("localhost", "2099");
		// The "Users" section maps system/login to the password and "Roles" maps it to a
		// comma-separated role list; these are the keys DocumentServer reads to accept logins and
		// roles.
		IProperties accounts = SEDNABluelineAdapterFactory.getInstance().getPropertiesInstance();
		accounts.setProperty("Users", "acme/alice", "secret");
		accounts.setProperty("Roles", "acme/alice", "clerk, admin");
		pool.setIPropertiesForDocumentServer(accounts);
		// The requested role "clerk" is one of the account's roles, so logins with these
		// credentials succeed.
		pool.addSessionCredentials("acme", "alice", "secret", "clerk");
		return pool;
	}

	/** Gives the stand-in workflow server at localhost:port the organisation member alice. */
	private static void organisation(int port) throws Exception {
		try(Connection c = new ApiServer("localhost", port).connect(); Statement s = c.createStatement()) {
			// userConnect counts rows of bpm_organization by name; without this row, a user
			// workflow connect is refused.
			s.execute("insert into bpm_organization values (7, 'alice', 4, 'Alice')");
		}
	}

	private static void workflow(Doxis4JavaApiSessionPool pool, int port) {
		pool.addWFServer("acme", "localhost", String.valueOf(port));
		pool.addWFSessionCreationSettings("acme", 1, 0, "app", false, false, false, 0);
	}

	@Test // S1
	void documentServerFromCsbNodes() throws Exception {
		Doxis4JavaApiSessionPool empty = new Doxis4JavaApiSessionPool(1, 60_000, false, false, false, false);
		// With no CSB node added, no document server can be created; an empty host is rejected
		// when it is added.
		assertThrows(InstantiationException.class, empty::getIDocumentServer);
		assertThrows(IllegalArgumentException.class, () -> empty.addCSBNode("", "1"));
		empty.close();

		Doxis4JavaApiSessionPool pool = pool(1, false, false, false);
		DocumentServer ds = (DocumentServer) pool.getIDocumentServer();
		// Host and port come from the one CSB node added in the pool helper.
		assertEquals("localhost:2099", ds.getArchiveServerName() + ":" + ds.getArchiveServerPort());
		// Repeated calls return the same server instance.
		assertSame(ds, pool.getIDocumentServer());
		pool.close();
		// Closing the pool closes its server, and later requests fail.
		assertFalse(ds.isAlive());
		assertThrows(InstantiationException.class, pool::getIDocumentServer);
	}

	@Test // S2
	void pooledSessionsPerCustomer() throws Exception {
		Doxis4JavaApiSessionPool pool = pool(1, false, false, false);
		IDocumentServer ds = pool.getIDocumentServer();
		ISession s = pool.getISession(ds, "acme");
		assertEquals("alice", s.getUser().getLogin());
		assertEquals("clerk", s.getCurrentRole().getName());
		// Size 1 and the only session is out, so a 10 ms wait runs into TimeoutException; after
		// release, the same object comes back.
		assertThrows(TimeoutException.class, () -> pool.getISession(ds, "acme", 10));
		pool.releaseSession(s);
		assertSame(s, pool.getISession(ds, "acme", 10));
		assertThrows(IllegalArgumentException.class, () -> pool.getISession(ds, "nobody"));
		assertThrows(IllegalArgumentException.class, () -> pool.addSessionCredentials("acme", "alice", "", null));
		pool.close(1);

		Doxis4JavaApiSessionPool wrong = pool(1, false, false, false);
		// Replacing the password makes the server's ticket fail, and its error text is expected in
		// the exception message. The next two cases fail the same way: a role the account lacks,
		// and a system with no "Users" key.
		wrong.addSessionCredentials("acme", "alice", "wrong", null);
		InstantiationException e = assertThrows(InstantiationException.class, () -> wrong.getISession(wrong.getIDocumentServer(), "acme"));
		assertTrue(e.getMessage().contains("wrong login or password"), e.getMessage());
		wrong.addSessionCredentials("acme", "alice", "secret", "boss");
		assertThrows(InstantiationException.class, () -> wrong.getISession(wrong.getIDocumentServer(), "acme"));
		wrong.addSessionCredentials("other", "alice", "secret", null);
		assertThrows(InstantiationException.class, () -> wrong.getISession(wrong.getIDocumentServer(), "other"));
		wrong.close();
	}

	@Test // S3
	void releaseRules() throws Exception {
		// With reset on, a released session gets back the role from its credentials, so "admin"
		// turns into "clerk".
		Doxis4JavaApiSessionPool pool = pool(1, false, false, true);
		IDocumentServer ds = pool.getIDocumentServer();
		ISession s = pool.getISession(ds, "acme");
		s.setCurrentRole(ds.getRoleByName(s, "admin"));
		pool.releaseSession(s);
		assertSame(s, pool.getISession(ds, "acme"));
		assertEquals("clerk", s.getCurrentRole().getName());
		pool.releaseSession(s);

		// A session that ended on the server is replaced.
		ds.logout(s);
		// logout removed s from the server's session set, so s is no longer valid on the server
		// and the pool hands out a fresh session.
		ISession fresh = pool.getISession(ds, "acme");
		assertNotSame(s, fresh);
		assertTrue(fresh.isValidOnServer());
		pool.releaseSession(fresh);
		pool.close();

		// With reset off, the role set before release survives.
		Doxis4JavaApiSessionPool keeping = pool(1, false, false, false);
		IDocumentServer ds2 = keeping.getIDocumentServer();
		ISession k = keeping.getISession(ds2, "acme");
		k.setCurrentRole(ds2.getRoleByName(k, "admin"));
		keeping.releaseSession(k);
		assertEquals("admin", keeping.getISession(ds2, "acme").getCurrentRole().getName());
		keeping.close(1);

		// A server proxy that reports an open transaction. The session proxy returns it from
		// getDocumentServer and returns the "acme" system. Releasing such a session is expected to
		// throw ReleaseException.
		IDocumentServer inTransaction = (IDocumentServer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IDocumentServer.class}, (p, m, a) -> m.getName().equals("isTransactionStarted"));
		ISystem acme = () -> "acme";
		ISession busy = (ISession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IInternalSession.class},
				(p, m, a) -> m.getName().equals("getDocumentServer") ? inTransaction : m.getName().equals("getSystem") ? acme : "x");
		assertThrows(ReleaseException.class, () -> pool.releaseSession(busy));
	}

	@Test // S4
	void workflowSessions() throws Exception {
		// Workflow and system sessions are both on; the workflow server listens on port 4711.
		Doxis4JavaApiSessionPool pool = pool(1, true, true, false);
		workflow(pool, 4711);
		IDocumentServer ds = pool.getIDocumentServer();
		ISession s = pool.getISession(ds, "acme");
		IWFSession wf = pool.getIWFSession(s, ds);
		assertSame(s, wf.getItaSystem());
		assertTrue(wf.isAlive());
		// The test expects the workflow session's server to be the host and its system to be the
		// port string.
		assertEquals("localhost", wf.getServer());
		assertEquals("4711", wf.getSystem());
		pool.releaseSessions(s, wf);
		ISession again = pool.getISession(ds, "acme");
		// After both were released together, the same workflow session comes back for the next
		// document session.
		assertSame(wf, pool.getIWFSession(again, ds, 10));
		pool.close(1);
		assertFalse(wf.isAlive());

		// As the user: the member of the organisation that the ISession's login maps to.
		Doxis4JavaApiSessionPool users = pool(1, true, false, false);
		// System sessions are off, so the workflow login goes through userConnect. It fails until
		// organisation adds the row for the login.
		workflow(users, 4712);
		IDocumentServer ds2 = users.getIDocumentServer();
		ISession u = users.getISession(ds2, "acme");
		assertThrows(InstantiationException.class, () -> users.getIWFSession(u, ds2));
		organisation(4712);
		assertTrue(users.getIWFSession(u, ds2).isAlive());
		users.close(1);
	}

	@Test // S4
	void workflowNeedsSetup() throws Exception {
		Doxis4JavaApiSessionPool plain = pool(1, false, false, false);
		IDocumentServer ds = plain.getIDocumentServer();
		ISession s = plain.getISession(ds, "acme");
		// Without the workflow flag, getIWFSession gives null, and adding a workflow server is
		// rejected.
		assertNull(plain.getIWFSession(s, ds));
		assertThrows(IllegalArgumentException.class, () -> plain.addWFServer("acme", "localhost", "4713"));
		plain.close(1);

		Doxis4JavaApiSessionPool unset = pool(1, true, true, false);
		IDocumentServer ds2 = unset.getIDocumentServer();
		ISession u = unset.getISession(ds2, "acme");
		// The flag is on but no server is set, so the result is null. With a server but no
		// creation settings, the request fails instead.
		assertNull(unset.getIWFSession(u, ds2));
		unset.addWFServer("acme", "localhost", "4713");
		assertThrows(InstantiationException.class, () -> unset.getIWFSession(u, ds2));
		unset.close(1);
	}

	@Test // S5
	void clearAndClose() throws Exception {
		Doxis4JavaApiSessionPool pool = pool(2, true, true, false);
		workflow(pool, 4714);
		IDocumentServer ds = pool.getIDocumentServer();
		ISession s = pool.getISession(ds, "acme");
		IWFSession wf = pool.getIWFSession(s, ds);
		pool.releaseSessions(s, wf);
		// Ends every idle pooled session of both kinds.
		pool.removeAllElements();
		assertFalse(s.isValid());
		assertFalse(wf.isAlive());

		ISession t = pool.getISession(ds, "acme");
		pool.releaseSession(t);
		pool.removeAllElements("acme", ds, 0);
		assertFalse(t.isValid());

		ISession u = pool.getISession(ds, "acme");
		IWFSession uwf = pool.getIWFSession(u, ds);
		// A null document session is allowed, so only the workflow session goes back.
		pool.releaseSessions(null, uwf);
		// Ends this customer's workflow sessions and forgets its server. getIWFSession gives null
		// until workflow configures it again.
		pool.clearWFConnectionDataAndClosePool("acme", ds);
		assertFalse(uwf.isAlive());
		assertNull(pool.getIWFSession(u, ds));
		workflow(pool, 4714);
		IWFSession vwf = pool.getIWFSession(u, ds);
		pool.releaseSessions(null, vwf);
		// The no-argument form does the same for all customers.
		pool.clearWFConnectionData();
		assertFalse(vwf.isAlive());
		assertNull(pool.getIWFSession(u, ds));

		// u is still in use: the timeout runs out and the session is ended all the same.
		assertFalse(pool.close(50));
		assertFalse(u.isValid());

		Doxis4JavaApiSessionPool other = pool(1, false, false, false);
		IDocumentServer ds2 = other.getIDocumentServer();
		other.shutdownApiContext();
		// The document server registered itself in ApiContext when it was built, so shutting down
		// the context ends it.
		assertFalse(ds2.isAlive());
		other.close();
	}
}
