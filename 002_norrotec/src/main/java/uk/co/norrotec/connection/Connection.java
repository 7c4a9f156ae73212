package uk.co.norrotec.connection;

import java.io.IOException;

public interface Connection {
    /**
     * read declares no IOException; implementations throw it unchecked instead.
     */
    public int read(byte[] bytes, int offset, int count,
        int timeout, boolean firstTime);

    public void write(byte[] bytes, int offset, int count)
        throws IOException;

    public int readAvailable(byte[] bytes);

    public void close();

}
