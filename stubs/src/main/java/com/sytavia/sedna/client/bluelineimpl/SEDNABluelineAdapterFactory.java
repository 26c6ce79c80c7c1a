/* Stand-in for the document-server client API, which no registry serves: only the members the session pool calls. */
package com.sytavia.sedna.client.bluelineimpl;

import com.sytavia.blueline.IDocumentServer;
import com.sytavia.blueline.IProperties;
import com.sytavia.blueline.ISerClassFactory;
import com.sytavia.sedna.client.bluelineimpl.system.DocumentServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SEDNABluelineAdapterFactory implements ISerClassFactory {
	private static final SEDNABluelineAdapterFactory INSTANCE = new SEDNABluelineAdapterFactory();

	public static ISerClassFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public IProperties getPropertiesInstance() {
		Map<String, String> values = new HashMap<>();
		return new IProperties() {
			@Override
			public synchronized void setProperty(String section, String key, String value) {
				values.put(section + "\n" + key, value);
			}

			@Override
			public synchronized String getProperty(String section, String key) {
				return values.get(section + "\n" + key);
			}

			@Override
			public synchronized Iterable<String> getKeys(String section) {
				List<String> keys = new ArrayList<>();
				for(String k : values.keySet()) {
					if(k.startsWith(section + "\n")) {
						keys.add(k.substring(section.length() + 1));
					}
				}
				return keys;
			}
		};
	}

	/**
	 * The server of the node in Global/ArchivServerName and Global/ArchivPort.
	 */
	@Override
	public IDocumentServer getDocumentServerInstance(IProperties properties, boolean useSSL) {
		return new DocumentServer(properties);
	}
}
