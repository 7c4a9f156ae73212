package uk.co.norrotec.util;

/**
 * Worker threads. A worker thread reports an exception that its task does not catch to a
 * reporter, through an {@link UncaughtExceptionHandler}.
 */
public final class WThread {

	private WThread() {
	}

	/**
	 * Creates a worker thread. The thread is not started.
	 * 
	 * @param name
	 *            the name of the thread
	 * @param reporter
	 *            the reporter of uncaught exceptions
	 * @param task
	 *            what the thread runs
	 * @return the new thread
	 */
	public static Thread create(String name, Reporter reporter, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setUncaughtExceptionHandler(new UncaughtExceptionHandler(reporter));
		return thread;
	}
}
