package uk.co.norrotec.io;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import uk.co.norrotec.util.Reporter;

/**
 * A UDP socket.
 * 
 * A UdpConnection is a connection that uses a UDP socket.
 * 
 * If the remote host is specified in the constructor, the open() method must
 * be used before the connection can be used. If not, the socket is bound to
 * the local host/port in the constructor and is ready for use.
 * 
 * Two threads must not read on the connection at the same time, or write on the
 * connection at the same time.
 * 
 * Except for getName() and setName(), two threads must not perform read/write
 * type operations on a single UdpConnection object at the same time.
 * 
 * Reads and writes are thread-safe with respect to opening and closing.
 * 
 * A read is not thread-safe with respect to another read or write.
 * 
 * A write is not thread-safe with respect to another read or write.
 */
public class UdpConnection implements Connection {
	/**
	 * Datagrams longer than 2000 bytes are truncated to this size by DatagramPacket, and the
	 * excess is lost.
	 */
	private static final int BUFSIZE = 2000; /* read buffer size */

	/* Constructor parameters - not changed from construction time */
	private final String remoteHost; /* remote address for connect */
	private final int remotePort; /* remote port for connect */
	private final String localHost; /* local address for bind, or null */
	private final int localPort; /* local port for bind, or 0 */
	private final Reporter reporter; /* diagnostic reporter */

	/* Volatile - accessed by multiple threads */
	private volatile DatagramSocket socket; /* if closed, null */
	private volatile long timeLastRead; /* last time read from socket */
	private volatile long timeLastWrite; /* last time written to socket */

	/* Used by reads */
	private final byte[] recvBuf; /* for received packets */
	/**
	 * recvOffset and recvLength describe the unread rest of the last packet in recvBuf. A
	 * non-blocking read returns data only from here.
	 */
	private int recvOffset; /* offset of next data to read */
	private int recvLength; /* number of bytes available */

	/**
	 * This is null until open() connects or, when unconnected, until the first packet arrives.
	 * write() throws IllegalStateException while it is null.
	 */
	private SocketAddress remoteAddress; /* address for output packets */

	private final Object readLock = new Object(); /* reads/opens/closes */
	private final Object writeLock = new Object(); /* writes/opens/closes */

	private String name = null; /* user-specified name */

	/**
	 * Constructs a UdpConnection and binds to a local host/port.
	 * 
	 * The UDP connection is not bound to a remote address/port. Output packets
	 * will be sent to the remote address/port from which the last input packet
	 * came. If no input packet has come, no output packets can be sent.
	 * 
	 * @param localHost
	 *            the local interface to bind to, or empty string for all
	 * 
	 * @param localPort
	 *            the local port to bind to
	 * 
	 * @param reporter
	 *            the diagnostic reporter to use
	 */
	public UdpConnection(String localHost, int localPort, Reporter reporter)
			throws IOException {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		// A null remoteHost marks the listening form. open() throws IllegalStateException for it,
		// so once closed it cannot be reopened.
		this.remoteHost = null;
		this.remotePort = 0;
		this.localHost = localHost;
		this.localPort = localPort;
		this.reporter = reporter;

		try {
			// localHost must not be null here. The empty string binds all interfaces.
			if (!localHost.equals("")) {
				socket = new DatagramSocket(localPort, InetAddress
						.getByName(localHost));
			} else {
				socket = new DatagramSocket(localPort);
			}
		} catch (BindException ex) {
			if (localHost.equals(""))
				throw new HIOException("I113", "Can't listen on port "
						+ localPort);
			else
				throw new HIOException("I114", "Can't listen on interface '"
						+ localHost + "' port " + localPort);
		} catch (UnknownHostException ex) {
			throw new HIOException("I115", "Unknown host: " + localHost);
		}

		if (socket.isClosed())
			throw new IllegalArgumentException("Socket is closed");
		recvBuf = new byte[BUFSIZE];
		recvOffset = 0;
		recvLength = 0;
		// A DatagramSocket is created unconnected.
		// So then remoteAddress starts as null
		remoteAddress = socket.getRemoteSocketAddress();
		timeLastRead = timeLastWrite = System.nanoTime();
	}

	/**
	 * Constructs a UdpConnection to a remote host/port. The open() method must
	 * be used before it can be used.
	 * 
	 * If "localHost" is null or the empty string, a local host is not bound,
	 * and localPort should be specified as 0.
	 * 
	 * If localPort is 0, then a local port is not bound.
	 * 
	 * @param remoteHost
	 *            the remote host
	 * 
	 * @param remotePort
	 *            the remote port
	 * 
	 * @param localHost
	 *            Either null, or the local interface to bind to.
	 * 
	 * @param localPort
	 *            the local port to bind to, or 0.
	 * 
	 * @param reporter
	 *            the diagnostic reporter to use
	 */
	public UdpConnection(String remoteHost, int remotePort, String localHost,
			int localPort, Reporter reporter) {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.reporter = reporter;
		// An empty local host is treated like null, so open() binds to the wildcard address.
		if (localHost != null && localHost.equals(""))
			localHost = null;
		this.localHost = localHost;
		this.localPort = localPort;
		socket = null;
		recvBuf = new byte[BUFSIZE];
		timeLastRead = timeLastWrite = System.nanoTime();
	}

	/**
	 * Binds the datagram socket to a local port, and connects it to the remote
	 * address and port.
	 * 
	 * In this class, this method should only be used for the client end.
	 * 
	 * If the connection is already open, it is closed first
	 * 
	 * @exception IllegalStateException
	 *                Host/port were not specified in the constructor
	 */
	@Override
	public void open() throws IOException {
		if (remoteHost == null)
			throw new IllegalStateException("Host/port not specified");

		synchronized (readLock) {
		synchronized (writeLock) {
			// The old socket is closed first when reopening, and leftover packet data is discarded
			// below.
			if (socket != null) {
				socket.close();
				socket = null;
			}

			try {
				InetAddress address = localHost == null ? null : 
					InetAddress.getByName(localHost);
				// If binding fails, socket stays null, so isOpen() is false after the throw.
				socket = new DatagramSocket(new InetSocketAddress(address, 
						localPort));
			} catch (UnknownHostException ex) {
				throw new HIOException("I111", "Unknown local host: "
						+ localHost);
			} catch (IOException ex) {
				throw new HIOException("I112", "Can't bind to port "
						+ localPort + ": " + ex.getMessage());
			}
			try {
				// A connected DatagramSocket only exchanges packets with this address, so
				// remoteAddress is fixed for the session.
				socket.connect(InetAddress.getByName(remoteHost), remotePort);
			} catch (UnknownHostException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I115", "Unknown host: " + remoteHost);
			}

			recvOffset = 0;
			recvLength = 0;
			remoteAddress = socket.getRemoteSocketAddress();
		}}

		timeLastRead = timeLastWrite = System.nanoTime();
		reporter.info(null, "Started UDP to %s", getName());
	}

	/**
	 * Determines whether the socket connection is open.
	 * 
	 * @return true if the socket connection is open, otherwise false
	 */
	@Override
	public boolean isOpen() {
		return socket != null;
	}

	/**
	 * Returns the time of the latest read operation.
	 * 
	 * The time is as the System.nanoTime() method. Note this isn't always in
	 * order of execution - use System.nanoTime operations to take differences.
	 * Also note that nanoTime doesn't necessarily give the same result on
	 * different threads unless the clocks are synchronised.
	 * 
	 * @return the latest read time
	 */
	@Override
	public long getTimeLastRead() {
		return timeLastRead;
	}

	/**
	 * Returns the time of the latest write operation.
	 * 
	 * The time is as the System.nanoTime() method. Note this isn't always in
	 * order of execution - use System.nanoTime operations to take differences.
	 * Also note that Java's nanoTime doesn't necessarily give the same result
	 * on different threads unless the clocks are synchronised.
	 * 
	 * @return the latest write time
	 */
	@Override
	public long getTimeLastWrite() {
		return timeLastWrite;
	}

	/**
	 * Throw a HEOFException when a closed connection is detected.
	 */
	private void throwConnectionClosed() throws HEOFException {
		throw new HEOFException("I100", "UDP " + getName() + " closed");
	}

	/**
	 * Fills a buffer from a UDP socket.
	 * 
	 * This method can only be used from one thread at a time.
	 * 
	 * When data is received the reader is given data up to the end of the
	 * packet, or until the request length is filled. If part of a packet is
	 * unread then it is available to a following non-blocking read; a blocking
	 * read discards it when the next packet is received.
	 * 
	 * If the connection is closed before or during the read the read operation
	 * is terminated, but it isn't guaranteed to be terminated immediately the
	 * connection is closed.
	 * 
	 * @param buffer
	 *            the place to put the received data
	 * 
	 * @param offset
	 *            the offset of the first byte to write
	 * 
	 * @param length
	 *            the number of bytes to read
	 * 
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * 
	 * @param block
	 *            If true, wait until the timeout has been exceeded or a
	 *            packet is received. If false, only return data remaining
	 *            from the last received packet.
	 * 
	 * @return The number of bytes read, or 0 if length is 0.
	 * 
	 * @exception HInterruptedIOException
	 *            a timeout occurred, or no data was available
	 * 
	 * @exception InterruptedException
	 *            thread was interrupted during the read
	 * 
	 * @exception HEOFException
	 *            the connection has been closed
	 */
	@Override
	public int read(byte[] buffer, int offset, int length, int timeoutMillis,
			boolean block) throws IOException, InterruptedException {
		if (length == 0)
			return 0;

		if (block) {
			/*
			 * Wait for a packet in slices of at most 200ms, until the
			 * timeout expires.
			 */

			long startTime = System.nanoTime();
			while (true) {
				if (Thread.interrupted())
					throw new InterruptedException();
				synchronized (readLock) {
					if (socket == null)
						throwConnectionClosed();

					// Remaining time in whole milliseconds. For example, a timeout of 500 with 350
					// ms gone gives 150, and a timeout of 1000 with 100 ms gone gives 900, capped
					// to 200 below.
					int remaining = timeoutMillis
							- (int) ((System.nanoTime() - startTime) / 1000000l);
					// Only a negative remaining times out. A remaining of exactly 0 becomes 1,
					// because setSoTimeout(0) would wait forever, so a timeout of 0 still gets one
					// 1 ms attempt.
					if (remaining < 0)
						throw new HInterruptedIOException("I120", "Timed out");
					if (remaining == 0)
						remaining = 1;
					else if (remaining > 200)
						remaining = 200;

					socket.setSoTimeout(remaining);

					try {
						// Each received packet overwrites recvBuf, so any unread part of the
						// previous packet is discarded.
						DatagramPacket packet = new DatagramPacket(recvBuf,
								BUFSIZE);
						socket.receive(packet);

						// An unconnected socket replies to whoever sent the latest packet.
						if (!socket.isConnected())
							remoteAddress = packet.getSocketAddress();
						recvOffset = packet.getOffset();
						recvLength = packet.getLength();
						// Empty datagrams are ignored and the wait continues.
						if (recvLength > 0)
							break;
					} catch (SocketTimeoutException ex) {
						// continue trying until HInterruptedIOException
					} catch (PortUnreachableException ex) {
						// The socket is closed and nulled, so later calls report the connection as
						// closed.
						socket.close();
						socket = null;
						throw new HIOException("I124", "UDP port unreachable");
					}
				}

				Thread.sleep(1); // give other threads a chance!
			}
		}

		/*
		 * Return data from the current packet, up to the requested length.
		 */

		if (recvLength == 0)
			throw new HInterruptedIOException("I120", "Timed out");

		// A non-blocking read with nothing left times out. For example, a length of 100 with 30
		// bytes left returns 30, and the next non-blocking read then finds recvLength 0 and times
		// out.
		if (length > recvLength)
			length = recvLength;

		System.arraycopy(recvBuf, recvOffset, buffer, offset, length);

		// Advancing past the consumed bytes lets a later non-blocking read continue from here.
		recvOffset += length;
		recvLength -= length;
		timeLastRead = System.nanoTime();

		return length;
	}

	/**
	 * Writes a buffer to the UDP socket.
	 * 
	 * This method can only be used from one thread at a time.
	 * 
	 * @param buffer
	 *            the data to write
	 * 
	 * @param offset
	 *            the offset within the array of the data to be written
	 * 
	 * @param length
	 *            the number of bytes to write
	 */
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {

		synchronized (writeLock) {
			if (socket == null)
				throwConnectionClosed();

			// An unconnected socket has nowhere to send until a packet has been received.
			if (remoteAddress == null)
				throw new IllegalStateException("Not connected");

			DatagramPacket packet = new DatagramPacket(buffer, offset, length,
					remoteAddress);

			try {
				socket.send(packet);
				timeLastWrite = System.nanoTime();
			} catch (PortUnreachableException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I124", "UDP port unreachable");
			}
		}
	}

	/* does nothing in this class */
	@Override
	public void drain() {
	}

	/* does nothing in this class */
	@Override
	public void flush() {
	}

	/**
	 * Closes the connection. After this, the connection can be reopened if
	 * desired.
	 */
	@Override
	public void close() {
		synchronized (readLock) {
		synchronized (writeLock) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
				}
				socket = null;
				reporter.info(null, "Stopped UDP to %s", getName());
			}
		}}
	}

	/**
	 * Returns the name of the socket connection.
	 * 
	 * The name is the name that the user specified for the socket connection
	 * or, if a name was not specified, the name of the connection in
	 * human-readable form.
	 * 
	 * The following priority of names is used:
	 * 
	 * 1. An explicit name set up with setName().
	 * 
	 * 2. A name made from the remote host:port given in the constructor.
	 * 
	 * 3. The remote address, if the socket is open and a remote address is
	 * known.
	 * 
	 * 4. The empty string.
	 * 
	 * @return the name
	 */
	@Override
	public String getName() {
		if (name != null && !name.equals(""))
			return name;

		if (remoteHost != null)
			return remoteHost + ":" + remotePort;

		// In the listening form this gives the address of the latest sender.
		if (socket != null && remoteAddress != null)
			return remoteAddress.toString();

		return "";
	}

	/**
	 * Sets the connection name.
	 * 
	 * The connection name is fixed and does not change as the connection is
	 * opened and closed. A null or empty name means no explicit name.
	 * 
	 * @param name
	 *            the name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}
}
