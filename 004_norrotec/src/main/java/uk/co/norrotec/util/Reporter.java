package uk.co.norrotec.util;

/**
 * Report messages to a variety of destinations.
 */
public interface Reporter {
	// Classwide

	/** A list of the possible levels of a report. */
	public enum Level {
		/** No reports will be written. */
		NONE,
		/** A fatal error. */
		FATAL,
		/** A (possibly recoverable) error. */
		ERROR,
		/** A warning. */
		WARN,
		/** Major state transitions. */
		INFO,
		/** Minor state transitions. */
		TRACE,
		/** Programmer output. */
		DEBUG;
	}

	// Methods

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 * @return <code>true</code> on completion or <code>false</code> if the
	 *         reporting was rejected.
	 */
	boolean fatal(String message);

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 * @param cause
	 *                    The underlying exception that caused the report.
	 * @return <code>true</code> on completion or <code>false</code> if the
	 *         reporting was rejected.
	 */
	boolean fatal(String message, Throwable cause);

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 */
	void error(String helpId, String message);

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 */
	void warn(String helpId, String message);

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 */
	void info(String helpId, String message);

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 */
	void trace(String helpId, String message);

	/**
	 * Report new information.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped.
	 * 
	 * @param message
	 *                    One or more lines of message text. Blank lines will
	 *                    be treated exactly like any others.
	 */
	void debug(String message);

	/** Clear the report (that is, the report log). */
	void clear();
}
