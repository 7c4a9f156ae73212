package uk.co.norrotec.util;

import java.util.ArrayList;

/**
 * Report to an internal buffer.
 * <p>
 * Report messages locally to a buffer intended for later use as an argument
 * to {@link #dump(Reporter)}.
 */
public class BufferReporter implements Reporter {
	// Inner classes

	/** A logged entry. */
	private static class Entry {
		/** The severity of the report. */
		Level level;
		/** The help identifier of the report. */
		String helpId;
		/** The message. */
		String msg;
		/** Detail information, such as a stack trace. */
		Throwable t;

		// Instance

		private Entry(Level level, String helpId, String msg, Throwable t) {

			this.level = level;
			this.helpId = helpId;
			this.msg = msg;
			this.t = t;
		}
	}

	// Instance

	/** The entries in this buffer. */
	private ArrayList<Entry> entries;

	/** Initialise this BufferReporter. */
	public BufferReporter() {

		entries = new ArrayList<Entry>();
	}

	/**
	 * Send the saved messages to a reporter.
	 * <p>
	 * This method sends the buffered output to another reporter, which might,
	 * for example, write it to standard error, a file or the GUI. Note that a
	 * BufferReporter does not record the time of each report, so the target
	 * reporter will use the time of the dump.
	 * 
	 * @param other
	 *                  The target for this buffer.
	 */
	public void dump(Reporter other) {

		for (Entry entry : entries) {

			// Entries are replayed in the order they were reported, and dumping does not remove
			// them, so a second dump repeats them all.
			switch (entry.level) {

			case FATAL:

				// A fatal entry without a Throwable uses the overload without a cause, so the
				// target sees the same call as was buffered.
				if (entry.t == null) {
					other.fatal("%s", entry.msg);
				} else {
					other.fatal(entry.t, "%s", entry.msg);
				}
				break;

			case ERROR:
				other.error(entry.helpId, "%s", entry.msg);
				break;

			case WARN:
				other.warn(entry.helpId, "%s", entry.msg);
				break;

			case INFO:
				other.info(entry.helpId, "%s", entry.msg);
				break;

			case TRACE:
				other.trace(entry.helpId, "%s", entry.msg);
				break;

			case DEBUG:
				other.debug("%s", entry.msg);
				break;

			// NONE is never buffered by these methods, so nothing is replayed for it.
			default:
				break;
			}
		}
	}

	/**
	 * Save message for later.
	 * 
	 * @param level
	 *                    The severity.
	 * @param helpId
	 *                    The help identifier of the report or null.
	 * @param msg
	 *                    The main report message.
	 * @param t
	 *                    Supplementary diagnostic information or null.
	 */
	private void buffer(Level level, String helpId, String msg, Throwable t) {

		entries.add(new Entry(level, helpId, msg, t));
	}

	public boolean fatal(String format, Object... args) {

		buffer(Level.FATAL, null, String.format(format, args), null);
		// False because the report is only held, not delivered; a BroadcastReporter then also
		// prints it to stderr.
		return false;
	}

	public boolean fatal(Throwable e, String format, Object... args) {

		buffer(Level.FATAL, null, String.format(format, args), e);
		return false;
	}

	public void error(String helpId, String format, Object... args) {

		buffer(Level.ERROR, helpId, String.format(format, args), null);
	}

	public void warn(String helpId, String format, Object... args) {

		buffer(Level.WARN, helpId, String.format(format, args), null);
	}

	public void info(String helpId, String format, Object... args) {

		buffer(Level.INFO, helpId, String.format(format, args), null);
	}

	public void trace(String helpId, String format, Object... args) {

		buffer(Level.TRACE, helpId, String.format(format, args), null);
	}

	public boolean debug(String format, Object... args) {

		buffer(Level.DEBUG, null, String.format(format, args), null);
		return true;
	}

	public void clear() {

		// Only the buffer is emptied; reports already dumped stay wherever they were sent.
		entries.clear();
	}
}
