/*
 * Forwards each Reporter call unchanged to every registered reporter, in the order they were
 * added, so one message can reach several outputs at once. Reporters can be added and removed
 * while in use, and a reporter added twice receives every message twice.
 */
package uk.co.norrotec.util;

import java.util.LinkedList;
import java.util.List;

public class BroadcastReporter implements Reporter {

    /**
     * A LinkedList keeps insertion order, which is the order calls are forwarded in; remove drops
     * only the first equal entry.
     */
    private final List<Reporter> reporters = new LinkedList<>();

    public void addReporter(Reporter reporter) {
        reporters.add(reporter);
    }

    public void removeReporter(Reporter reporter) {
        reporters.remove(reporter);
    }

    @Override
    public void fatal(String text) {
        for (Reporter r : reporters)
            r.fatal(text);
    }

    @Override
    public void fatal(String text, Throwable ex) {
        for (Reporter r : reporters)
            r.fatal(text, ex);
    }

    @Override
    public void error(String helpId, String text) {
        for (Reporter r : reporters)
            r.error(helpId, text);
    }

    @Override
    public void warning(String helpId, String text) {
        for (Reporter r : reporters)
            r.warning(helpId, text);
    }

    @Override
    public void info(String helpId, String text) {
        for (Reporter r : reporters)
            r.info(helpId, text);
    }


    @Override
    public void debug(String text) {
        for (Reporter r : reporters)
            r.debug(text);
    }

    @Override
    public void debug(String text, Throwable ex) {
        for (Reporter r : reporters)
            r.debug(text, ex);
    }

    @Override
    public void trace(String text) {
        for (Reporter r : reporters)
            r.trace(text);
    }

    @Override
    public void clear() {
        // Clearing is passed on like any message, so each target decides what clearing means for
        // it.
        for (Reporter r : reporters)
            r.clear();
    }
}
