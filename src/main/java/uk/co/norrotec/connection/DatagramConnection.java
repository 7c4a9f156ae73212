/*
 * Adapts a DatagramSocket to the Connection interface so that each received datagram is served as
 * a stream of bytes. read fetches a new datagram only when firstTime is true. Otherwise read, like
 * readAvailable, hands out the bytes still left in the shared buffer, tracked by offset and
 * length. write sends each call as one datagram to remoteAddress, which is fixed for a connected
 * socket and otherwise follows the sender of the latest datagram. Every method is synchronized on
 * the instance, so the buffer state changes one call at a time.
 */
package uk.co.norrotec.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

public final class DatagramConnection implements Connection {
    /**
     * DatagramSocket.receive cuts any longer datagram to this many bytes.
     */
    private static final int MESSAGE_SIZE = 2000;

    private DatagramSocket socket;
    private byte[] buffer;
    /**
     * offset is the next unread position in buffer and length is the count of bytes still unread;
     * each receive resets both.
     */
    private int offset;
    private int length;
    private SocketAddress remoteAddress;

//--------------------------------------------------------------------
// Constructor
//
// The remote address is taken from the socket if it is connected;
// otherwise it is taken from the packets received.
//--------------------------------------------------------------------

    public DatagramConnection(DatagramSocket socket) {
        this.socket = socket;
        this.buffer = new byte[MESSAGE_SIZE];
        this.offset = 0;
        this.length = 0;
        // This is null for an unconnected socket until the first datagram arrives, so write fails
        // with "Not connected" before then.
        remoteAddress = socket.getRemoteSocketAddress();
    }

//--------------------------------------------------------------------
// Read function
//--------------------------------------------------------------------

    public final synchronized int read(byte[] bytes, int offset, int count,
    int timeout, boolean firstTime) {
        try {
            DatagramSocket socket = this.socket;
            if (socket == null) {
                throw new EOFException("Connection closed");
            }
            if (count == 0) {
                return 0;
            }
            // Receiving overwrites the buffer, so any bytes left from the previous datagram are
            // dropped. Empty datagrams are skipped, and the loop waits again with the same
            // time-out.
            while (firstTime) {
                DatagramPacket packet = new DatagramPacket(buffer, MESSAGE_SIZE);
                socket.setSoTimeout(timeout);
                socket.receive(packet);
                if (!socket.isConnected()) {
                    remoteAddress = packet.getSocketAddress();
                }
                this.offset = packet.getOffset();
                length = packet.getLength();
                if (length > 0) {
                    break;
                }
            }
            // With firstTime false and nothing left, the call reports a time-out. For example, a
            // 10-byte datagram read with count 4 yields 4 bytes, then 4 on the next call, then 2,
            // and then this exception.
            if (length == 0) {
                throw new InterruptedIOException();
            }
            if (count > length) {
                count = length;
            }
            System.arraycopy(buffer, this.offset, bytes, offset, count);
            this.offset += count;
            length -= count;
            return count;
        }
        catch (IOException e) {
            // A receive time-out arrives as SocketTimeoutException, a subclass of
            // InterruptedIOException, so callers still see its type after rethrow.
            throw rethrow(e);
        }
    }

//--------------------------------------------------------------------
// Write function
//--------------------------------------------------------------------

    public final synchronized void write(byte[] bytes, int offset, int length)
    throws IOException {
        DatagramSocket socket = this.socket;
        if (socket == null) {
            throw new EOFException("Connection closed");
        }
        if (remoteAddress == null) {
            throw new IOException("Not connected");
        }
        DatagramPacket packet =
            new DatagramPacket(bytes, offset, length, remoteAddress);
        socket.send(packet);
    }

//--------------------------------------------------------------------
// Read whatever is available
//--------------------------------------------------------------------

    public final synchronized int readAvailable(byte[] bytes) {
        if (length > 0) {
            int c = length;
            if (c > bytes.length) {
                c = bytes.length;
            }
            System.arraycopy(buffer, offset, bytes, 0, c);
            offset += c;
            length -= c;
            return c;
        }
        else {
            return 0;
        }
    }

//--------------------------------------------------------------------
// Close the connection
//--------------------------------------------------------------------

    public final synchronized void close() {
        DatagramSocket socket = this.socket;
        this.socket = null;
        if (socket != null) {
            socket.close();
        }
    }

//--------------------------------------------------------------------
// Throw a checked exception without declaring it
//--------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T {
        // Type inference picks an unchecked T at each call site, so checked exceptions leave
        // without being declared. The return type only lets callers write throw rethrow(e) so the
        // compiler sees the path end.
        throw (T)thrown;
    }

}
