/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmlineimpl.util;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordUtil {
	/**
	 * The password of a workflow user, derived from the name.
	 */
	public static String createPassword(String name) {
		return DigestUtils.sha256Hex(name);
	}
}
