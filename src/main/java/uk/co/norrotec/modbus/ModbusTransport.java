package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;
import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.util.Logger;

/**
 * Interface for classes which write and read Modbus messages
 * over a connection.
 */
public interface ModbusTransport
{
	/**
	 * Write a message to a connection.
	 * 
	 * @param connection	the connection to write to
	 * @param message	the message to write
	 * @throws IOException
	 * @throws ModbusException
	 */
	public abstract void writeMessage (Connection connection,
		ModbusPacket message) throws IOException, ModbusException;

	/**
	 * Read a message.
	 * 
	 * @param connection		the connection to read from
	 * @param log				the logger to write into
	 * @param request			true if the message being received is
	 * 		(or is expected to be) a request. False if it's expected
	 * 		to be a response
	 * @return					the message read from the connection
	 * @throws InterruptedIOException
	 * @throws ModbusException
	 */
	public abstract ModbusPacket readMessage (Connection connection,
		Logger log, boolean request) throws InterruptedIOException,
			ModbusException;
	
	/**
	 * Reports whether this transport is open.
	 */
	public abstract boolean isOpen ();

	/**
	 * Set number of milliseconds to wait for the first response byte.
	 */
	public abstract void setInitialTimeout (int millis);

	/**
	 * Set number of milliseconds to wait between response bytes.
	 */
	public abstract void setInterByteTimeout (int millis);
}
