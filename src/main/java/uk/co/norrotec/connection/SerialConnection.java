/*
 * Drives a javax.comm SerialPort as a Connection. Reads are built from the port's receive time-out
 * and available(), and writes can raise RTS around each transmission. The constructor checks that
 * the driver supports receive time-outs, opens both streams and applies the stored flow-control
 * mode. read and write then need port, input and output to be non-null; close clears them, so
 * later calls report a closed connection. flowControl is shared between setFlowControl, which
 * configures the port, and write, which drives RTS itself only in FLOW_RTS mode.
 */
package uk.co.norrotec.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.comm.SerialPort;

import uk.co.norrotec.modbus.Monitor;

public final class SerialConnection implements Connection {
    /**
     * FLOW_NONE holds RTS high and FLOW_TURNAROUND holds it low. FLOW_HARDWARE leaves RTS/CTS
     * handshaking to the driver, and FLOW_RTS raises RTS only while write is sending.
     */
    private static final int FLOW_NONE = 0;
    private static final int FLOW_TURNAROUND = 1;
    private static final int FLOW_HARDWARE = 2;
    private static final int FLOW_RTS = 3;

    private SerialPort port;
    private InputStream input;
    private OutputStream output;
    private int flowControl = FLOW_NONE;

//--------------------------------------------------------------------
// Constructor
//--------------------------------------------------------------------

    public SerialConnection(SerialPort port) throws IOException {
        try {
            input = null;                   // in case of failure below
            output = null;

            this.port = port;

            //-- Check that receive timeout is available

            try {
                // Receive time-out support is required because read's wait for the first byte
                // depends on it. Any failure here closes the port before it is reported.
                port.enableReceiveTimeout(10);
                if (!port.isReceiveTimeoutEnabled()) {
                    throw new IOException("Useless serial driver: "
                        + "receive timeout not supported");
                }
            }
            catch (Exception e) {
                close();
                throw new IOException("Useless serial driver: "
                    + Monitor.describe(e));
            }
            // The time-out stays off until read sets one for a call.
            port.disableReceiveTimeout();

            input = port.getInputStream();
            if (input == null) {
                close();
                throw new IOException("Port isn't readable");
            }

            output = port.getOutputStream();
            if (output == null) {
                close();
                throw new IOException("Port isn't writable");
            }

            // Applies the initial FLOW_NONE, which raises RTS.
            setFlowControl(flowControl);
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }

//--------------------------------------------------------------------
// Set the port parameters
//--------------------------------------------------------------------

    public final synchronized void setParams(int baudRate, int dataBits,
        int stopBits, int parity) throws IOException {
        // After close, the call does nothing instead of failing.
        if (port == null) {
            return;
        }

        try {
            port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
        }
        catch (Exception e) {
            if (e instanceof IOException) {
                throw rethrow(e);
            }
            // Driver exceptions that are not IOExceptions are wrapped with the original as cause
            // and then thrown unchecked.
            IOException ioex =
                new IOException("Can't set serial port parameters");
            ioex.initCause(e);
            throw rethrow(ioex);
        }
    }

//--------------------------------------------------------------------
// Set the RTS flag
//--------------------------------------------------------------------

    private synchronized void setRts(boolean value) {
        // Only write calls this, in FLOW_RTS mode; errors come out the same way as in setParams.
        if (port == null) {
            return;
        }

        try {
            port.setRTS(value);
        }
        catch (Exception e) {
            if (e instanceof IOException) {
                throw rethrow(e);
            }
            IOException ioex =
                new IOException("Can't set serial port parameters");
            ioex.initCause(e);
            throw rethrow(ioex);
        }
    }

//--------------------------------------------------------------------
// Set flow control
//--------------------------------------------------------------------

    public final synchronized void setFlowControl(int flowControl) {
        // With port null, only the field is updated.
        if (port != null) {
            try {
                if (flowControl == FLOW_HARDWARE) {
                    port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN
                        | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                }
                else {
                    port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    // An unrecognised value still turns driver flow control off but leaves RTS as
                    // it was.
                    if (flowControl == FLOW_NONE
                    || flowControl == FLOW_TURNAROUND) {
                        port.setRTS(flowControl == FLOW_NONE);
                    }
                    else if (flowControl == FLOW_RTS) {
                        port.setRTS(false);
                    }
                }
            }
            catch (Exception e) {
                // Failures are ignored unless the mode is FLOW_HARDWARE or FLOW_RTS. Those two
                // modes propagate the error before the field is assigned, so the old mode stays
                // recorded.
                if (flowControl == FLOW_HARDWARE
                || flowControl == FLOW_RTS) {
                    if (e instanceof IOException) {
                        throw rethrow(e);
                    }
                    IOException ioex = new IOException("Can't set RTS");
                    ioex.initCause(e);
                    throw rethrow(ioex);
                }
            }
        }

        this.flowControl = flowControl;
    }

//--------------------------------------------------------------------
// Write function
//--------------------------------------------------------------------

    public final synchronized void write(byte[] bytes, int offset, int length) {
        try {
            OutputStream output = this.output;
            if (output == null || port == null) {
                throw new EOFException("Connection closed");
            }
            // RTS goes up before the bytes are written and comes down only once they should have
            // left the line.
            final boolean driveRts = flowControl == FLOW_RTS;
            if (driveRts) {
                setRts(true);
            }
            long startTime = System.currentTimeMillis();
            output.write(bytes, offset, length);
            try {
                output.flush();
            }
            catch (IOException e) {
                // ignore
            }

            if (driveRts) {
                long endTime = System.currentTimeMillis();

                //-- Wait until characters have been transmitted

                long delay = endTime - startTime;
                // Counts the bits each character takes on the wire: a start bit, the data bits,
                // the stop-bit value and one parity bit unless parity is off.
                int charBits = 1             // start bit
                    + port.getDataBits()
                    + port.getStopBits()
                    + (port.getParity() == SerialPort.PARITY_NONE ? 0 : 1);
                // Suppose the port reports 8 data bits, 1 stop bit and no parity. Then charBits is
                // 10, so at 9600 baud each byte takes about 1.04 ms, and 20 bytes give a tTime of
                // 20 ms after truncation. If write and flush took 5 ms, the thread sleeps 15 ms
                // before lowering RTS.
                long tTime = (long)(length * (charBits * 1000.0 / port.getBaudRate()));
                if (delay < tTime) {
                    try {
                        Thread.sleep(tTime - delay);
                    }
                    catch (InterruptedException e) {
                        // ignore
                    }
                }
                setRts(false);
            }
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }

//--------------------------------------------------------------------
// Read function
//--------------------------------------------------------------------

    public final synchronized int read(byte[] bytes, int offset, int count,
    int timeout, boolean firstTime) {
        try {
            InputStream input = this.input;
            if (port == null || input == null) {
                throw new EOFException("Connection closed");
            }
            if (count == 0) {
                return 0;
            }
            int transferred = 0;
            // A non-zero timeout makes the first byte a blocking wait. A return of -1 from this
            // read is reported as a time-out. If enabling the time-out fails, the wait uses
            // whatever setting the port already has.
            if (timeout != 0) {
                try {
                    port.enableReceiveTimeout(timeout);
                }
                catch (Exception e) {
                    // ignore
                }
                int c = input.read();
                if (c < 0) {
                    throw new InterruptedIOException();
                }
                bytes[offset++] = (byte)c;
                transferred = 1;
                if (--count == 0) {
                    return transferred;
                }
            }

            // After the first byte, or straight away when timeout is 0, only bytes already
            // buffered are taken, so the call does not block again. For example, count 8 with 3
            // bytes waiting after the first byte returns 4. With timeout 0 and nothing waiting, it
            // returns 0.
            port.disableReceiveTimeout();
            // Errors in this stage are dropped, and the bytes already stored are still counted in
            // the result.
            try {
                int available = input.available();
                if (available == 0) {
                    return transferred;
                }
                if (available > count) {
                    available = count;
                }
                int c = input.read(bytes, offset, available);
                if (c > 0) {
                    transferred += c;
                }
            }
            catch (IOException e) {
                // ignore
            }
            return transferred;
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }

//--------------------------------------------------------------------
// Read whatever is available
//--------------------------------------------------------------------

    public final synchronized int readAvailable(byte[] bytes) {
        // Copies at most bytes.length buffered bytes to the start of bytes without blocking. A
        // closed port, end of stream or any error each give 0.
        InputStream input = this.input;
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
        // Driver flow control is turned off first, with errors ignored, so the port close still
        // goes ahead. Nulling the fields makes later reads and writes throw EOFException and makes
        // readAvailable return 0.
        if (port != null) {
            try {
                port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            }
            catch (Exception e) {
                // ignore
            }
            port.close();
            input = null;
            output = null;
            port = null;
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

}
