/*
 * Wraps a TCP Socket as a Connection and also offers static helpers that give one shared event to
 * the matching listeners in a list. read waits for the first byte under the socket time-out and
 * then takes only what is already buffered. write passes bytes straight to the output stream.
 * close clears the socket and streams, so later reads and writes throw EOFException. The instance
 * methods are synchronized, so one thread at a time uses the streams.
 */
package uk.co.norrotec.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.data.IndexListener;
import uk.co.norrotec.data.IndexedEvent;
import uk.co.norrotec.data.NamedDataEvent;
import uk.co.norrotec.data.ValueListener;

public class SocketConnection implements Connection {
    private Socket socket;
    private InputStream input;
    private OutputStream output;

//--------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------

    public SocketConnection(Socket socket)
    throws IOException {
        this.socket = socket;
        // Turns off Nagle's algorithm so each short write is sent at once instead of being held
        // back to merge with later data.
        socket.setTcpNoDelay(true);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public final synchronized void write(byte[] buf, int offset, int length)
    throws IOException {
        if (output == null) {
            throw new EOFException("Connection closed");
        }
        output.write(buf, offset, length);
    }

    public final synchronized int read(byte[] buf, int offset, int length,
    int timeout, boolean firstTime) {
        try {
            Socket socket = this.socket;
            InputStream input = this.input;
            if (socket == null || input == null) {
                throw new EOFException("Connection closed");
            }
            if (length == 0) {
                return 0;
            }
            int count = 0;
            // A non-zero timeout becomes SO_TIMEOUT for the first byte, and timeout 0 skips the
            // wait entirely. Expiry raises SocketTimeoutException, an InterruptedIOException,
            // which passes through rethrow with its type kept. End of stream here means the peer
            // has closed, so it becomes EOFException rather than a time-out.
            if (timeout != 0) {
                socket.setSoTimeout(timeout);
                int c = input.read();
                if (c < 0) {
                    throw new EOFException("Connection closed");
                }
                buf[offset] = (byte)c;
                offset++;
                length--;
                count++;
                if (length == 0) {
                    return 1;
                }
            }
            // The rest is taken only up to what available() reports, so the read does not wait for
            // more, and the 1 ms time-out limits any wait. For example, length 10 with 4 bytes
            // buffered after the first byte returns 5.
            socket.setSoTimeout(1);
            try {
                int available = input.available();
                if (available == 0) {
                    return count;
                }
                if (available > length) {
                    available = length;
                }
                int c = input.read(buf, offset, available);
                if (c > 0) {
                    count += c;
                }
            }
            catch (IOException e) {
                // A failure after the first byte keeps what was already read, so that byte is not
                // lost.
                return count;
            }
            return count;
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }

//--------------------------------------------------------------------
// Read whatever is available
//--------------------------------------------------------------------

    public final synchronized int readAvailable(byte[] bytes) {
        // Copies buffered bytes to the start of bytes without blocking, capped at bytes.length. A
        // closed connection, end of stream or any error each give 0.
        if (input == null) {
            return 0;
        }

        try {
            int available = input.available();
            if (available == 0) {
                return 0;
            }
            if (available > bytes.length) {
                available = bytes.length;
            }

            int c = input.read(bytes, 0, available);
            if (c < 0) {
                return 0;
            }
            else {
                return c;
            }
        }
        catch (IOException e) {
            return 0;
        }
    }

//--------------------------------------------------------------------
// Close the connection
//
// This ensures any streams associated with the connection are closed.
//--------------------------------------------------------------------

    public final synchronized void close() {
        // The fields are cleared before the socket is closed, so later calls see a closed
        // connection even if socket.close fails; that failure is ignored.
        Socket socket = this.socket;
        this.socket = null;
        input = null;
        output = null;
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

//--------------------------------------------------------------------
// Constructor without a socket
//--------------------------------------------------------------------

    public SocketConnection() {
    }

//--------------------------------------------------------------------
// Create a NamedDataEvent if there are any value listeners
//--------------------------------------------------------------------

    public static void notifyStringListeners(List<?> listeners,
    Object source, String name) {
        if (listeners != null && listeners.size() != 0) {
            NamedDataEvent e = null;
            for (Object l : listeners) {
                if (l instanceof ValueListener) {
                    if (e == null) {
                        e = new NamedDataEvent(source, name);
                    }
                }
            }
        }
    }

//--------------------------------------------------------------------
// Send an IndexedEvent to the index listeners
//--------------------------------------------------------------------

    public static void notifyIntListeners(List<?> listeners,
    Object source, int index) {
        // The IndexedEvent is created at the first IndexListener found, and that same object goes
        // to every later IndexListener in list order. Other entries are skipped, and a null or
        // empty list creates nothing.
        if (listeners != null && listeners.size() != 0) {
            IndexedEvent e = null;
            for (Object l : listeners) {
                if (l instanceof IndexListener) {
                    if (e == null) {
                        e = new IndexedEvent(source, index);
                    }
                    ((IndexListener)l).onAdded(e);
                }
            }
        }
    }

//--------------------------------------------------------------------
// Send a DataEvent to the simple listeners
//--------------------------------------------------------------------

    public static void notifyListeners(List<?> listeners, Object source) {
        // Follows the same pattern with one DataEvent, created when first needed and shared by
        // every DataEventListener in the list.
        if (listeners != null && listeners.size() != 0) {
            DataEvent e = null;
            for (Object l : listeners) {
                if (l instanceof DataEventListener) {
                    if (e == null) {
                        e = new DataEvent(source);
                    }
                    ((DataEventListener)l).onEvent(e);
                }
            }
        }
    }

//--------------------------------------------------------------------
// Throw a checked exception without declaring it
//--------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T {
        throw (T)thrown;
    }

} // end of class
