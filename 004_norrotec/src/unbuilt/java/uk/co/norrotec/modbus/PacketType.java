package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;

/**
 * Packet format interface
 */
public interface PacketType {
	/**
	 * Set maximum allowed protocol data unit (PDU) size.
	 * 
	 * @param maxPdu maximum size of PDU in bytes
	 */
	public void setMaxPdu (int maxPdu);

	/**
	 * Set whether to allow longer than standard messages.
	 * 
	 * @param allowLongMessages true to allow, false to disallow
	 */
	public void setAllowLongMessages (boolean allowLongMessages);

	/**
	 * Send a message over a connection.
	 * The message is formatted according to the concrete packet type.
	 * 
	 * @param connection connection to which message is written
	 * @param msg message to send
	 * @param tracer for tracing
	 * @throws IOException if a communication error occurs
	 * @throws InterruptedException if interrupted while write operation is blocked
	 */
	public void send (Connection connection, ModbusMessage msg, Tracer tracer)
		throws IOException, InterruptedException;

	/**
	 * Receive a request over a connection.
	 * Bytes are read and interpreted as a request
	 * according to the concrete packet type;
	 * if the message is a valid request, it is returned.
	 * If the message is valid but is a response,
	 * it is discarded and the call
	 * blocks until a request is received.
	 * Bad messages are indicated by exceptions.
	 * 
	 * @param connection connection from which data is read
	 * @param tracer for tracing
	 * @param counters performance counters to be updated (may be null)
	 * @return the request message
	 * @throws InterruptedIOException if read times out
	 * @throws IOException if a communication error occurs (e.g. connection closed)
	 * @throws InterruptedException if interrupted while waiting to read
	 */
	public ModbusMessage receiveRequest (Connection connection, Tracer tracer,
		ModbusCounters counters)
		throws InterruptedIOException, IOException, InterruptedException;

	/**
	 * Receive a response over a connection.
	 * Bytes are read and interpreted as a response
	 * according to the concrete packet type.
	 * Bad messages are indicated by exceptions.
	 * 
	 * @param connection connection from which data is read
	 * @param tracer for tracing
	 * @param counters performance counters to be updated (may be null)
	 * @return the response message
	 * @throws InterruptedIOException if read times out
	 * @throws IOException if a communication error occurs (e.g. connection closed)
	 * @throws InterruptedException if interrupted while waiting to read
	 */
	public ModbusMessage receiveResponse (Connection connection, Tracer tracer,
		ModbusCounters counters)
		throws InterruptedIOException, IOException, InterruptedException;

	/**
	 * Receive a message over a connection (either request or response).
	 * Bytes are read and interpreted according to the concrete packet type.
	 * Bad messages are indicated by exceptions.
	 * 
	 * @param connection connection from which data is read
	 * @param tracer for tracing
	 * @param counters performance counters to be updated (may be null)
	 * @return the message
	 * @throws InterruptedIOException if read times out
	 * @throws IOException if a communication error occurs (e.g. connection closed)
	 * @throws InterruptedException if interrupted while waiting to read
	 */
	public ModbusMessage receive (Connection connection, Tracer tracer,
		ModbusCounters counters)
		throws InterruptedIOException, IOException, InterruptedException;

	/**
	 * Check whether packet format supports transaction identifiers.
	 * 
	 * @return true if format contains transaction identifiers
	 */
	public boolean hasTransactionIds();

	/**
	 * Set the end-of-message timeout.
	 * This is the time to wait for further bytes of a message
	 * after the first bytes have been received.
	 * 
	 * @param timeout the end-of-message timeout
	 */
	public void setEomTimeout (int timeout);

	/**
	 * Set the initial read timeout.
	 * This is the time to wait for the first bytes of a message.
	 * 
	 * @param timeout the initial timeout
	 */
	public void setTimeout (int timeout);
}
