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
	 * The message is <em>format</em> filled in with <em>args</em> as by
	 * {@link String#format(String, Object...)}. It can be a multi-line
	 * message. Long lines should be wrapped.
	 * 
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 * @return <code>true</code> on completion or <code>false</code> if the
	 *         reporting was rejected.
	 */
	boolean fatal(String format, Object... args);

	/**
	 * Report new information.
	 * 
	 * @param cause
	 *                    The underlying exception that caused the report.
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 * @return <code>true</code> on completion or <code>false</code> if the
	 *         reporting was rejected.
	 */
	boolean fatal(Throwable cause, String format, Object... args);

	/**
	 * Report new information.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 */
	void error(String helpId, String format, Object... args);

	/**
	 * Report new information.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 */
	void warn(String helpId, String format, Object... args);

	/**
	 * Report new information.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 */
	void info(String helpId, String format, Object... args);

	/**
	 * Report new information.
	 * 
	 * @param helpId
	 *                    The help identifier, or <code>null</code> if no help
	 *                    is available.
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 */
	void trace(String helpId, String format, Object... args);

	/**
	 * Report new information. Callers use it as
	 * <code>assert reporter.debug(...)</code>, so that it costs nothing
	 * when assertions are off.
	 * 
	 * @param format
	 *                    The message text, or its format when there are
	 *                    arguments.
	 * @param args
	 *                    The arguments of the format.
	 * @return <code>true</code> always, so that the assertion holds.
	 */
	boolean debug(String format, Object... args);

	/** Clear the report (that is, the report log). */
	void clear();
}
