package uk.co.norrotec.util;

/**
 * Uncaught exception handler. The handler reports the uncaught exception to the Reporter as a
 * fatal error, then terminates the application.
 */

public class UncaughtExceptionHandler implements
    Thread.UncaughtExceptionHandler {
	private Reporter reporter;

	/**
	 * Initialize a new UncaughtExceptionHandler object.
	 * 
	 * @param reporter
	 *            Reporter to receive fatal error message
	 */

	public UncaughtExceptionHandler(Reporter reporter) {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.reporter = reporter;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		reporter.fatal(e, "Uncaught exception in thread '%s'", thread.getName());
		// Report first, since exit does not return; status 1 signals abnormal termination of the
		// process.
		System.exit(1);
	}
}
