package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;
import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.util.Logger;

/**
 * Transport for frames checked by CRC or LRC.
 */

public abstract class FrameTransport
    implements ModbusTransport
{

    /** Milliseconds to wait for the first byte. */

    private int initialTimeout = 1000;

    /**
     * Milliseconds to wait between bytes, ten times TcpTransport's default.
     */
    private int interByteTimeout = 100;

    /**
     * Create encoded frame with header and trailer.
     *
     * @param	msg		Modbus message with unencoded fields
     * @return		complete frame with encoded fields, as bytes
     */

    protected abstract byte[] encodeFrame(ModbusPacket msg);

    /**
     * Read frame, validate header and trailer, and create Modbus message.
     *
     * @param	frame		entire frame as bytes
     * @param	start		offset of frame in <code>frame</code>
     * @param	length		number of bytes in frame
     * @param	trusted		true for request, false for response
     */

    protected abstract ModbusPacket decodeFrame(byte[] frame, int start,
	    int length, boolean trusted)
	throws ModbusException;

    /**
     * Write a message to the connection.
     *
     * @param	conn		connection to write to
     * @param	msg		message to write
     * @exception	IOException
     *		on network problems
     * @exception	ModbusException
     *		if connection not open
     */

    public final void writeMessage(Connection conn, ModbusPacket msg)
	    throws IOException, ModbusException
    {
	if (conn == null)
	    throw new ModbusException(10, "Connection not open");
	byte[] buffer = encodeFrame(msg);
	conn.write(buffer, 0, buffer.length);
    }

    /**
     * Read a message from the connection.
     *
     * @param	conn		connection to read from
     * @param	log		log for debug messages
     * @param	request		true for request, false for response
     * @exception	InterruptedIOException
     *		on I/O timeout before anything was read
     * @exception	ModbusException
     *		on bad message
     */

    public final ModbusPacket readMessage(Connection conn, Logger log,
	    boolean request)
	throws InterruptedIOException, ModbusException
    {
	byte[] buffer = new byte[260];
	// endm[k] is the buffer offset reached after k reads, with endm[0] = 0. Each read adds at
	// least one byte, so endm[count] >= count and the array never needs more slots than the buffer
	// has bytes.
	int[] endm = new int[buffer.length];
	ModbusException ex = null;
	int count = 0;

	endm[0] = 0;
	while (true)
	{
	    assert (count < endm.length);
	    assert (endm[count] >= count);
	    // A full buffer ends reading, and the last decode error is then thrown.
	    if (endm[count] >= buffer.length)
		break;
	    int timeout = count == 0 ? initialTimeout : interByteTimeout;
	    try
	    {
		int bytes = conn.read(buffer, endm[count],
			    buffer.length - endm[count],
			    timeout, count == 0);
		assert (bytes > 0);
		assert (count + 1 < endm.length);
		endm[count + 1] = endm[count] + bytes;
		++count;
	    }
	    catch (InterruptedIOException iex)
	    {
		// A timeout after data has arrived ends the message and reports the last decode error. A
		// timeout before any byte propagates unchanged.
		if (ex != null || count != 0)
		    break;
		throw iex;
	    }
	    assert (count < endm.length);
	    assert (endm[count] >= count);

	    // Try decoding from each read boundary, earliest first.

	    for (int start = 0; start < count; start++)
		try
		{
		    ModbusPacket msg = decodeFrame(buffer,endm[start],endm[count] - endm[start], request);
		    if (start != 0)
			ModbusPacket.logIncomingDiscard(log, "Invalid CRC/LRC", buffer, 0, endm[start]);
		    return (msg);
		}
		catch(ModbusException mex)
		{
		    ex = mex;
		}
	}
	// This fallback applies only when no decode was ever attempted.
	if (ex == null)
	    ex = new ModbusException(11, "Invalid CRC/LRC");
	if (count != 0)
	    ModbusPacket.logIncomingDiscard(log, ex.getExplanation(), buffer, 0, endm[count]);
	throw (ex);
    }

    /**
     * Check if connection is open.
     *
     * @return	always false
     */

    public final boolean isOpen()
    {
	return false;
    }

    /**
     * Set number of milliseconds to wait for first response byte.
     *
     * @param	millis		number of milliseconds
     */

    public final void setInitialTimeout(int millis)
    {
	initialTimeout = millis;
    }

    /**
     * Set number of milliseconds to wait between response bytes.
     *
     * @param	millis		number of milliseconds
     */

    public final void setInterByteTimeout(int millis)
    {
	interByteTimeout = millis;
    }

}
