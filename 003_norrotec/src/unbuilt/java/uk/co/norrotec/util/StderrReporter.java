package uk.co.norrotec.util;

/**
 * Reporter that prints all messages on the standard output, with stack traces
 * on the standard error.
 * 
 **/
public class StderrReporter implements Reporter {

	/**
	 * Print a message on the terminal.
	 * 
	 * @param levelName
	 *            the name of the level of message
	 * @param message
	 *            the message string
	 */
	private void print(String levelName, String message) {
		long ms;

		ms = System.currentTimeMillis();
		// The single long argument feeds all three time conversions through 1$, e.g. "14:05:09:
		// Error: message". Only the time of day is shown.
		System.out.println(String.format("%1$tH:%1$tM:%1$tS: %2$s: %3$s", ms,
				levelName, message));
	}

	@Override
	public void fatal(String message) {
		print("Fatal", message);
	}

	@Override
	public void fatal(String message, Throwable exception) {
		print("Fatal", message);
		// The message went to standard output but the trace goes to standard error, so the two can
		// appear out of order.
		exception.printStackTrace();
	}

	@Override
	public void error(String id, String message) {
		// The help id is not printed.
		print("Error", message);
	}

	@Override
	public void warning(String id, String message) {
		print("Warning", message);
	}

	@Override
	public void info(String id, String message) {
		print("Info", message);
	}

	@Override
	public void debug(String message) {
		print("Debug", message);
	}

	@Override
	public void debug(String message, Throwable exception) {
		print("Debug", message);
		exception.printStackTrace();
	}

	@Override
	public void trace(String message) {
		print("Trace", message);
	}

	@Override
	public void clear() {
	}

}
