package uk.co.norrotec.util;

import org.apache.log4j.Logger;

/**
 * Report to a log4j Logger.
 * <p>
 * Report messages are sent to a Logger. The fatal methods will all return
 * <code>true</code>.
 */
public class Log4jReporter implements Reporter {
	// Instance

	private final Logger logger;

	/**
	 * Remove newlines from a string.
	 * 
	 * @param str
	 *                A string with newlines.
	 * @return A string with newlines replaced by colon and space.
	 */
	private String joinLines(String str) {

		// "a\nb" becomes "a: b", keeping each report on one log line; trailing newlines are
		// dropped by split.
		String result = "";
		String[] lines = str.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (i != 0) {
				result += ": ";
			}
			result += lines[i];
		}
		return result;
	}

	/**
	 * Initialise this Log4jReporter with a particular logger.
	 * 
	 * @param l
	 *              The logger to use for this reporter.
	 */
	public Log4jReporter(Logger l) {

		logger = l;
	}

	public boolean fatal(String format, Object... args) {

		// The level tag is repeated in the text and padded to five characters ("WARN ", "INFO ")
		// so the messages line up.
		logger.fatal("FATAL " + joinLines(String.format(format, args)));
		// True because handing the report to the logger counts as acceptance.
		return true;
	}

	public boolean fatal(Throwable cause, String format, Object... args) {

		logger.fatal("FATAL " + joinLines(String.format(format, args)), cause);
		return true;
	}

	public void error(String helpId, String format, Object... args) {

		// helpId is not passed to the logger.
		logger.error("ERROR " + joinLines(String.format(format, args)));
	}

	public void warn(String helpId, String format, Object... args) {

		logger.warn("WARN  " + joinLines(String.format(format, args)));
	}

	public void info(String helpId, String format, Object... args) {

		logger.info("INFO  " + joinLines(String.format(format, args)));
	}

	public void trace(String helpId, String format, Object... args) {

		logger.debug("TRACE " + joinLines(String.format(format, args)));
	}

	public boolean debug(String format, Object... args) {

		logger.trace("DEBUG " + joinLines(String.format(format, args)));
		return true;
	}

	public void clear() {

		// Ignore
	}
}
