/*
 * Reports an uncaught exception as fatal, naming its thread, through the reporter or, when that is
 * null, to standard error, then exits the process with status 1.
 */
package uk.co.norrotec.util;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Reporter reporter;

	public UncaughtExceptionHandler(Reporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (reporter != null) {
			reporter.fatal("Uncaught exception in thread '" + thread.getName() + "'", throwable);
		} else {
			// no reporter, so print to standard error
			System.err.println("Uncaught exception in thread '" + thread.getName() + "'");
			throwable.printStackTrace();
		}
		System.exit(1);
	}

}
