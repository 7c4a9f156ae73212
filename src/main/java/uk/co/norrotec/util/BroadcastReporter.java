package uk.co.norrotec.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Broadcast reports to one or more other reporters.
 * <p>
 * Each report is passed on to every reporter that this instance contains.
 * The fatal methods always return true. If none of the contained reporters
 * accepts a fatal report, it is written to {@link System#err}.
 */
public class BroadcastReporter implements Reporter {
	// Instance

	/** The reporters to broadcast to. */
	private final List<Reporter> reporters;

	/**
	 * Initialise this BroadcastReporter with a list of reporters.
	 * 
	 * @param bound
	 *                      The reporters for this instance.
	 */
	public BroadcastReporter(Reporter... bound) {

		// The bound reporters are copied into a private list, so later add and remove calls never
		// touch the caller's array.
		reporters = new LinkedList<Reporter>();
		Collections.addAll(reporters, bound);
	}

	/**
	 * Add a reporter to the list.
	 * 
	 * @param reporter
	 *                     The reporter.
	 */
	public void addReporter(Reporter reporter) {

		if (reporter == null) {
			throw new NullPointerException("reporter must not be null");
		}
		reporters.add(reporter);
	}

	/**
	 * Remove a reporter from the list.
	 * 
	 * @param reporter
	 *                     The reporter to be removed.
	 */
	public void removeReporter(Reporter reporter) {

		reporters.remove(reporter);
	}

	public boolean fatal(String format, Object... args) {

		// Every reporter receives the report, even after one has accepted it; result only records
		// whether any did.
		boolean result = false;
		for (Reporter reporter : reporters) {
			if (reporter.fatal(format, args)) {
				result = true;
			}
		}
		if (!result) {
			// Falling back to stderr means a fatal report is never silently lost, including when
			// the list is empty.
			StderrReporter.print("FATAL", String.format(format, args));
		}
		// True in every case, because either a reporter or the stderr fallback has written the
		// report.
		return true;
	}

	public boolean fatal(Throwable cause, String format, Object... args) {

		boolean result = false;
		for (Reporter reporter : reporters) {
			if (reporter.fatal(cause, format, args)) {
				result = true;
			}
		}
		if (!result) {
			StderrReporter.print("FATAL", String.format(format, args));
			cause.printStackTrace(System.err);
		}
		return true;
	}

	public void error(String helpId, String format, Object... args) {

		for (Reporter reporter : reporters) {
			reporter.error(helpId, format, args);
		}
	}

	public void warn(String helpId, String format, Object... args) {

		for (Reporter reporter : reporters) {
			reporter.warn(helpId, format, args);
		}
	}

	public void info(String helpId, String format, Object... args) {

		for (Reporter reporter : reporters) {
			reporter.info(helpId, format, args);
		}
	}

	public void trace(String helpId, String format, Object... args) {

		for (Reporter reporter : reporters) {
			reporter.trace(helpId, format, args);
		}
	}

	public boolean debug(String format, Object... args) {

		for (Reporter reporter : reporters) {
			reporter.debug(format, args);
		}
		return true;
	}

	public void clear() {

		for (Reporter reporter : reporters) {
			reporter.clear();
		}
	}
}
