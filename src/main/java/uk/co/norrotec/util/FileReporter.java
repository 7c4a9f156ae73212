package uk.co.norrotec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Report to a log file.
 * <p>
 * Writing is synchronised, so threads that report to this file may be
 * delayed while another thread is writing.
 */
public class FileReporter implements Reporter {
	// Instance

	/** The reporter for this application. */
	private Reporter reporter;

	/** The severity that needs reporting. */
	private final Variable<Level> maxLevel;

	/** The maximum size of the log file in megabytes. */
	private final Variable<Integer> maxSize;

	/** The object to synchronise with. */
	private final Object lock;

	/** The name of the current file (may be empty). */
	private String filename;

	/** The current log file (may be null). */
	private File file;

	/** True if appended messages have a severity tag. */
	private boolean includeLevel;

	/** True if appended messages have millisecond timestamps. */
	private boolean includeMillis;

	/** The print stream to the log file or null. */
	private PrintWriter out;

	/** The date of the previous message written to this file. */
	private String lastDate;

	/** Flag for reporting status. */
	private boolean reporting;

	/**
	 * Initialise this log file.
	 * <p>
	 * A maximum log level of {@link Level#NONE} will close the output file,
	 * requiring a change to another level to open the file again. A
	 * different maximum log level will enable the report.
	 * 
	 * @param maxLevel
	 *                    The maximum log level, above which logs must not be
	 *                    reported.
	 * @param maxSize
	 *                    The maximum size of the log file (megabytes).
	 */
	public FileReporter(final Variable<Level> maxLevel, Variable<Integer> maxSize) {

		this.maxLevel = maxLevel;
		this.maxSize = maxSize;
		lock = new Object();
		// Problems with the log file itself go to stderr until setReporter changes this.
		reporter = StderrReporter.getInstance();
		// An empty filename means no log file; file stays null until setFile names one.
		filename = "";
		file = null;
		includeLevel = false;
		includeMillis = false;
		out = null;
		lastDate = "";
		reporting = false;

		// The stream follows the level: NONE closes it, and any other level reopens the last named
		// file in append mode.
		maxLevel.addValueListener(new ValueListener() {

			public void valueChanged(ValueEvent e) {

				synchronized (lock) {

					if (maxLevel.getValue() == Level.NONE) {

						if (out != null) {
							out.close();
							out = null;
						}
					} else {

						if (out == null && !filename.isEmpty()) {

							// Open the file again.

							try {

								FileOutputStream oStream = new FileOutputStream(file, true);
								out = new PrintWriter(oStream);
								// Clearing lastDate makes the first message after reopening write
								// a date line.
								lastDate = "";
							} catch (FileNotFoundException ex) {
								reporter.error(null, "Can't open log file %s", Exceptions.getMessage(ex));
								return;
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Direct exception reports to another reporter.
	 * 
	 * @param reporter
	 *                     The new reporter to use.
	 */
	public void setReporter(Reporter reporter) {

		if (reporter == null) {
			throw new NullPointerException("reporter must not be null");
		}
		synchronized (lock) {
			this.reporter = reporter;
		}
	}

	/**
	 * Set the filename.
	 * 
	 * @param filename
	 *                     The name of the log file.
	 * @throws FileNotFoundException
	 *                                   Can't open log file.
	 */
	public void setFile(String filename) throws FileNotFoundException {

		synchronized (lock) {

			// The same name is a no-op, so the current stream is neither closed nor reopened.
			if (filename.equals(this.filename)) {
				return;
			}
			File file = new File(filename);

			// An empty name closes the output and is then recorded, so a later level change will
			// not reopen anything.
			if (filename.isEmpty()) {

				// Close the output.

				if (out != null) {
					out.close();
					out = null;
				}
			} else if (maxLevel.getValue() != Level.NONE) {

				// Open the new log file before closing the old one.

				FileOutputStream oStream = new FileOutputStream(file, true);
				// If opening the new file threw above, nothing below runs, and the old stream and
				// filename stay in use.
				if (out != null) {
					out.close();
				}
				out = new PrintWriter(oStream);
				lastDate = "";
			}

			// Remember the new filename.

			this.filename = filename;
			// At level NONE only the name is recorded here; the level listener opens the file
			// later.
			this.file = file;
		}
	}

	/**
	 * Return the log filename.
	 * 
	 * @return The logfile filename (may be empty).
	 */
	public String getFile() {

		return filename;
	}

	/**
	 * Generate millisecond timestamps.
	 * 
	 * @param includeMillis
	 *                          True if the millisecond times are required.
	 */
	public void setIncludeMillis(boolean includeMillis) {

		synchronized (lock) {

			this.includeMillis = includeMillis;
		}
	}

	/**
	 * Set if messages will have level tags.
	 * 
	 * @param includeLevel
	 *                         <code>true</code> if the messages need level
	 *                         tags.
	 */
	public void setIncludeLevel(boolean includeLevel) {

		synchronized (lock) {

			this.includeLevel = includeLevel;
		}
	}

	/**
	 * Write the current date to the log file if it differs from the date of
	 * the previous message.
	 * 
	 * @param now
	 *                The current time in milliseconds since the epoch.
	 */
	private void logDate(long now) {

		// %tF gives the date alone (e.g. 2024-03-05), so the full-timestamp separator line is
		// written once per day and after every reopen.
		String today = String.format("%tF", now);

		if (today.equals(lastDate)) {
			return;
		}
		out.println("------------- " + String.format("%tc", now));
		lastDate = today;
	}

	/**
	 * Check that the last write succeeded.
	 * 
	 * @return <code>true</code> if all data has been written.
	 */
	private boolean checkOk() {

		// Did we successfully write the data out?

		if (out.checkError()) {

			// Possible disk full

			reporter.error(null, "Write error on %s: Out of space?", filename);
			// After a write error out is null, so every later report is dropped until setFile with
			// another name or a level change reopens the file.
			out.close();
			out = null;
			return false;
		}
		return true;
	}

	/**
	 * Print a report message to the log file.
	 * <p>
	 * The <em>msg</em> can be a multi-line message. Long lines should be
	 * wrapped elsewhere and are not split here.
	 * <p>
	 * This method synchronises on the lock and drops reentrant calls.
	 * 
	 * @param level
	 *                  The severity of the report.
	 * @param msg
	 *                  One or more lines of report text. Blank lines will be
	 *                  treated exactly like any others.
	 * @return <code>true</code> if the message was written.
	 */
	private boolean print(Level level, String msg) {

		synchronized (lock) {

			// Check that the file is open.

			if (out == null) {
				return false;
			}

			// Check the severity of the report.

			if (level.compareTo(maxLevel.getValue()) > 0) {
				return false;
			}

			// Drop reentrant calls to avoid blocking.

			if (reporting) {
				return false;
			}
			reporting = true;

			try {

				// Check the maximum size.

				int maxsize = maxSize.getValue();
				// Long arithmetic keeps large limits exact: 2048 MB is 2147483648 bytes, past the
				// int range. A limit of 0 or less disables rotation. The check runs before
				// writing, so the file can exceed the limit by one message.
				if (maxsize > 0 && file.length() >= maxsize * 1024L * 1024L) {

					// Replace the current log file.

					out.close();
					out = null;

					File backup = new File(file.getParentFile(), file.getName() + ".bak");
					// Only one backup is kept; the previous one is discarded first.
					backup.delete();
					if (!file.renameTo(backup)) {
						reporter.error(null, "Can't backup log file to %s", backup);
						// out is already null here, so logging stays off until the file is
						// reopened.
						return false;
					}

					// Start with a new file.

					try {

						FileOutputStream oStream = new FileOutputStream(file, true);
						out = new PrintWriter(oStream);
						lastDate = "";
					} catch (FileNotFoundException ex) {
						reporter.error(null, "Can't open log file %s", Exceptions.getMessage(ex));
						return false;
					}
				}

				// Set the formatting options for this message.

				long now = System.currentTimeMillis();
				logDate(now);
				// Produces a prefix such as "14:03:07: " or, with both options, "14:03:07.042:
				// WARN  "; %-5s pads every level tag to five characters.
				String fmt = "%1$tH:%1$tM:%1$tS";
				if (includeMillis) {
					fmt += ".%1$tL";
				}
				fmt += ":";
				if (includeLevel) {
					fmt += " %2$-5s";
				}
				fmt += " ";
				// The prefix is formatted once and reused for every line of the message.
				fmt = String.format(fmt, now, level);

				// Log the entry.

				String[] lines = msg.split("\n");
				for (int i = 0; i < lines.length; i++) {
					out.println(fmt + lines[i]);
				}

				// Did we successfully write the data out?

				return checkOk();
			} finally {
				// The flag is cleared on every exit, including the early returns and exceptions
				// above.
				reporting = false;
			}
		}
	}

	public boolean fatal(String format, Object... args) {

		return print(Level.FATAL, String.format(format, args));
	}

	public boolean fatal(Throwable cause, String format, Object... args) {

		// Holding the lock across the message and the stack trace keeps another thread's output
		// from interleaving with them.
		synchronized (lock) {

			if (out == null) {
				return false;
			}
			if (Level.FATAL.compareTo(maxLevel.getValue()) > 0) {
				return false;
			}
			if (!print(Level.FATAL, String.format(format, args))) {
				return false;
			}
			// The trace goes to the same file and is checked separately, but it is not counted in
			// the size check made by print.
			cause.printStackTrace(out);
			return checkOk();
		}
	}

	public void error(String helpId, String format, Object... args) {

		// helpId is not written to the file.
		print(Level.ERROR, String.format(format, args));
	}

	public void warn(String helpId, String format, Object... args) {

		print(Level.WARN, String.format(format, args));
	}

	public void info(String helpId, String format, Object... args) {

		print(Level.INFO, String.format(format, args));
	}

	public void trace(String helpId, String format, Object... args) {

		print(Level.TRACE, String.format(format, args));
	}

	public boolean debug(String format, Object... args) {

		print(Level.DEBUG, String.format(format, args));
		return true;
	}

	/**
	 * Nothing to clear; the log file is left as it is.
	 */
	public void clear() {
		// Ignore
	}
}
