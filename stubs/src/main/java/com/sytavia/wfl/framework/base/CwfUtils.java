/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.base;

public class CwfUtils {
	/**
	 * Closes an ApiServer or ApiServers, ignoring null and failures.
	 */
	public static void quietClose(AutoCloseable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(Exception e) {
				// ignored
			}
		}
	}
}
