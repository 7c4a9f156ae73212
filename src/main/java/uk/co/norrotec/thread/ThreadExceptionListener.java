package uk.co.norrotec.thread;

import java.util.EventListener;

/**
 * Listens for exceptions on a thread, and takes action.  Listeners
 * are optionally registered with a {@code StoppableThreadGroup}.
 * 
 * @see StoppableThreadGroup#addListener(ThreadExceptionListener)
 * @see ExitableThread
 */
public interface ThreadExceptionListener extends EventListener {
    /**
     * Called on the exiting thread while the group's lock is held, once per uncaught exception,
     * including a ThreadExitException.
     */
    void onThreadException(ThreadExceptionEvent evt);
}
