/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.base;

public class ApiServerException extends Exception {
	public ApiServerException(String message) {
		super(message);
	}
}
