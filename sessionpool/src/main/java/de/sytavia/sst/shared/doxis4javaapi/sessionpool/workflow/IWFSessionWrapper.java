/*
 * Wraps one workflow session as a pool element and opens it when constructed. Both constructors
 * first build a system session from the product id and application code. They then either log in
 * with it directly or map the document user to a workflow user name through an SQL lookup and
 * connect as that user. The first constructor targets one known server; the second passes a server
 * list to the system session and uses whichever server it reports. trulyClose logs the session
 * out, and getId reports the id of the document session the workflow session belongs to.
 */
package de.sytavia.sst.shared.doxis4javaapi.sessionpool.workflow;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.ISession;
import com.sytavia.wfl.bpmline.BpmLineException;
import com.sytavia.wfl.bpmline.api.IWFFrame;
import com.sytavia.wfl.bpmline.api.IWFSession;
import com.sytavia.wfl.bpmline.api.WFClassFactory;
import com.sytavia.wfl.bpmlineimpl.WFFrame;
import com.sytavia.wfl.bpmlineimpl.util.BpmLineUtil;
import com.sytavia.wfl.bpmlineimpl.util.PasswordUtil;
import com.sytavia.wfl.framework.api.ApiServer;
import com.sytavia.wfl.framework.api.ApiServers;
import com.sytavia.wfl.framework.base.Password;
import com.sytavia.wfl.framework.obj.User;

import de.sytavia.sst.shared.pool.AbstractIdentifiablePooledElement;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class IWFSessionWrapper extends AbstractIdentifiablePooledElement {
    private static final Log logger = LogFactory.getLog(IWFSessionWrapper.class);

    /**
     * The iwf session is stored in the wrapper
     */
    private IWFSession iwfSession = null;


    IWFSessionWrapper(ISession session, ApiServer apiServer, int productId, String appCode, boolean useSystemSessionRightCache, boolean useUserSessionRightCache, int customProductId, boolean createSystemSession) throws Exception {
        IDocumentServer documentServer = session.getDocumentServer();
        IWFFrame wfFrame = WFClassFactory.createFrame();
        
        // The application code serves as the system session's password; this session is used for
        // the system login and also for the user name lookup and user connect below.
        com.sytavia.wfl.framework.obj.Session systemSession = new com.sytavia.wfl.framework.obj.Session(apiServer, productId, new Password(appCode), useSystemSessionRightCache, customProductId);
        // The frame gets the server host name and, as its system value, the port number in text
        // form.
        wfFrame.setServer(apiServer.getHostName());
        wfFrame.setSystem(String.valueOf(apiServer.getPortNo()));

        if (createSystemSession) {
            logger.debug("Try to create iwf system session for doxis4java api with id <" + session + "> and on apiServer " + apiServer);
            this.iwfSession = ((WFFrame) wfFrame).systemLogin(session, documentServer, apiServer, systemSession);
        } else {
            logger.debug("Try to create iwf user system session for doxis4java api with id <" + session + "> and on apiServer " + apiServer);
            // The user id of the document session is the input for finding the matching workflow
            // user.
            String userId = session.getUser().getID();
            //get the doxis user name from the ITA userId
            String doxisUserName = getDOXISUserNameFromITAUserId(userId, systemSession);
            // The user session password is derived from the looked-up user name, so no user
            // password has to be supplied.
            String password = PasswordUtil.createPassword(doxisUserName);
            com.sytavia.wfl.framework.obj.Session userSession = new com.sytavia.wfl.framework.obj.Session(apiServer, doxisUserName, new Password(password), productId, useUserSessionRightCache, customProductId);
            this.iwfSession = ((WFFrame) wfFrame).userConnect(session, documentServer, apiServer, userSession, systemSession);
        }
    }

    IWFSessionWrapper(ISession session, ApiServers apiServers, int productId, 
            String appCode, boolean useSystemSessionRightCache, boolean useUserSessionRightCache, int customProductId, boolean createSystemSession) throws Exception {
        IDocumentServer documentServer = session.getDocumentServer();     
        IWFFrame wfFrame = WFClassFactory.createFrame();
        com.sytavia.wfl.framework.obj.Session systemSession = new com.sytavia.wfl.framework.obj.Session(apiServers, productId, new Password(appCode), useSystemSessionRightCache, customProductId);
        // With several servers, host and port come from the server chosen by the system session,
        // and the same server is used for the login below.
        wfFrame.setServer(systemSession.getApiServer().getHostName());
        wfFrame.setSystem(String.valueOf(systemSession.getApiServer().getPortNo()));

        if (createSystemSession) {
            logger.debug("Try to create iwf system session for doxis4java api with id <" + session + "> and on apiServer " + systemSession.getApiServer());
            this.iwfSession = ((WFFrame) wfFrame).systemLogin(session, documentServer, systemSession.getApiServer(), systemSession);
        } else {
            String userId = session.getUser().getID();
            //get the doxis user name from the ITA userId
            String doxisUserName = getDOXISUserNameFromITAUserId(userId, systemSession);
            String password = PasswordUtil.createPassword(doxisUserName);
            com.sytavia.wfl.framework.obj.Session userSession = new com.sytavia.wfl.framework.obj.Session(apiServers, doxisUserName, new Password(password), productId, useUserSessionRightCache, customProductId);
            logger.debug("Try to create iwf user session for doxis4java api with id <" + session + "> and on apiServer " + systemSession.getApiServer());
            this.iwfSession = ((WFFrame) wfFrame).userConnect(session, documentServer, systemSession.getApiServer(), userSession, systemSession);
        }
    }
    
    /**
     * Returns the workflow user name for a document user id. It queries the organisation table for
     * the mapped id, then loads that user through the system session to read its name.
     */
    private String getDOXISUserNameFromITAUserId(String userId, com.sytavia.wfl.framework.obj.Session systemSession) throws Exception {
        String doxisUserId = "";
        // escape single quotes so the id cannot break out of the SQL string literal
        String escapedUserId = userId != null ? userId.replace("'", "''") : null;
        String sqlStatement = "select id_doxis from bpm_organization where (id_ita = '" + escapedUserId + "' and type_ita = " + 4 + ")";

        List<List<String>> result = BpmLineUtil.getSQLResult2(systemSession, sqlStatement);

        // An empty result makes the method throw; a result whose first row or cell is missing or
        // empty leads to an empty name instead.
        if (result != null && !result.isEmpty()) {
            List<String> row = result.get(0);
            if (row != null && !row.isEmpty()) {
                doxisUserId = row.get(0);
            }

            if (doxisUserId.compareTo("") == 0) {
                return "";
            }
            // The stored id must be numeric; otherwise parseInt throws NumberFormatException,
            // which propagates out of the constructor.
            User user = new User(systemSession, Integer.parseInt(doxisUserId));
            return user.getName();
        } else {
            throw new BpmLineException(99, 30000);
        }
    }

    /**
     * Returns null instead of throwing when the document session's id cannot be read.
     */
    protected Object getId() {
        try {
            return iwfSession.getItaSystem().getId();
        } catch (BpmLineException e) {
			logger.warn("Can't retrieve id of the ISession which belongs to this workflow session. Cause: " + e, e);
			return null;
		}
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * A failed logout is logged and swallowed, so closing a pool continues with the remaining
     * elements.
     */
    public void trulyClose() {
        try {
        	logger.debug("try to logout workflow session");
            iwfSession.logout();
            logger.debug("logout successfully");
        } catch (BpmLineException e) {
        	logger.warn("Could not trulyClose workflow session. Cause: " + e.toString());
        }
    }

    protected IWFSession getIWFSession() {
        return iwfSession;
    }

    protected void setSession(IWFSession iwfSession) {
        this.iwfSession = iwfSession;
    }
}
