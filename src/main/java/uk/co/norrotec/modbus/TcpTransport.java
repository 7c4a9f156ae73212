package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;
import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.util.Logger;

/**
 * Implementation of the Modbus TCP/IP transport mechanism.
 * Messages are framed with a Modbus Application Protocol (MBAP) header.
 */

public final class TcpTransport
    implements ModbusTransport
{
    /**
     * Both timeouts are in milliseconds.
     */
    private int initialTimeout = 1000;
    private int interByteTimeout = 10;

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
	byte[] bytes = msg.getData();
	// The frame is an 8-byte header followed by the data. Bytes 0-1 hold the transaction id, 2-3
	// the protocol id, 4-5 the length, 6 the slave and 7 the function code. For example, 4 data
	// bytes give a 12-byte buffer.
	byte[] buffer = new byte[bytes.length + 8];

	int trans = msg.getTransactionId();
	// The transaction id is sent high byte first, and only its low 16 bits go on the wire.
	buffer[0] = (byte) (trans >> 8);
	buffer[1] = (byte) trans;

	// protocol
	buffer[2] = 0;
	// The protocol id is always sent as zero, and readMessage never checks it.
	buffer[3] = 0;

	// length
	trans = bytes.length + 2;
	// The length field counts the slave and function bytes as well as the data, hence the +2. For
	// example, 4 data bytes give a length of 6.
	buffer[4] = (byte) (trans >> 8);
	buffer[5] = (byte) trans;
	
	// Slave and function are each cut to their low 8 bits.
	buffer[6] = (byte) msg.getSlave();
	buffer[7] = (byte) msg.getFunction();
	System.arraycopy(bytes, 0, buffer, 8, bytes.length);

	// The whole frame goes out in one write call.
	conn.write(buffer, 0, buffer.length);
    }

    /**
     * Read all bytes of the Modbus message.
     *
     * @param	conn		connection to read from
     * @param	log		log for debugging
     * @param	buffer		array to read into
     * @param	start		start offset in array
     * @param	length		number of bytes expected
     * @param	first		true for first read on connection
     * @exception	InterruptedIOException
     *		on I/O timeout before any bytes read
     * @exception	ModbusException
     *		if only some bytes are read before timeout
     */

    private void readFully(Connection conn, Logger log, byte[] buffer,
	    int start, int length, boolean first)
	throws InterruptedIOException, ModbusException
    {
	try
	{
	    // Only the first read uses the initial timeout. Every later read, including further reads
	    // within this call, uses the inter-byte timeout.
	    while (length > 0)
	    {
		int count =
		    conn.read(buffer, start, length,
			first ? initialTimeout : interByteTimeout,
			first);
		start += count;
		length -= count;
		first = false;
	    }
	}
	catch (InterruptedIOException ex)
	{
	    // A timeout before any byte arrived is rethrown unchanged, so the caller sees "no
	    // message". Once some bytes have arrived, a timeout becomes an incomplete-message error
	    // instead.
	    if (first)
		throw ex;

	    // Log incomplete message before throwing exception.
	    ModbusPacket.logIncomingDiscard(log, "Incomplete message",
		    buffer, 0, start);
	    // start is an offset into the whole buffer, so for the body read the count includes the 8
	    // header bytes.
	    throw new ModbusException(11,
		    "Incomplete message: " + start + " bytes");
	}
    }

    /**
     * Read a message from the connection.
     *
     * @param	conn		connection to read from
     * @param	log		log for debugging
     * @param	request		true for request, false for response
     * @exception	InterruptedIOException
     *		on I/O timeout before anything was read
     * @exception	ModbusException
     *		on bad message or connection not open
     */
    
    public final ModbusPacket readMessage(Connection conn, Logger log,
	    boolean request)
	throws InterruptedIOException, ModbusException
    {
	if (conn == null)
	    throw new ModbusException(10, "Connection not open");
	// maximum data length plus MBAP header
	byte[] buffer = new byte[264];
	// The header is read first so that its length field decides how many more bytes to read.
	readFully(conn, log, buffer, 0, 8, true);
	int trans = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
	int length = ((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF);
	int slave = buffer[6] & 0xFF;
	int function = buffer[7] & 0xFF;
	// The length must cover at least the slave and function bytes. It may add at most 256 data
	// bytes, which is what the 264-byte buffer allows for.
	if (length < 2 || length - 2 > 256)
	{
	    // Log bad message header to allow diagnostics
	    // when subsequent bytes are garbage too.
	    ModbusPacket.logIncomingDiscard(log,
		    "Invalid length " + length, buffer, 0, 8);
	    throw new ModbusException(11,
		    "Invalid packet length: " + length);
	}
	length -= 2;
	// A length of exactly 2 means a function code with no data, so no further read is made.
	if (length > 0)
	    readFully(conn, log, buffer, 8, length, false);
	ModbusPacket r;
	// A response is treated as an exception response only when the function's high bit is set and
	// at least one data byte is present. That first data byte is the exception code.
	if (request)
	    r = new ModbusRequest(slave, function, trans);
	else if ((function & 0x80) != 0 && length > 0)
	    r = new ExceptionResponse(slave, function, trans,
			buffer[8] & 0xFF);
	else
	    r = new ModbusResponse(slave, function, trans);
	r.writeBytes(buffer, 8, length);
	return r;
    }

    /**
     * Check if connection is open.
     *
     * @return	always true
     */

    public final boolean isOpen()
    {
	return true;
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
