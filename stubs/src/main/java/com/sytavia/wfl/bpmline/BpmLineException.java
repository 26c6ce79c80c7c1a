/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmline;

public class BpmLineException extends Exception {
	public BpmLineException(int module, int code) {
		this(module, code, null);
	}

	public BpmLineException(int module, int code, Throwable cause) {
		super("workflow error " + module + "/" + code + (cause == null ? "" : ": " + cause), cause);
	}
}
