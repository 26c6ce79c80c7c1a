/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.blueline;

public interface IProperties {
	void setProperty(String section, String key, String value);

	String getProperty(String section, String key);

	/** The keys set in a section; the stand-in server reads its accounts with it. */
	Iterable<String> getKeys(String section);
}
