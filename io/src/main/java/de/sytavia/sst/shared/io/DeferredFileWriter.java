/*
 * Collects written text in memory until thresholdReached is invoked. It then moves that text to a
 * temporary file and writes there from then on. newReader gives a reader over everything written
 * so far, from memory or from the file. Closing deletes the temporary file, and if immediate
 * deletion fails, the file is marked for deletion on exit.
 */
package de.sytavia.sst.shared.io;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;

/**
 * writer implementation which writes to a temporary file when number of written
 * characters reaches some specified "deferring threshold"
 */
public class DeferredFileWriter extends ThresholdingFileWriter {

	private final String tmpFilePrefix;
	private final String tmpFileSuffix;
	private final File tmpFileDirectory;
	private File tmpFile;

	public DeferredFileWriter(long threshold, String tmpFilePrefix, String tmpFileSuffix, File tmpFileDirectory) {
		super(new StringWriter(), threshold);
		this.tmpFilePrefix = tmpFilePrefix;
		this.tmpFileSuffix = tmpFileSuffix;
		this.tmpFileDirectory = tmpFileDirectory;
	}

	public DeferredFileWriter(long threshold, String tmpFilePrefix, String tmpFileSuffix) {
		this(threshold, tmpFilePrefix, tmpFileSuffix, null);
	}

	public DeferredFileWriter(long threshold, String tmpFilePrefix) {
		this(threshold, tmpFilePrefix, ".tmp", null);
	}

	/**
	 * The default prefix is this class's name plus a dot, with the suffix .tmp, in the platform's
	 * default temporary directory.
	 */
	public DeferredFileWriter(long threshold) {
		this(threshold, DeferredFileWriter.class.getName() + ".");
	}

	private synchronized void deleteFile() {
		if (tmpFile != null) {
			if (!FileUtils.deleteQuietly(tmpFile)) {
				tmpFile.deleteOnExit();
			}
		}
	}

	@Override
	protected synchronized void thresholdReached() throws IOException {
		// Only the first call switches to a file; after that tmpFile is set and later calls do
		// nothing.
		if (tmpFile == null) {
			FileWriter fileWriter = null;
			Reader stringReader = null;
			try {
				tmpFile = tmpFileDirectory == null ? File.createTempFile(tmpFilePrefix, tmpFileSuffix)
						: File.createTempFile(tmpFilePrefix, tmpFileSuffix, tmpFileDirectory);
				fileWriter = new FileWriter(tmpFile);
				stringReader = new StringReader(((StringWriter) out).getBuffer().toString());
				IOUtils.copy(stringReader, fileWriter);
				out = fileWriter;
				// Setting the local to null once out has taken over the writer stops the finally
				// block from closing the writer now in use.
				fileWriter = null;
			} finally {
				try {
					try {
						IOUtils.closeQuietly(fileWriter);
					} finally {
						IOUtils.closeQuietly(stringReader);
					}
				} finally {
					// If the switch failed, out is still the StringWriter and the partly written
					// temp file is removed and forgotten, so newReader reads the buffer.
					if (out instanceof StringWriter) {
						deleteFile();
						tmpFile = null;
					}
				}
			}
		}
	}

	public synchronized Reader newReader() throws IOException {
		// Flushing first makes sure buffered text has reached the file or the buffer before the
		// reader is created.
		flush();
		return tmpFile == null ? new StringReader(((StringWriter) out).getBuffer().toString())
				: new FileReader(tmpFile);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			deleteFile();
		}
	}
}
