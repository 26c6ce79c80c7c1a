package de.sytavia.sst.shared.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Maintains a set of temporary files, which will be removed after this object's
 * {@link #close()}-method has been invoked.
 * <p>
 * Additionally this class registers a shutdown-hook via {@link Runtime#addShutdownHook(java.lang.Thread)
 * }. In this shutdown-hook all temporary files in the used directories are
 * searched by their {@link #SIGNATURE} and the unlocked ones are removed. This
 * class keeps a temporary file locked until it is closed, so only temporary
 * files, which are not used any more, are removed.
 *
 */
public class TemporaryFiles
implements Closeable {
    static final String OLD_SIGNATURE = "java.ser.swt.locked.";
    /**
     * Every file name contains SIGNATURE, so shutdown finds this user's files. Files with
     * OLD_SIGNATURE are swept regardless of user.
     */
    static final String SIGNATURE = "java.ser.swt.locked2." + System.getProperty("user.name", "noname") + ".";
    
    static final Logger log = Logger.getLogger(TemporaryFile.class.getName());

    
    /**
     * The hook thread reads this at shutdown and checks it again, so disabling the hook after
     * registration still takes effect.
     */
    private static volatile boolean useShutdownHook = Boolean.parseBoolean(
        System.getProperty("de.sytavia.swt.singlejar.useShutdownHook", Boolean.TRUE.toString()));
    
    /**
     * Holds the absolute paths of the directories used so far. It is null before the first
     * instance, which registers the hook, and again once shutdown has begun.
     */
    private static Set<String> allDirectories;
    
    private final String prefix, suffix;
    private final File directory;
    private final List<TemporaryFile> files = new ArrayList<>();


    public TemporaryFiles(String prefix, String suffix, File directory)
    throws IOException {

        if (StringUtils.isEmpty(prefix)) {
            this.prefix = SIGNATURE;
        } else {
            // A prefix ending in a letter or digit gets a separating dot: "report" becomes
            // "report." + SIGNATURE, while "report-" is kept as is.
            char c = prefix.charAt(prefix.length() - 1);
            if (Character.isLetter(c) || Character.isDigit(c)) {
                prefix += ".";
            }
            this.prefix = prefix + SIGNATURE;
        }

        this.suffix = StringUtils.isEmpty(suffix) ? ".tmp" : suffix;
        this.directory = directory;

        synchronized (TemporaryFiles.class) {
            if (allDirectories == null) {
                allDirectories = new HashSet<>();
                if (useShutdownHook) {
                    Thread shutdownHook = new Thread("RemoveAbandonedTemporaryFiles") {

                        @Override
                        public void run() {
                            if (useShutdownHook) {
                                TemporaryFiles.shutdown();
                            }
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                }
            }
            // A null directory is recorded as IOUtils.getTemporaryDirectory(). The set keeps each
            // path once.
            allDirectories.add((directory == null ? IOUtils.getTemporaryDirectory() : directory).getAbsolutePath());
        }

    }

    public TemporaryFiles()
    throws IOException {
        this(null, null, null);
    }

    public TemporaryFiles(String prefix, String suffix)
    throws IOException {
        this(prefix, suffix, null);
    }

    public File newFile() throws IOException {
        return newFile(null, null, null);
    }

    public File newFile(String prefix, String suffix, InputStream initialContent)
    throws IOException {


        // Given parts are appended to the instance's own: suffix ".xml" with the default gives
        // ".tmp.xml". The prefix always holds SIGNATURE, so it meets the three-char minimum of
        // File.createTempFile.
        prefix = prefix == null ? this.prefix : this.prefix + prefix;
        suffix = suffix == null ? this.suffix : this.suffix + suffix;
        File f = directory == null ? File.createTempFile(prefix, suffix) : File.createTempFile(prefix, suffix, directory);
        boolean success = false;
        try {
            if (log.isLoggable(Level.FINE)) {
                log.fine("temporary file \"" + f.getAbsolutePath() + "\" created");
            }
            // The file is registered only after it has been written and locked; any failure
            // deletes it again.
            TemporaryFile t = new TemporaryFile(f, initialContent);
            f.deleteOnExit();
            files.add(t);
            success = true;
            return f;
        } finally {
            if (!success) {
                f.delete();
            }
        }
    }

    @Override
    public void close()
    throws IOException {
        // Unlocks and deletes every file, ignoring failures file by file.
        for (TemporaryFile f : files) {
            IOUtils.closeQuietly(f);
        }
    }

    /**
     * Disables the removal of abandoned temporary files by the shutdown-hook
     * of this class.
     */
    public static synchronized void disableShutdownHook() {
        if (useShutdownHook) {
            log.fine("shutdown-hook disabled");
            useShutdownHook = false;
        } else {
            log.fine("shutdown-hook already disabled");
        }
    }

    private static final FilenameFilter TEMPORARY_FILES= new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.contains(SIGNATURE) || name.contains(OLD_SIGNATURE);
        }
        
    };
    
    /**
     * Tries to remove all abandoned temporary files, which are not locked any
     * more, from all directories used by this class.
     */
    public static void shutdown() {

        // Runs at most once: the set is taken and cleared under the class lock, so a later call
        // returns at once.
        Set<String> set;
        synchronized (TemporaryFiles.class) {
            if ((set = allDirectories) == null) {
                log.fine("shutdown-procedure already started");
                return;
            }
            allDirectories = null;
        }

        boolean fineLoggable = log.isLoggable(Level.FINE);

        for (String directory : set) {
            File[] temporaryFiles = new File(directory).listFiles(TEMPORARY_FILES);
            if (temporaryFiles == null) {
                log.severe("failed to list the files of \"" + directory + "\"");
                continue;
            }
            for (File f : temporaryFiles) {
                FileLock lock;
                FileOutputStream stream = null;
                try {
                    if (!f.canWrite()) {
                        /*
                         * the file has to be writable to receive an exclusive lock
                         */
                        boolean success = f.setWritable(true, true);
                        if (fineLoggable) {
                            log.fine("the read-only file \"" + f.getAbsolutePath() + "\" " + (success ? "" : "couldn't be ") + " made writable");
                        }
                    }
                    try {
                        // Append mode keeps the probe from truncating the file. An exclusive lock
                        // over the whole file conflicts with the shared lock a live TemporaryFile
                        // holds on byte 0.
                        stream = new FileOutputStream(f, true);
                        lock = stream.getChannel().tryLock();

                    } catch (OverlappingFileLockException e) {
                        /*
                         * ignore a temporary file, which is still locked within the current JVM
                         */
                        if (fineLoggable) {
                            log.fine("ignoring \"" + f.getAbsolutePath() + "\", because it is still used by this JVM");
                        }
                        continue;
                    
                    } catch (IOException e) {
                        if (!f.getName().contains(OLD_SIGNATURE)) {
                            /*
                             * files with the old signature may be inaccessible remainders of earlier versions; no warning
                             * is issued for them
                             */
                            log.log(Level.WARNING, "ignoring \"" + f.getAbsolutePath() + "\", because it cannot be opened for writing", e);
                        }
                        continue;
                    }

                    if (lock == null) {
                        /*
                         * ignore a temporary file, which is still used by another JVM
                         */
                        if (fineLoggable) {
                            log.fine("ignoring \"" + f.getAbsolutePath() + "\", because it is still used by a running JVM");
                        }
                        continue;
                    }

                } catch (Throwable e) {
                    // One failing file must not stop the sweep.
                    log.log(Level.WARNING, "unexpected error inspecting \"" + f.getAbsolutePath() + "\"; continuing ...", e);
                    continue;

                } finally {
                    // This also runs on continue. It releases the probe lock before the delete
                    // below.
                    IOUtils.closeQuietly(stream);
                }

                if (fineLoggable) {
                    log.fine("abandoned temporary file \"" + f.getAbsolutePath() + "\" found");
                }

                /*
                 * remove the temporary file, whose lock is not claimed
                 */
                if (f.delete()) {
                    if (fineLoggable) {
                        log.fine("abandoned temporary file \"" + f.getAbsolutePath() + "\" successfully deleted");
                    }
                } else {
                    log.warning("could not delete the abandoned temporary file \"" + f.getAbsolutePath() + "\"");
                }
            }
        }
    }
    
    
}
