/*
 * Acts as a Connection with no peer: writes are dropped, nothing is ever available, and every
 * non-empty read waits for the time-out and then reports it.
 */
package uk.co.norrotec.connection;

import java.io.InterruptedIOException;

public final class IdleConnection implements Connection {
    public final int read(byte[] bytes, int offset, int count,
    int timeout, boolean firstTime) {
        if (count == 0) {
            return 0;
        }
        try {
            // An interrupt only cuts the wait short; the read still ends by reporting a time-out.
            Thread.sleep(timeout);
        }
        catch (InterruptedException e) {
            // ignore
        }
        throw rethrow(new InterruptedIOException());
    }

    public final void write(byte[] bytes, int offset, int length) {
        // do nothing
    }

    public final int readAvailable(byte[] bytes) {
        return 0;
    }

    public final void close() {
        // do nothing
    }

//--------------------------------------------------------------------
// Throw a checked exception without declaring it
//--------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T {
        throw (T)thrown;
    }

}
