package uk.co.norrotec.event;

import java.awt.EventQueue;

/**
 * Checks on the thread that calls a method. Swing state must only be touched on the AWT event
 * dispatch thread, and blocking work must stay off it: a call on the wrong thread throws
 * IllegalStateException.
 */
public class Event {

    private Event() {
    }


    public static void checkIsEventDispatchThread() {

        if (!EventQueue.isDispatchThread())
            throw new IllegalStateException(
                "Not on the event dispatch thread: " + Thread.currentThread().getName());
    }


    public static void checkIsNotEventDispatchThread() {

        if (EventQueue.isDispatchThread())
            throw new IllegalStateException("On the event dispatch thread");
    }
}
