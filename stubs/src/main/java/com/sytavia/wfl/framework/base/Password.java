/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.framework.base;

public class Password {
	private final String value;

	public Password(String value) {
		this.value = value;
	}

	public boolean matches(String text) {
		return value != null && value.equals(text);
	}
}
