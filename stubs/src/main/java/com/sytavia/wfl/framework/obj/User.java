/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.obj;

import com.sytavia.wfl.bpmline.BpmLineException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A member of the server's organisation, by its id_doxis.
 */
public class User {
	private final String name;

	public User(Session session, int id) throws BpmLineException {
		try(Connection c = session.getApiServer().connect();
				PreparedStatement s = c.prepareStatement("select name from bpm_organization where id_doxis = ?")) {
			s.setInt(1, id);
			try(ResultSet r = s.executeQuery()) {
				if(!r.next()) {
					throw new BpmLineException(99, 404);
				}
				name = r.getString(1);
			}
		} catch(SQLException e) {
			throw new BpmLineException(99, e.getErrorCode(), e);
		}
	}

	public String getName() {
		return name;
	}
}
