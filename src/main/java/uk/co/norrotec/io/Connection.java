package uk.co.norrotec.io;

import java.io.IOException;

/**
 * A two-way byte connection to a peer: a socket, a datagram socket or a serial port.
 * 
 * A connection may be opened, used, closed and opened again. Reading and writing may go on at the
 * same time on two threads, and close() may be called from any thread; one read and one write at a
 * time.
 */
public interface Connection {

	/**
	 * Opens the connection, if it is not already open.
	 * 
	 * @throws IOException
	 *             if the connection can't be opened
	 */
	void open() throws IOException;

	/**
	 * @return true if the connection is open
	 */
	boolean isOpen();

	/**
	 * Reads at least one byte, waiting for the first for at most timeoutMillis.
	 * 
	 * @param buffer
	 *            the place to put the received data
	 * @param offset
	 *            the offset within the buffer of the first byte
	 * @param length
	 *            the most bytes to read
	 * @param timeoutMillis
	 *            the longest wait for the first byte
	 * @param first
	 *            true when this read waits for the first byte of a message
	 * @return the number of bytes read, or 0 if length is 0
	 * @throws HInterruptedIOException
	 *             the timeout was exceeded
	 * @throws HEOFException
	 *             the connection is closed
	 * @throws InterruptedException
	 *             the thread was interrupted
	 */
	int read(byte[] buffer, int offset, int length, int timeoutMillis, boolean first)
			throws IOException, InterruptedException;

	/**
	 * Writes bytes to the peer.
	 * 
	 * @throws IOException
	 *             if they can't be written
	 */
	void write(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * @return the System.nanoTime() of the latest read
	 */
	long getTimeLastRead();

	/**
	 * @return the System.nanoTime() of the latest write
	 */
	long getTimeLastWrite();

	/**
	 * Waits until any data written has been sent, as a serial port's tcdrain does.
	 */
	void drain();

	/**
	 * Discards any data received and not yet read, as a serial port's input flush does.
	 */
	void flush();

	/**
	 * Closes the connection. Closing a closed connection does nothing.
	 */
	void close();

	/**
	 * @return the name of the connection, for messages
	 */
	String getName();

	/**
	 * Sets the name of the connection; null or empty for the default name.
	 */
	void setName(String name);
}
