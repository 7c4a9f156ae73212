package uk.co.norrotec.thread;

/**
 * A stoppable thread, which can be exited from any context.
 * 
 * @see StoppableThreadGroup
 */
public class ExitableThread extends Thread {
    
    private boolean exiting = false;
    
    public ExitableThread(ThreadGroup group, Runnable target) {
        super(group, target);
    }
    
    public ExitableThread(ThreadGroup group, String name) {
        super(group, name);
    }

    /**
     * Exits the current thread by throwing a {@code
     * ThreadExitException} that forces it to unwind itself before
     * exiting.  Typically used from within a {@code catch} block
     * when an exception occurs.
     * 
     * @see ThreadExitException
     */
    public static void exitThread(Throwable e) {
        // Unchecked, so it can be thrown from any method without a throws clause. It unwinds up to
        // the thread's run method and then reaches the group's uncaughtException.
        throw new ThreadExitException(e);
    }

    /**
     * Exits the current thread if the {@code stopped} flag is set in
     * the current {@code StoppableThreadGroup}.  Normally invoked at
     * regular intervals in each thread.
     * 
     * @see ThreadExitException
     */
    public static void exitThreadIfStopped() {
        Thread thread = Thread.currentThread();
        ThreadGroup group = thread.getThreadGroup();
        // Threads in any other kind of group never exit here.
        if (group instanceof StoppableThreadGroup) {
            StoppableThreadGroup g = (StoppableThreadGroup) group;
            if (g.isStopped())
            {
        	// A stop requested by stopAll is reported with a new ThreadDeath as the wrapped cause.
        	exitThread(new ThreadDeath());
            }
        }
    }
}
