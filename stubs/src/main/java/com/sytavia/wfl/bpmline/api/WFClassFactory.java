/* Stand-in for the workflow client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.wfl.bpmline.api;

import com.sytavia.wfl.bpmlineimpl.WFFrame;

public class WFClassFactory {
	public static IWFFrame createFrame() {
		return new WFFrame();
	}
}
