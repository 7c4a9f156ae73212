package uk.co.norrotec.util;

/**
 * Defines the log levels that a Logger can use. The values match those of
 * java.util.logging.Level.
 */

public final class LogLevel
{
    /**
     * Lower values are finer levels. Logger compares these numbers directly.
     */
    private final int value;

    /**
     * INFO, CONFIG and FINER are exposed. Logger defaults to INFO and tests against CONFIG.
     */
    public static final LogLevel INFO;
    public static final LogLevel CONFIG;
    public static final LogLevel FINER;

    static
    {
	new LogLevel(Integer.MAX_VALUE);
	new LogLevel(1000);
	new LogLevel(900);
	INFO = new LogLevel(800);
	CONFIG = new LogLevel(700);
	new LogLevel(500);
	FINER = new LogLevel(400);
	new LogLevel(300);
	new LogLevel(Integer.MIN_VALUE);
    }

    // Constructor

    private LogLevel(final int value)
    {
	this.value = value;
    }

    // Return the numeric value of the level

    public final int getValue()
    {
	return value;
    }
}
