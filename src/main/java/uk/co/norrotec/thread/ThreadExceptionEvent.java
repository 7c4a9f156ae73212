package uk.co.norrotec.thread;

import java.util.EventObject;

/**
 * Enables {@code ThreadExceptionListeners} to record the details of a
 * thread exception.
 * 
 * @see ThreadExceptionListener
 */
public final class ThreadExceptionEvent extends EventObject {

    /**
     * Original exception.
     */
    private Throwable exception;

    /**
     * Creates a new {@code ThreadExceptionEvent}.
     * 
     * @param group
     *            the thread group in which the exception occurred
     * @param thread
     *            the thread on which the exception occurred
     * @param ex
     *            the exception that occurred
     */
    public ThreadExceptionEvent(ThreadGroup group, Thread thread,
            Throwable ex) {
        // The event source is the thread group. The thread argument is not stored, so listeners
        // get only the group and the exception.
        super(group);
        this.exception = ex;
    }

    /**
     * Returns the original thread exception.
     * 
     * @return the exception
     */
    public final Throwable getException() {
        return exception;
    }

}
