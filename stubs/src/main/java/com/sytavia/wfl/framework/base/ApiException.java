/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.base;

public class ApiException extends Exception {
	public ApiException(String message) {
		super(message);
	}
}
