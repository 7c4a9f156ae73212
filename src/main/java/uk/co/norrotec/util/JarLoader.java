/*
 * Builds a class loader that extracts chosen entries from the jar holding this class into a fresh
 * temporary directory. create lists that jar's entries, copies each one that matches a requested
 * name, records extracted jars as URLs and extracted .so and .dll files by file name, then places
 * those URLs after the java.class.path entries. findLibrary looks a requested library up in that
 * map before falling back to the default search.
 */
package uk.co.norrotec.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarLoader extends URLClassLoader {

    private File tempDir;
    private final Map<String, String> libMap;

    private JarLoader(ClassLoader parent, URL[] urls,
            File tempDir, Map<String, String> libMap) {

        super(urls, parent);
        this.tempDir = tempDir;
        this.libMap = libMap;
    }

    @Override
    protected String findLibrary(String f) {
        // First check the names of the copied library files
        String r = libMap.get(f);
        if (r != null)
            return r;

        // Then check for the platform-specific library file name
        r = libMap.get(System.mapLibraryName(f));
        // On Linux, loadLibrary("foo") misses the exact key "foo", but System.mapLibraryName gives
        // "libfoo.so", which matches an extracted "native/libfoo.so".
        if (r != null)
            return r;

        // Use default search order
        r = super.findLibrary(f);
        if (r != null)
            return r;

        return null;
    }

    public File getTempDir() {
        return tempDir;
    }

    /**
     * Locates this class's own .class file. Inside a jar the URL path looks like
     * "file:/dir/app.jar!/uk/co/.../JarLoader.class", so stripping "file:" and cutting at "!"
     * leaves the jar path. When the class is loaded from a directory, ZipFile throws and the list
     * stays empty.
     */
    private static List<String> getResources(ClassLoader cl) {
        final ArrayList<String> res = new ArrayList<>();
        final String classname = JarLoader.class.getName();
        final URL url = cl.getResource((classname).replace('.', '/')
                + ".class");
        if (url == null)
            return res;
        String file = url.getPath().replace("%20", " ");
        if (file.startsWith("file:"))
            file = file.substring(5);
        final int bang = file.indexOf("!");
        if (bang >= 0)
            file = file.substring(0, bang);
        try {
            final ZipFile zipFile = new ZipFile(file);
            final Enumeration<? extends ZipEntry> enumEntries =
                    zipFile.entries();
            while (enumEntries.hasMoreElements()) {
                final String zipName = enumEntries.nextElement().getName();
                // Names ending in "/" are directory entries.
                if (!zipName.endsWith("/"))
                    res.add(zipName);
            }
            zipFile.close();
        } catch (IOException e) {
            // Not a jar file; no resources are listed
        }
        return res;
    }

    public static JarLoader create(Collection<String> names) {
        final File tempDir = FileUtils.createTempDir();
        // Since Java 9 the system class loader is no URLClassLoader, so its URLs are taken from
        // the class path.
        final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
        final List<String> resources = getResources(systemLoader);
        final ArrayList<URL> extraUrls = new ArrayList<>();
        final Map<String, String> libMap = new TreeMap<>();

        for (String name : names) {
            // Find resources matching the given name
            for (String resource : resources) {
                // A name matches itself or acts as a folder prefix: "lib" matches "lib/a.jar" and
                // "lib/x/libfoo.so" but not "libs/a.jar". charAt is reached only when startsWith
                // holds and equals failed, so the resource is longer than the name.
                if (resource.equals(name)
                        || (resource.startsWith(name)
                                && resource.charAt(name.length()) == '/')) {

                    // Keeps the entry's folder layout under the temporary directory.
                    final String relName = resource.replace('/',
                            File.separatorChar);
                    final File file = new File(tempDir, relName);
                    try {
                        FileUtils.copyResource(
                                resource, file);
                    } catch (IOException ex) {
                        throw new RuntimeException("Can't copy " + resource
                                + " to temporary directory", ex);
                    }

                    // If it's a .jar file, add to the class loader
                    if (resource.endsWith(".jar")) {
                        try {
                            final URL url = file.toURI().toURL();
                            extraUrls.add(url);
                        } catch (MalformedURLException e) {
                            // Shouldn't happen 
                        }

                        // If it's a native library, keep its details
                    } else if (resource.endsWith(".so")
                            || resource.endsWith(".dll")) {

                        // Keyed by file name only, so libraries with the same name in different
                        // folders overwrite each other, and the last one found wins.
                        libMap.put(resource.substring(
                                resource.lastIndexOf('/') + 1),
                                file.getAbsolutePath());
                    }
                }
            }
        }

        final String[] classPath =
                System.getProperty("java.class.path").split(File.pathSeparator);
        final URL[] oldUrls = new URL[classPath.length];
        try {
            for (int i = 0; i < classPath.length; i++)
                oldUrls[i] = new File(classPath[i]).toURI().toURL();
        } catch (MalformedURLException e) {
            // Shouldn't happen
        }
        // Class path entries come first, so a class present in both places is loaded from the
        // class path rather than from an extracted jar.
        final URL[] urls = new URL[oldUrls.length + extraUrls.size()];
        for (int i = 0; i < oldUrls.length; i++)
            urls[i] = oldUrls[i];
        for (int i = 0; i < extraUrls.size(); i++)
            urls[i + oldUrls.length] = extraUrls.get(i);

        // With the system loader's parent as delegate, classes on the class path are defined by
        // this loader, so they resolve against the extracted jars and native libraries.
        final JarLoader res = new JarLoader(
                systemLoader.getParent(), urls, tempDir, libMap);

        return res;
    }
}
