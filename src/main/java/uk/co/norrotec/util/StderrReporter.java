package uk.co.norrotec.util;

/**
 * Report log to standard error.
 */
public class StderrReporter implements Reporter {
	// Classwide

	private static StderrReporter instance;

	static {
		// Created eagerly; the private constructor makes getInstance the only way to obtain one.
		instance = new StderrReporter();
	}

	// Instance

	/** Initialisation of standard error logger. */
	private StderrReporter() {
	}

	/** @return A reporter to standard error. */
	public static StderrReporter getInstance() {

		return instance;
	}

	/**
	 * Print the message on stderr.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param level
	 *                  The severity or empty.
	 * @param msg
	 *                  The information to report.
	 */
	public static void print(String level, String msg) {

		// Prefix each line with the time and the level.

		long now = System.currentTimeMillis();
		// Produces a prefix such as "14:03:07: WARN: "; unlike FileReporter, the level is not
		// padded.
		String fmt = "%1$tH:%1$tM:%1$tS: %2$s: ";
		fmt = String.format(fmt, now, level);

		// Every line gets the prefix; trailing empty lines are dropped by split.
		String[] lines = msg.split("\n");
		for (int i = 0; i < lines.length; i++) {
			System.err.println(fmt + lines[i]);
		}
	}

	public boolean fatal(String format, Object... args) {

		print("FATAL", String.format(format, args));
		// Always true, because writing to stderr counts as accepting the report.
		return true;
	}

	public boolean fatal(Throwable cause, String format, Object... args) {

		print("FATAL", String.format(format, args));
		cause.printStackTrace(System.err);
		return true;
	}

	public void error(String helpId, String format, Object... args) {

		print("ERROR", String.format(format, args));
	}

	public void warn(String helpId, String format, Object... args) {

		print("WARN", String.format(format, args));
	}

	public void info(String helpId, String format, Object... args) {

		print("INFO", String.format(format, args));
	}

	public void trace(String helpId, String format, Object... args) {

		print("TRACE", String.format(format, args));
	}

	public boolean debug(String format, Object... args) {

		print("DEBUG", String.format(format, args));
		return true;
	}

	/**
	 * Nothing to clear: text already written to stderr cannot be removed.
	 */
	public void clear() {

	}
}
