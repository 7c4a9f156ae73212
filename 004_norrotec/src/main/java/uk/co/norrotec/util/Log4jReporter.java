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

	public boolean fatal(String message) {

		// The level tag is repeated in the text and padded to five characters ("WARN ", "INFO ")
		// so the messages line up.
		logger.fatal("FATAL " + joinLines(message));
		// True because handing the report to the logger counts as acceptance.
		return true;
	}

	public boolean fatal(String message, Throwable cause) {

		logger.fatal("FATAL " + joinLines(message), cause);
		return true;
	}

	public void error(String helpId, String message) {

		// helpId is not passed to the logger.
		logger.error("ERROR " + joinLines(message));
	}

	public void warn(String helpId, String message) {

		logger.warn("WARN  " + joinLines(message));
	}

	public void info(String helpId, String message) {

		logger.info("INFO  " + joinLines(message));
	}

	public void trace(String helpId, String message) {

		logger.debug("TRACE " + joinLines(message));
	}

	public void debug(String message) {

		logger.trace("DEBUG " + joinLines(message));
	}

	public void clear() {

		// Ignore
	}
}
