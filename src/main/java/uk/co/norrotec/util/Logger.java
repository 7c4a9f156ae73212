package uk.co.norrotec.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides dated logging of messages. Messages can be filtered by level.
 */

public class Logger
{
    private LogLevel level;
    /**
     * Numeric copy of level, kept in step by setLevel.
     */
    private int levelValue;

    private final DateFormat timeFormat;

    // Constructor: initialise the level and the time format

    public Logger()
    {
	setLevel(LogLevel.INFO);
	// SimpleDateFormat is not thread-safe. It is used only inside the synchronized
	// writeTimestamped.
	timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    }

    /**
     * Return the current log level.
     */

    public final LogLevel getLevel()
    {
	return level;
    }

    /**
     * Set the log level.
     */

    public final void setLevel(final LogLevel value)
    {
	level = value;
	levelValue = value.getValue();
    }

    /**
     * Write the string. Subclasses may override this method to implement the
     * desired behaviour.
     */

    protected void write(final String msg)
    {
	System.out.println(msg);
    }

    /**
     * Prefix a timestamp to the supplied string. Synchronised so that
     * messages are properly serialised.
     */

    private synchronized void writeTimestamped(final String msg)
    {
	final long time = System.currentTimeMillis();
	final String dateStr = timeFormat.format(new Date(time));
	// write runs under the lock, so an overriding write sees one message at a time.
	write(dateStr + ": " + msg);
    }

    /**
     * Write a timestamped message if the current level permits it.
     */

    public final void log(final String msg)
    {
	// Writes only when the level value is at most 700 (CONFIG). At the default INFO (800), nothing
	// is written.
	if (levelValue <= LogLevel.CONFIG.getValue())
	    writeTimestamped(msg);
    }
}
