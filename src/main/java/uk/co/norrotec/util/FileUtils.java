/*
 * File helpers for recursive deletion, shutdown-time cleanup, claiming unique temporary
 * directories, and copying streams, files and class-path resources. createTempDir first deletes
 * earlier directories whose lock file is gone, then claims a number by creating a lock file, makes
 * the matching directory and registers both for deletion at shutdown. The copy methods create
 * missing parent directories and share one buffered stream copy.
 */
package uk.co.norrotec.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes children before the directory itself, since a non-empty directory can't be deleted.
     * A plain file gets null from listFiles and is deleted directly. Deletion continues after a
     * failure, the result is false if any deletion failed, and a path that doesn't exist counts as
     * success.
     */
    public static boolean deleteDir(File dir) {
        if (!dir.exists())
            return true;

        boolean ok = true;
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!deleteDir(f))
                    ok = false;
            }
        }

        if (!dir.delete())
            ok = false;

        return ok;
    }

    /**
     * The returned thread is registered as a shutdown hook but not started; if registration fails,
     * for example because shutdown has already begun, nothing is deleted.
     */
    public static Thread deleteOnExit(final File dir) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDir(dir);
            }
        }, "Delete-Dir-" + dir.getName());

        try {
            Runtime.getRuntime().addShutdownHook(thread);
        } catch (IllegalStateException | SecurityException e) {
            // Can't do anything about it ...
        }

        return thread;
    }

    private static final String TEMPDIR_PREFIX = "f3yoq9";

    /**
     * Starts from a random number below 9000 and tries the next 50 in turn. createNewFile succeeds
     * for only one caller per name, so the lock file claims the number: a draw of 41 first tries
     * 42, giving lock TEMPDIR_PREFIX+"42.lck" and, in the caller, directory
     * TEMPDIR_PREFIX+"42.tmp".
     */
    private static String generateName(File parent) {
        final Random random = new Random();
        int i = random.nextInt(9000);

        for (int c = 0; c < 50; c++) {
            i++;

            // Generate a random directory name
            final File lock = new File(parent, TEMPDIR_PREFIX + i + ".lck");
            try {
                if (lock.createNewFile()) {
                    // Release the lock on exit
                    lock.deleteOnExit();
                    deleteOnExit(lock);
                    return TEMPDIR_PREFIX + i;
                }
            } catch (IOException e) {
                // Keep trying
            }
        }

        // Give up and throw
        throw new RuntimeException("Can't create temporary lock file");
    }

    // If there are orphaned directories (with no lock file), delete them.
    // It shouldn't be necessary to do this, because they will be marked
    // for deletion when the VM shuts down. However, that doesn't happen
    // if the VM is terminated abnormally.
    // 
    private static void cleanupTempDirs() {
        final FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory()
                        && file.getName().startsWith(TEMPDIR_PREFIX);
            }
        };

        final File parent = new File(System.getProperty("java.io.tmpdir"));
        final File[] dirs = parent.listFiles(dirFilter);

        for (File dir : dirs) {
            final String pathname = dir.getName();
            // Cutting at the last dot turns the directory's name into the base of its lock file; a
            // directory whose lock is gone is deleted.
            final int dot = pathname.lastIndexOf(".");
            final File lock = new File(parent, pathname.substring(0, dot)
                    + ".lck");
            if (!lock.exists())
                deleteDir(dir);
        }
    }

    public static File createTempDir() {
        // Cleanup runs before a new lock is claimed, and this directory's lock lasts until exit,
        // so later cleanups leave it alone while this process runs.
        cleanupTempDirs();
        final File parent = new File(System.getProperty("java.io.tmpdir"));
        final String name = generateName(parent);
        final File res = new File(parent, name + ".tmp");
        if (!res.mkdir())
            throw new RuntimeException("Can't create temporary directory");

        // Delete the directory on exit
        deleteOnExit(res);
        return res;
    }

    public static void copy(InputStream from, OutputStream to)
            throws IOException {

        // Reads in 10000-byte chunks until read returns -1 at end of stream; neither stream is
        // flushed or closed here, so the caller owns both.
        final byte[] buffer = new byte[10000];
        int got;
        while ((got = from.read(buffer)) > 0)
            to.write(buffer, 0, got);
    }

    /**
     * Creates missing ancestors top-down: for a/b/c.txt with only a present, it recurses on a/b,
     * finds a is a directory and returns, then makes a/b. A parent that exists as a plain file
     * makes mkdir fail with IOException.
     */
    private static void createDirs(File toFile) throws IOException {
        File dir = toFile.getParentFile();
        if (dir == null || dir.isDirectory())
            return;

        createDirs(dir);
        if (!dir.mkdir())
            throw new IOException("Can't create directory " + dir);
    }

    /**
     * Overwrites any existing file and closes only the output stream; the input stream stays open
     * for the caller.
     */
    public static void copy(InputStream from, File to) throws IOException {
        createDirs(to);

        OutputStream os = null;
        try {
            os = new FileOutputStream(to);
            copy(from, os);
        } finally {
            if (os != null)
                os.close();
        }
    }

    public static void copy(File from, File to) throws IOException {
        createDirs(to);

        InputStream is = null;
        try {
            is = new FileInputStream(from);
            copy(is, to);
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * getResourceAsStream returns null for a missing resource, which becomes an IOException here.
     */
    public static void copyResource(ClassLoader cl, String resource, File to)
            throws IOException {

        createDirs(to);
        InputStream is = null;
        try {
            is = cl.getResourceAsStream(resource);
            if (is == null)
                throw new IOException("Resource " + resource + " not found");
            copy(is, to);
        } finally {
            if (is != null)
                is.close();
        }
    }

    public static void copyResource(String resource, File to)
            throws IOException {

        final ClassLoader cl = ClassLoader.getSystemClassLoader();
        copyResource(cl, resource, to);
    }
}
