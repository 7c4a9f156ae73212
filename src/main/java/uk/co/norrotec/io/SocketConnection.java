package uk.co.norrotec.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import uk.co.norrotec.util.DummyReporter;
import uk.co.norrotec.util.Reporter;

/**
 * An internet socket.
 * 
 * A SocketConnection (socket connection) is a connection that uses an internet
 * socket connection.
 * 
 * If a socket object is provided in the constructor, the socket connection is
 * already open. If not, open() must be used to open it before it can be used.
 * 
 * Reading, opening, flushing and closing may happen concurrently on different
 * threads. For example, if a thread is waiting for incoming data (within a read
 * call), another thread may close the socket.
 * 
 * Two threads cannot be reading on the connection at the same time, or writing
 * on the connection at the same time.
 * 
 * Except for getName() and setName(), two threads must not perform read/write
 * type operations on a single SocketConnection object at the same time.
 * 
 * Reads and writes are thread-safe with respect to opening and closing.
 * 
 * A read is not thread-safe with respect to another read or write.
 * 
 * A write is not thread-safe with respect to another read or write.
 */

public class SocketConnection implements Connection {
	/* Constructor parameters - not changed from construction time */
	private final String remoteHost; /* remote address for connect */
	private final int remotePort; /* remote port for connect */
	private final String localHost; /* local address for bind, or null */
	private final int localPort; /* local port for bind (0 for any) */
	private final Reporter reporter; /* diagnostic reporter */

	/* Volatile - accessed by multiple threads */
	private volatile Socket socket; /* if closed, null */
	private volatile long timeLastRead; /* last time read from socket */
	private volatile long timeLastWrite; /* last time written to socket */

	/* Used by reads */
	private InputStream input; /* socket input stream */

	/* Used by writes */
	private OutputStream output; /* socket output stream */

	private final Object readLock = new Object(); /* reads/opens/closes */
	private final Object writeLock = new Object(); /* writes/opens/closes */

	private String name = null; /* user-specified name */

	/**
	 * Constructs a connection to a socket.
	 * 
	 * A reporter is required for this constructor.
	 * 
	 * @param socket
	 *            an open socket to use
	 * 
	 * @param reporter
	 *            the diagnostic reporter to use
	 */
	public SocketConnection(Socket socket, Reporter reporter)
			throws IOException {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.localHost = null;
		this.localPort = 0;
		this.socket = socket;
		this.reporter = reporter;
		// Only a connected, unclosed socket is accepted, because the streams are taken from it at
		// once below.
		if (!socket.isConnected())
			throw new IllegalArgumentException("Socket is not connected");
		if (socket.isClosed())
			throw new IllegalArgumentException("Socket is closed");
		// Filling remoteHost from the socket makes getName() report the peer as address:port. It
		// also lets open() later connect to that same address and port from an unbound local port.
		this.remoteHost = socket.getInetAddress().getHostAddress().toString();
		this.remotePort = socket.getPort();
		// Nagle's algorithm is disabled so each write is sent without waiting to coalesce, which
		// is why flush() does nothing.
		socket.setTcpNoDelay(true);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		// Both times start at construction, so idle time measured from them counts from when the
		// connection was made.
		timeLastRead = timeLastWrite = System.nanoTime();
	}

	/**
	 * Constructs a connection to a socket with a dummy reporter.
	 * 
	 * @param socket
	 *            an open socket to use
	 */
	public SocketConnection(Socket socket) throws IOException {
		this(socket, new DummyReporter());
	}

	/**
	 * Constructs a connection to a socket.
	 * 
	 * The open() method must be used to open the connection, before it can be
	 * used.
	 * 
	 * If localHost is null or the empty string, a local address is not bound,
	 * and localPort should be specified as 0.
	 * 
	 * If localPort is 0, then a local port is not bound.
	 * 
	 * A reporter is required for this constructor.
	 * 
	 * @param remoteHost
	 *            the remote host
	 * 
	 * @param remotePort
	 *            the remote port
	 * 
	 * @param localHost
	 *            the local interface to bind to, or null
	 * 
	 * @param localPort
	 *            the local port to bind to, or 0
	 * 
	 * @param reporter
	 *            the diagnostic reporter to use
	 */
	public SocketConnection(String remoteHost, int remotePort,
			String localHost, int localPort, Reporter reporter) {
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
		input = null;
		output = null;
		timeLastRead = timeLastWrite = System.nanoTime();
	}

	/**
	 * Opens the socket connection.
	 * 
	 * If the connection is already open, it is closed first.
	 * 
	 * @throws IllegalStateException
	 *             If host/port were not specified in the constructor
	 */
	@Override
	public void open() throws IOException {
		if (remoteHost == null)
			throw new IllegalStateException("Host/port not specified");
		reporter.trace(null, "Connecting to %s", getName());

		// Both locks are taken, always read then write, so no read or write is using the streams
		// while the socket and streams are replaced. close() takes them in the same order.
		synchronized (readLock) {
		synchronized (writeLock) {
			// An open connection is closed before reopening. close() re-enters the locks already
			// held here.
			if (socket != null)
				close();

			socket = new Socket();
			try {
				// A null address with port 0 binds to any local interface and an ephemeral port.
				InetAddress address = localHost == null ? null : 
					InetAddress.getByName(localHost);
				socket.bind(new InetSocketAddress(address, localPort));
			} catch (UnknownHostException ex) {
				// Each caught failure closes and nulls the new socket, so isOpen() is false after
				// open() throws.
				quietClose();
				throw new HIOException("I111", "Unknown local host: "
						+ localHost);
			} catch (IOException ex) {
				quietClose();
				throw new HIOException("I112", "Can't bind to port "
						+ localPort + ": " + ex.getMessage());
			}
			try {
				// Connecting is bounded to 10000 ms. A slower peer ends in SocketTimeoutException,
				// reported as I123.
				socket.connect(new InetSocketAddress(remoteHost, remotePort), 
						10000);
				socket.setTcpNoDelay(true);
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (UnknownHostException ex) {
				quietClose();
				throw new HIOException("I115", "Unknown host: " + remoteHost);
			} catch (SocketTimeoutException ex) {
				quietClose();
				throw new HIOException("I123", "Can't connect to host '" +
						remoteHost + "' port " + remotePort + ": " +
						ex.getMessage());
			} catch (ConnectException ex) {
				quietClose();
				throw new HIOException("I122", "Can't connect to host '" +
						remoteHost + "' port " + remotePort + ": " +
						ex.getMessage());
			} catch (NoRouteToHostException ex) {
				quietClose();
				throw new HIOException("I123", "Can't connect to host '" +
						remoteHost + "': " +
						ex.getMessage());
			} catch (IOException ex) {
				quietClose();
				throw ex;
			}
			// Times restart on each open, so a reopened connection does not look idle from its
			// previous session.
			timeLastRead = timeLastWrite = System.nanoTime();
		}}

		reporter.info(null, "Opened connection to %s", getName());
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
	 * Writes a buffer to the socket.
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

		IOException failure;
		synchronized (writeLock) {

			// Writing when not open, including after a failed open(), reports end of file rather
			// than failing on a null stream.
			if (socket == null)
				throw new HEOFException("I100", "Connection " + getName()
						+ " not open");

			try {
				output.write(buffer, offset, length);
				timeLastWrite = System.nanoTime();
				return;
			} catch (IOException ex) {
				failure = ex;
			}
		}
		// Any write failure closes the connection, so later reads and writes report it as not
		// open. close() takes readLock before writeLock, so it is called after writeLock is
		// released. A reset from the peer is reported as end of file, and other errors are
		// rethrown unchanged.
		close();
		if ("Connection reset".equals(failure.getMessage()))
			throw new HEOFException("I100", "Connection " + getName() + " reset");
		throw failure;
	}

	/**
	 * Reads from the socket.
	 * 
	 * This method can only be used from one thread at a time.
	 * 
	 * If the connection is closed before or during the read the call is
	 * terminated, but it isn't guaranteed to be terminated immediately the
	 * connection is closed.
	 * 
	 * @param buffer
	 *            the place to put the received data
	 * 
	 * @param offset
	 *            the offset within the array of where data is to be put
	 * 
	 * @param length
	 *            the number of bytes to read
	 * 
	 * @param timeoutMillis
	 *            the maximum number of milliseconds before the read should
	 *            return
	 * 
	 * @param block
	 *            not used by this class
	 * 
	 * @return The number of bytes read, or 0 if length is 0.
	 * 
	 * @exception HInterruptedIOException
	 *                the timeout was exceeded
	 * 
	 * @exception InterruptedException
	 *                thread was interrupted during the read
	 * 
	 * @exception HEOFException
	 *                the connection has been closed
	 */
	@Override
	public int read(byte[] buffer, int offset, int length, int timeoutMillis,
			boolean block) throws IOException, InterruptedException {
		// A zero length returns at once, without checking that the connection is open or the
		// timeout.
		if (length == 0)
			return 0;

		long startTime = System.nanoTime();
		while (true) {
			if (Thread.interrupted())
				throw new InterruptedException();
			synchronized (readLock) {
				if (socket == null)
					throw new HEOFException("I100", "Connection " + getName()
							+ " not open");

				// Remaining time in whole milliseconds. For example, a timeout of 500 with 350 ms
				// gone gives 150, and a timeout of 1000 with 100 ms gone gives 900, which is
				// capped to 200 below.
				int remaining = timeoutMillis
						- (int) ((System.nanoTime() - startTime) / 1000000l);
				// A timeout of 0 or less times out before any byte is read. This guard also means
				// setSoTimeout never gets 0, which would wait forever.
				if (remaining <= 0)
					throw new HInterruptedIOException("I120", "Timed out");
				// Each wait is at most 200 ms because readLock is held during it. A close() on
				// another thread needs that lock, so it waits for at most one slice.
				if (remaining > 200)
					remaining = 200;
				socket.setSoTimeout(remaining);

				try {
					// The first byte waits under the socket timeout. A timeout here leaves the
					// buffer untouched and the loop retries.
					int value = input.read();
					if (value < 0) {
						close();
						throw new HEOFException("I100", "Connection "
								+ getName() + " closed by peer");
					}
					buffer[offset++] = (byte) value;
					if (--length == 0)
						return 1;

					/*
					 * After reading the first byte, we only read further
					 * bytes if they are immediately available.
					 */

					int bytesRead = 1;
					timeLastRead = System.nanoTime();
					// Later bytes are taken only from what available() reports, with a 1 ms
					// timeout as a backstop. The call returns what has already arrived rather than
					// waiting for the full length.
					socket.setSoTimeout(1);
					try {
						int available = input.available();
						if (available != 0) {
							// Clamped so the buffer is never written past offset plus the caller's
							// length.
							if (available > length)
								available = length;
							int bytes = input.read(buffer, offset,
									available);
							if (bytes > 0) {
								bytesRead += bytes;
								timeLastRead = System.nanoTime();
							}
						}
					} catch (IOException ex) {
						// no more data available: not an error
					}
					return bytesRead;

				} catch (SocketTimeoutException ex) {
					// continue trying until HInterruptedIOException
				} catch (IOException ex) {
					// A read error other than a timeout closes the connection. close() re-enters
					// readLock, already held by this thread, and then takes writeLock.
					close();
					if ("Connection reset".equals(ex.getMessage()))
						throw new HEOFException("I100", "Connection "
								+ getName() + " reset");
					throw ex;
				}
			}

			// Sleeping outside readLock lets a closing thread take the lock between slices.
			Thread.sleep(1); // give other threads a chance!
		}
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
	 * Also note that nanoTime doesn't necessarily give the same result on
	 * different threads unless the clocks are synchronised.
	 * 
	 * @return the latest write time
	 */
	@Override
	public long getTimeLastWrite() {
		return timeLastWrite;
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
	 * Closes the socket, ignoring any errors, and sets it to null.
	 */
	private void quietClose() {
		try {
			// socket becomes null even if closing throws, so isOpen() turns false either way.
			socket.close();
		} catch (Exception ex) {
		}
		socket = null;
	}

	/**
	 * Closes the connection. After this, the connection can be reopened if
	 * desired.
	 */
	@Override
	public void close() {
		synchronized (readLock) {
		synchronized (writeLock) {
			// Closing twice is harmless: only the call that finds an open socket closes it and
			// reports.
			if (socket != null) {
				quietClose();
				reporter.info(null, "Closed connection to %s", getName());
			}
		}}
	}

	/**
	 * Returns the name of the socket connection.
	 * 
	 * The name is the name that the user specified for the connection or, if a
	 * name was not specified, the name of the connection in human-readable
	 * form.
	 * 
	 * The following priority of names is used:
	 * 
	 * 1. An explicit name set up with setName().
	 * 
	 * 2. A name made from the remote host:port.
	 * 
	 * 3. The remote socket address, if the socket is open.
	 * 
	 * 4. The empty string.
	 * 
	 * @return the name
	 */
	@Override
	public String getName() {
		// An empty name counts as unset.
		if (name != null && !name.equals(""))
			return name;

		// remoteHost is non-null for connections built from a socket, so the fallbacks below only
		// serve a null remote host passed to the other constructor.
		if (remoteHost != null)
			return remoteHost + ":" + remotePort;

		if (socket != null) {
			SocketAddress address = socket.getRemoteSocketAddress();
			if (address != null)
				return address.toString();
		}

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
