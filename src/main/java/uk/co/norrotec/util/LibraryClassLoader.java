package uk.co.norrotec.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * ClassLoader that allows a particular library to be loaded from a path other
 * than that specified by the system path.
 */

final class LibraryClassLoader extends URLClassLoader
{
    private String libraryName;
    private String libraryPath;

    /**
     * Construct a classloader with the given class path, which loads the
     * named library from the given path.
     */

    public LibraryClassLoader(final URL[] classPath,
	    final ClassLoader parentLoader, final String name, final String path)
    {
	super(classPath, parentLoader);
	libraryName = name;
	libraryPath = path;
    }

    /**
     * Return the configured path for the configured library name; otherwise
     * use the default lookup.
     */

    protected final String findLibrary(final String name)
    {
	// Exact, case-sensitive name match. "win32com" returns the configured path; any other name
	// falls back to URLClassLoader's lookup.
	return name.equals(libraryName) ? libraryPath : super
		.findLibrary(name);
    }
}
