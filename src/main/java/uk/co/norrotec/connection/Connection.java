package uk.co.norrotec.connection;

import java.io.IOException;
import java.io.InterruptedIOException;

public interface Connection {
    /**
     * A time-out is thrown as InterruptedIOException; implementations throw other I/O errors
     * unchecked.
     */
    public int read(byte[] bytes, int offset, int count,
        int timeout, boolean firstTime) throws InterruptedIOException;

    public void write(byte[] bytes, int offset, int count)
        throws IOException;

    public int readAvailable(byte[] bytes);

    public void close();

}
