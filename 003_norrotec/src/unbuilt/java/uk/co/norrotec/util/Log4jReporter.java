/*
 * Adapts Reporter calls to a log4j Logger, sending each level to the logger method of the same
 * severity, with warning mapped to warn. Help ids are dropped, and multi-line messages are
 * flattened to one line before logging.
 */
package uk.co.norrotec.util;

import org.apache.log4j.Logger;

public class Log4jReporter implements Reporter {

    private final Logger logger;

    /**
     * Splits on "\n" and rejoins with ": ", so "Can't open\nfile.txt" logs as "Can't open:
     * file.txt". String.split drops trailing empty strings, so a trailing newline disappears, and
     * a null message throws NullPointerException.
     */
    private String joinLines(String msg) {
        final String[] lines = msg.split("\n");
        String joined = "";
        for (int i = 0; i < lines.length; i++) {
            if (i != 0)
                joined += ": ";
            joined += lines[i];
        }
        return joined;
    }

    public Log4jReporter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void fatal(String text) {
        logger.fatal(joinLines(text));
    }

    @Override
    public void fatal(String text, Throwable ex) {
        logger.fatal(joinLines(text), ex);
    }

    @Override
    public void error(String helpId, String text) {
        logger.error(joinLines(text));
    }

    @Override
    public void warning(String helpId, String text) {
        logger.warn(joinLines(text));
    }

    @Override
    public void info(String helpId, String text) {
        logger.info(joinLines(text));
    }

    @Override
    public void debug(String text) {
        logger.debug(joinLines(text));
    }

    @Override
    public void debug(String text, Throwable ex) {
        logger.debug(joinLines(text), ex);
    }

    @Override
    public void trace(String text) {
        logger.trace(joinLines(text));
    }

    @Override
    public void clear() {
        // There's no way to clear a Log4j logger.
    }
}
