package uk.co.norrotec.thread;

import uk.co.norrotec.modbus.Monitor;

/**
 * Used to exit a thread from another context, typically on exception.
 * 
 * <pre>
 * try {
 *     // ... do something risky ...
 * 
 * } catch (Throwable e) {
 *     ExitableThread.exitThread(e);
 * }
 * 
 * // ... continue ...
 * </pre>
 * 
 * The original exception {@code e} is recorded, and passed to any
 * exception listeners registered with the thread group.  The
 * exception is wrapped in a {@code ThreadExitException}, which
 * unwinds the entire stack, having the effect of exiting the
 * current thread.
 * 
 * @see ExitableThread
 */

public class ThreadExitException extends RuntimeException {

    /**
     * The exception that caused this thread to exit, if any.
     */
    private Throwable wrapped = null;

    /**
     * Creates a new exception for normal thread exit.
     */
    public ThreadExitException() {
    	 
    }
    
    /**
     * Wraps a previous exception that caused this thread to exit.
     * 
     * @param e			the cause of the exception
     */
    public ThreadExitException(Throwable e) {
        // A null cause makes this exception report a normal exit from getMessage, the same as the
        // no-argument constructor.
        wrapped = e;
    }

    /**
     * Returns the original exception that caused this thread to exit,
     * if any.
     * 
     * @return			the cause of the exception, or {@code null}
     */
    
    public final Throwable getWrapped() {
        return wrapped;
    }

    /**
     * Describes the wrapped cause through Monitor.describe, so anything reporting this exception
     * shows the original failure rather than the wrapper.
     */
    @Override
    public String getMessage() {
        if (wrapped != null)
            return Monitor.describe(wrapped);
        else
            return "Thread exited normally";
    }

}
