/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmlineimpl.util;

import com.sytavia.wfl.bpmline.BpmLineException;
import com.sytavia.wfl.framework.obj.Session;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class BpmLineUtil {
	/**
	 * Runs the query on the session's server and returns its rows as texts.
	 */
	public static List<List<String>> getSQLResult2(Session session, String sql) throws BpmLineException {
		try(Connection c = session.getApiServer().connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			List<List<String>> rows = new ArrayList<>();
			int n = r.getMetaData().getColumnCount();
			while(r.next()) {
				List<String> row = new ArrayList<>();
				for(int i = 1; i <= n; i++) {
					row.add(r.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} catch(SQLException e) {
			throw new BpmLineException(99, e.getErrorCode(), e);
		}
	}
}
