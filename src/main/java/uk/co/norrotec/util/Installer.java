package uk.co.norrotec.util;

import java.lang.reflect.Method;

/** Various helpers for launching other applications. */
public final class Installer {
	// Classwide

	private Installer() {
	}

	/**
	 * Ask if the local host is Windows.
	 * 
	 * @return If the local host appears to be a Windows system.
	 */
	public static boolean isWindows() {

		// A substring test on os.name, so values such as "Windows 10" match.
		return System.getProperty("os.name").contains("Windows");
	}

	/**
	 * Ask if the local host is Linux.
	 * 
	 * @return If the local host appears to be a Linux system.
	 */
	public static boolean isLinux() {

		return System.getProperty("os.name").contains("Linux");
	}

	/**
	 * Ask if the local host is currently running a 64-bit JVM.
	 * 
	 * @return If the local host appears to be using a 64-bit JVM.
	 */
	public static boolean isJvm64() {

		// Unless one of these properties says 64 or 32, both isJvm64 and isJvm32 return false, so
		// neither is the negation of the other.
		String res = System.getProperty("sun.arch.data.model");
		if (res == null) {
			res = System.getProperty("com.ibm.vm.bitmode");
		}
		if (res == null) {
			return false;
		}
		return res.equals("64");
	}

	/**
	 * Ask if the local host is currently running a 32-bit JVM.
	 * 
	 * @return If the local host appears to be using a 32-bit JVM.
	 */
	public static boolean isJvm32() {

		String res = System.getProperty("sun.arch.data.model");
		if (res == null) {
			res = System.getProperty("com.ibm.vm.bitmode");
		}
		if (res == null) {
			return false;
		}
		return res.equals("32");
	}

	/**
	 * Ask which version of Java is running.
	 * 
	 * @return The major version of the Java specification, for example 8
	 *         for "1.8" and 17 for "17".
	 */
	public static int getJavaVersion() {

		String version = System.getProperty("java.specification.version");
		// Versions up to 8 are written "1.x"; later ones are the bare number.
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		int dot = version.indexOf('.');
		return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
	}

	/**
	 * Run the <code>main()</code> method of the given class with the given
	 * parameters.
	 * 
	 * @param ldr
	 *                    The class loader to use.
	 * @param className
	 *                    The name of the class.
	 * @param args
	 *                    The arguments to pass to <code>main()</code>.
	 */
	public static void runMain(ClassLoader ldr, String className, String[] args) {

		try {
			Class<?> clas = ldr.loadClass(className);
			Method setMethod = clas.getMethod("main", String[].class);
			// The array is wrapped in an Object[] so it reaches main as a single argument instead
			// of being spread as varargs.
			setMethod.invoke(null, new Object[] { args });
		} catch (Exception e) {

			// An InternalError mentioning the DISPLAY variable or X11Graphics
			// means that no X server is available.

			Throwable cause = e.getCause();

			// An exception thrown inside main arrives wrapped, so its cause holds the
			// InternalError; a failure to load the class or find main normally has a different
			// cause and skips this test.
			if (cause instanceof java.lang.InternalError
					&& (cause.getMessage().contains("DISPLAY variable")
							|| cause.getMessage().contains("X11Graphics"))) {
				System.err.println(cause.getMessage());
				System.err.println("You need to have an X-server running.");
				// In this case the process exits with status 8 instead of rethrowing.
				System.exit(8);
			}

			// Every other failure is rethrown unchecked, keeping the original as its cause.
			throw new RuntimeException("Can't call " + className + ".main", e);
		}
	}
}
