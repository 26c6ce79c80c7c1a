package de.sytavia.sst.shared.io;

import java.io.File;

/**
 * The stream helpers of commons-io, with this library's additions.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {
	public static File getTemporaryDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
