/*
 * Records reporter calls in memory and replays them later, in the same order, onto another
 * reporter. Each Reporter method stores one entry holding its level, help id, message and
 * throwable, and dump turns each entry back into the call that made it. dump leaves the buffer
 * intact, so dumping twice repeats every entry until clear empties it.
 */
package uk.co.norrotec.util;

import java.util.ArrayList;

public class BufferReporter implements Reporter {

    /**
     * helpId is set only for ERROR, WARNING and INFO entries, and t only by the throwable
     * overloads of fatal and debug; the other fields stay null.
     */
    private static class Entry {
        ReporterLevel level;
        String msg;
        String helpId;
        Throwable t;

        private Entry(ReporterLevel level, String helpId,
                String msg, Throwable t) {
            this.level = level;
            this.helpId = helpId;
            this.msg = msg;
            this.t = t;
        }
    }

    private ArrayList<Entry> entries = new ArrayList<>();

    public void dump(Reporter reporter) {
        for (Entry e : entries) {
            // There is no default branch, so an entry whose level matches no case is skipped
            // silently.
            switch (e.level) {
            case FATAL:
                // A null throwable picks the one-argument overload, so an entry from fatal(msg)
                // replays as fatal(msg), not as fatal(msg, null).
                if (e.t == null)
                    reporter.fatal(e.msg);
                else
                    reporter.fatal(e.msg, e.t);
                break;

            case ERROR:
                reporter.error(e.helpId, e.msg);
                break;

            case WARNING:
                reporter.warning(e.helpId, e.msg);
                break;

            case INFO:
                reporter.info(e.helpId, e.msg);
                break;

            case DEBUG:
                if (e.t == null)
                    reporter.debug(e.msg);
                else
                    reporter.debug(e.msg, e.t);
                break;

            case TRACE:
                reporter.trace(e.msg);
                break;
            }
        }
    }

    private void buffer(ReporterLevel level, String helpId,
            String msg, Throwable t) {
        // Entries accumulate without limit until clear is called.
        entries.add(new Entry(level, helpId, msg, t));
    }

    // *** Implementing the Reporter interface

    @Override
    public void fatal(String msg) {
        buffer(ReporterLevel.FATAL, null, msg, null);
    }

    @Override
    public void error(String helpId, String msg) {
        buffer(ReporterLevel.ERROR, helpId, msg, null);
    }

    @Override
    public void debug(String msg) {
        buffer(ReporterLevel.DEBUG, null, msg, null);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public void fatal(String msg, Throwable t) {
        buffer(ReporterLevel.FATAL, null, msg, t);
    }

    @Override
    public void warning(String helpId, String msg) {
        buffer(ReporterLevel.WARNING, helpId, msg, null);
    }

    @Override
    public void info(String helpId, String msg) {
        buffer(ReporterLevel.INFO, helpId, msg, null);
    }

    @Override
    public void debug(String msg, Throwable t) {
        buffer(ReporterLevel.DEBUG, null, msg, t);
    }

    @Override
    public void trace(String msg) {
        buffer(ReporterLevel.TRACE, null, msg, null);
    }
}
