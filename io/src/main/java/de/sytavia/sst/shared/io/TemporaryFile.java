package de.sytavia.sst.shared.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;

/**
 * Internal class used to keep a temporary file until its deletion. It writes
 * the file's content, locks it and on closing unlocks and deletes the file.
 *
 */
class TemporaryFile
implements Closeable {
    
    File file;
    FileLock lock;

    /**
     * If opening or locking fails, whatever was opened is closed and the file is deleted before
     * the exception propagates.
     */
    TemporaryFile(File file, InputStream initialContent)
    throws IOException {


        this.file = file;

        Closeable toClose = null;
        try {
            if (initialContent != null) {
                /*
                * write the temporary-file's content
                */
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out = new BufferedOutputStream(out);
                    IOUtils.copy(initialContent, out);
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }

            /*
            * lock the file until this object is closed
            */
            FileInputStream fileStream = new FileInputStream(file);
            toClose = fileStream;
            FileChannel channel = fileStream.getChannel();
            // Closing the channel also closes the stream it came from.
            toClose = channel;
            // This is a shared lock on the first byte, held until close(). TemporaryFiles.shutdown
            // skips any file it cannot lock exclusively, so a file in use survives its sweep. A
            // shared lock needs a channel open for reading.
            lock = channel.lock(0L, 1L, true);
            if (TemporaryFiles.log.isLoggable(Level.FINE)) {
                TemporaryFiles.log.fine("temporary file \"" + file.getAbsolutePath() + "\" locked");
            }
            // On success the channel stays open, because it holds the lock.
            toClose = null;

        } finally {
            /*
             * if any of the operations has failed, close what has been opened and remove the temporary file
             */
            if (toClose != null) {
                try {
                    IOUtils.closeQuietly(toClose);
                } finally {
                    IOUtils.closeQuietly(this);
                }
            }
        }
    }

    @Override
    public void close()
    throws IOException {
        // Closing the channel releases the lock before the file is deleted. The result of delete
        // is ignored.
        try {
            if (lock != null) {
                IOUtils.closeQuietly(lock.channel());
            }
        } finally {
            file.delete();
        }
    }
}
