/*
 * Holds a file that is deleted when it is closed, so a try-with-resources block can remove a
 * temporary file. With the one-argument constructor, a failed delete throws an IOException.
 */
package de.sytavia.sst.shared.io;

import de.sytavia.sst.shared.lang.AutoCloseableReference;

import java.io.File;
import java.io.IOException;

public class AutoDeletingFile extends AutoCloseableReference<File, IOException> {

	private final boolean failOnDelete;

	public AutoDeletingFile(File file) {
		this(file, true);
	}

	public AutoDeletingFile(File file, boolean failOnDelete) {
		super(file);
		this.failOnDelete = failOnDelete;
	}

	@Override
	public void close() throws IOException {
		File f = get();
		if (f != null) {
			if (!f.delete() && failOnDelete) {
				throw new IOException("failed to delete the file \"" + f.getAbsolutePath() + "\"");
			}
		}
	}

}
