package uk.co.norrotec.thread;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to support cooperative thread stopping, using a boolean
 * {@code stopped} flag.
 * <p>
 * To use it, create a thread group:
 * 
 * <pre>
 * StoppableThreadGroup group =
 *     new StoppableThreadGroup(&quot;name&quot;);
 * </pre>
 * 
 * Each worker thread calls {@code exitThreadIfStopped()} at regular
 * intervals.
 * 
 * <pre>
 * while (true) {
 *     ExitableThread.exitThreadIfStopped();
 *     
 *     // ... do something ...
 * }
 * </pre>
 * 
 * The {@code stopped} flag is set by calling {@code stopAll()}.
 * 
 * @see ExitableThread
 */
public final class StoppableThreadGroup extends ThreadGroup {

    /**
     * Records whether threads in this group have been stopped.
     */
    private boolean stopped = false;
    
    /**
     * Exception listeners for threads in this thread group.
     * 
     * @see ThreadExceptionListener
     */
    private List listeners = null;

    private static StoppableThreadGroup instance = null;
    
    /**
     * Creates a new thread group in which all threads will be stoppable.
     * 
     * @param name			the name of this thread group
     */
    public StoppableThreadGroup(String name) {
        super(name);
    }

    /**
     * Stops all threads in this thread group and all child groups.  For
     * this to work, the {@code isStopped()} method must be called
     * within each thread.
     */
    public final synchronized void stopAll() {
        // Set before interrupting, so a thread woken by the interrupt already sees true when it
        // calls isStopped.
        stopped = true;

        // Interrupt all threads in this group to force them to check 
        // the stopped flag.
        interrupt();

        // Recursively stop any child thread groups.
        ThreadGroup[] kids = new ThreadGroup[this.activeGroupCount()];
        // Only direct children are listed here; each stoppable child stops its own children
        // through stopAll. Slots the array has but enumerate leaves unfilled stay null and fail
        // the instanceof test.
        this.enumerate(kids, false);
        for (int i = 0; i < kids.length; ++i) {
            if (kids[i] instanceof StoppableThreadGroup) {
                StoppableThreadGroup g = (StoppableThreadGroup) kids[i];
                g.stopAll();
            }
        }
    }

    /**
     * Tests whether this thread group has been stopped.
     * 
     * @return				{@code true} if this thread group has been stopped
     */
    public final synchronized boolean isStopped() {
        // Synchronized so a worker thread sees the flag written by stopAll on another thread.
        return stopped;
    }

    
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // Listeners hear about every uncaught exception, including a ThreadExitException from a
        // normal or stopped exit.
        notifyListeners(thread, ex);
        
        // A ThreadExitException is the intended way out of a thread, so it skips the default
        // handler, which would print a stack trace.
        if (!(ex instanceof ThreadExitException)) {
            super.uncaughtException(thread, ex);
        }
    }
    
    /**
     * Adds an exception listener for threads in this thread group.
     * 
     * @param listener          the listener to add
     */
    public final synchronized void addListener(ThreadExceptionListener listener) {
        // Created lazily; notifyListeners treats null as having no listeners.
        if (listeners == null) {
            listeners = new LinkedList();
        }
        listeners.add(listener);
    }

    private synchronized void notifyListeners(Thread thread, Throwable ex) {
        if (listeners == null) {
            return;
        }
        // Listeners run in the order they were added, while this group's lock is held, so
        // addListener and isStopped on other threads wait until they finish.
        ThreadExceptionEvent evt = new ThreadExceptionEvent(this, thread, ex);
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ThreadExceptionListener listener =
                (ThreadExceptionListener) it.next();
            listener.onThreadException(evt);
        }
    }

}
