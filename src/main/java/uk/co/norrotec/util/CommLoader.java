package uk.co.norrotec.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import uk.co.norrotec.modbus.Monitor;

/**
 * Utility methods for loading the communications API.
 */

public final class CommLoader
{
    /**
     * Return true if a class is available (ie already on classpath).
     * 
     * @param name
     *            fully-qualified class name
     * 
     */

    public static boolean isClassAvailable(final String name)
    {
	try
	{
	    // When the class is found, Class.forName also runs its static initialisers.
	    Class.forName(name);
	    return true;
	}
	catch (final ClassNotFoundException e1)
	{
	    return false;
	}
    }

    /**
     * Copy the named resource to a file. If the file already exists, no
     * copying takes place.
     * 
     * @param loader
     *            class loader used to access resource
     * @param resourceName
     *            full name of resource (including path)
     * @param file
     *            destination file
     * @return true, if the file was created, false if it already exists
     * @throws IOException
     *             if an error occurs
     */

    private static boolean copyResource(final ClassLoader loader,
	    final String resourceName, final File file) throws IOException
    {
	// Starting as null lets the finally block close only the streams that were actually opened.
	InputStream input = null;
	OutputStream output = null;

	try
	{
	    input = loader.getResourceAsStream(resourceName);
	    if (input == null)
	    {
		throw new IOException("Resource " + resourceName + " not found");
	    }

	    // createNewFile is atomic. A false result means the file already exists, and it is left
	    // unchanged.
	    if (!file.createNewFile())
	    {
		return false;
	    }

	    output = new FileOutputStream(file);
	    final byte[] inputBuffer = new byte[10000];
	    int bytesRead;

	    while ((bytesRead = input.read(inputBuffer)) > 0)
	    {
		output.write(inputBuffer, 0, bytesRead);
	    }
	}
	finally
	{
	    if (input != null)
	    {
		input.close();
	    }

	    if (output != null)
	    {
		output.close();
	    }
	}

	return true;
    }

    /**
     * Recursively delete a directory.
     * 
     * @param dir
     *            directory to delete
     */

    private static void deleteRecursive(final File dir)
    {
	final File[] files = dir.listFiles();

	for (int i = 0; i < files.length; ++i)
	{
	    final File file = files[i];

	    if (file.isDirectory())
	    {
		deleteRecursive(file);
	    }
	    else
	    {
		file.delete();
	    }
	}

	// Removed last because File.delete fails on a directory that still has contents.
	dir.delete();
    }

    private static String stripExtension(final String fileName)
    {
	// The name must contain a dot: "p123.lck" gives "p123". With no dot, lastIndexOf returns -1
	// and substring throws.
	return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Create a class loader to find classes (including the communications API)
     * in a jar file.
     * 
     * @param initialClass
     *            class whose environment is being examined
     * @return a class loader for finding the jar and native file (or
     *         initialClass's classloader if the jar was not found)
     * @throws IOException
     *             if a temporary file could not be created
     */

    private static ClassLoader createCommLoader(final Class initialClass)
	    throws IOException
    {
	// Clean up any earlier temporary directories whose lock file is gone.

	final DirectoryFilter dirFilter = new DirectoryFilter();
	final File tmpDir = new File(System.getProperty("java.io.tmpdir"));
	final File[] tmpFiles = tmpDir.listFiles(dirFilter);
	File tmpDirectory;

	for (int i = 0; i < tmpFiles.length; ++i)
	{
	    tmpDirectory = tmpFiles[i];

	    // A directory "p123.tmp" is kept while "p123.lck" still exists. That lock file is deleted
	    // when the VM that made it exits.
	    final File tmpLock = new File(tmpDir, stripExtension(tmpDirectory
		    .getName())
		    + ".lck");

	    if (!tmpLock.exists())
	    {
		deleteRecursive(tmpDirectory);
	    }
	}

	// Remove a left-over directory from the user's home directory.

	final File home = new File(System.getProperty("user.home"));
	final File jtermRc = new File(home, "f7gz23k49");

	if (jtermRc.isDirectory())
	{
	    deleteRecursive(jtermRc);
	}

	// Only a URLClassLoader can be extended with the communications jar.

	ClassLoader rootLoader;

	// This check is what makes the URLClassLoader cast further down valid.
	if (!((rootLoader = initialClass.getClassLoader()) instanceof URLClassLoader))
	{
	    return rootLoader;
	}

	// If the communications API is already available, no special loader
	// is needed.

	if (isClassAvailable("javax.comm.CommPort"))
	{
	    return rootLoader;
	}

	// Only use the bundled comm.jar on Windows.

	final String osSpecifier;
	osSpecifier = System.getProperty("os.name");

	// Case-sensitive substring match against os.name.
	if (!(osSpecifier.indexOf("Windows") != -1))
	{
	    return rootLoader;
	}

	// If comm.jar is not bundled as a resource, use the existing loader.

	final String platformJar = "comm" + "/" + "comm.jar";

	// Checked before any temporary files are made, so this path leaves nothing behind.
	if (rootLoader.getResource(platformJar) == null)
	{
	    return rootLoader;
	}

	final File dir = new File(System.getProperty("java.io.tmpdir"));

	// First create a lock file in the temporary directory; its name is
	// used to derive the name of the temporary directory.

	final File lockFile = File.createTempFile("f3yoq9", ".lck", dir);
	// Once this VM exits, the missing lock lets a later run delete the matching .tmp directory.
	lockFile.deleteOnExit();

	// Create the directory into which the temporary files will be placed

	final File tempFilesDir = new File(dir, stripExtension(lockFile
		.getName())
		+ ".tmp");
	// Uses the lock file's base name, so "p123.lck" pairs with "p123.tmp".
	tempFilesDir.mkdir();

	File canonicalFilesDir = tempFilesDir;
	try
	{
	    // If canonicalisation fails, the plain path is kept.
	    canonicalFilesDir = canonicalFilesDir.getCanonicalFile();
	}
	catch (final IOException e)
	{
	}

	final File commFile = new File(canonicalFilesDir, "comm.jar");
	final File win32File = new File(canonicalFilesDir, "win32com.dll");

	// Fill these files from resources

	copyResource(rootLoader, platformJar, commFile);
	// Return values are ignored because the directory was just created, so both files are new. A
	// missing resource throws IOException.
	copyResource(rootLoader, "comm" + "/" + "win32com.dll", win32File);

	// Create a new class loader with the communications API first in the
	// search path.

	final URLClassLoader urlLoader = (URLClassLoader) rootLoader;
	final URL[] existingUrls = urlLoader.getURLs();
	// Slot 0 is kept for comm.jar so its classes are found before any existing entry.
	final URL[] urls = new URL[existingUrls.length + 1];

	for (int i = 0; i < existingUrls.length; ++i)
	{
	    urls[i + 1] = existingUrls[i];
	}

	try
	{
	    urls[0] = commFile.toURI().toURL();
	}
	catch (final MalformedURLException e)
	{
	}

	// The new loader's parent is the original loader's parent, not the original loader itself.
	// That way classes on the existing path load through the new loader and can see the comm
	// classes.
	final ClassLoader parentLoader = urlLoader.getParent();

	// findLibrary maps "win32com" to the copied DLL, so System.loadLibrary from classes in this
	// loader finds it.
	final URLClassLoader magicLoader = new LibraryClassLoader(urls,
		parentLoader, "win32com", win32File.getAbsolutePath());

	// Define the system property java.class.path to include the new classes

	System.setProperty("java.class.path", commFile + File.pathSeparator
		+ System.getProperty("java.class.path"));

	// Finally, load the Win32Driver and call its initialize method

	try
	{
	    // Loaded through the new loader. Any failure is wrapped in a RuntimeException, with the
	    // cause kept.
	    final Class win32Class = magicLoader
		    .loadClass("com.sun.comm.Win32Driver");
	    final Object instance = win32Class.newInstance();
	    final Method method = win32Class.getMethod("initialize",
		    new Class[] {});
	    method.invoke(instance, new Object[] {});
	}
	catch (final Exception e)
	{
	    throw new RuntimeException("Can't load Communications API", e);
	}

	return magicLoader;
    }

    /**
     * Class object for String[], looked up on the first call to runMain and then reused.
     */
    private static Class stringArrayClass;

    /**
     * Run the main method of a class loaded with the communications loader.
     * 
     * @param initialClass
     *            class whose environment is being examined
     * @param className
     *            name of class to execute
     * @param args
     *            arguments to pass to class
     */

    public static void runMain(final Class initialClass,
	    final String className, final String[] args)
    {
	try
	{
	    // May return the initial class's own loader when no special loader is needed.
	    final ClassLoader magicLoader = createCommLoader(initialClass);
	    // The main class is loaded by this loader so its references to the communications API
	    // resolve there.
	    final Class cls = magicLoader.loadClass(className);
	    final Method main = cls
		    .getMethod(
			    "main",
			    new Class[] { stringArrayClass != null ? stringArrayClass
				    : (stringArrayClass = classForName("[Ljava.lang.String;")) });

	    // The receiver is null because main is static. args is wrapped so it arrives as a single
	    // String[] argument.
	    main.invoke(null, new Object[] { args });
	}
	catch (Exception e)
	{
	    // RuntimeExceptions pass through unchanged. Checked exceptions are printed, then replaced
	    // by a RuntimeException built from Monitor's description, without the cause.
	    if (!(e instanceof RuntimeException))
	    {
		e.printStackTrace();
		e = new RuntimeException(Monitor.simpleName(e) + ": "
			+ Monitor.describe(e));
	    }

	    throw (RuntimeException) e;
	}
    }

    private static Class classForName(final String name)
    {
	try
	{
	    return Class.forName(name);
	}
	catch (final ClassNotFoundException e)
	{
	    // Turned into an Error with the cause attached, since the String[] class is expected to
	    // always load.
	    throw (NoClassDefFoundError) new NoClassDefFoundError()
		    .initCause(e);
	}
    }
}
