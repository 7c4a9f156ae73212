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

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Reporter;

/**
 * A connection to another program, via a socket.
 */
public class SocketConnection implements Connection {
	
	/** Name of the target host, or null if not specified */
	private final String remoteHost;
	
	/** Port of the target host, or 0 if not specified */
	private final int remotePort;
	
	/** Name of the local host, or null for default interface */
	private final String localHost;
	
	/** Local port, or 0 for any port */
	private final int localPort;
	
	/** Where to send events about the connection, possibly null */
	private final Reporter reporter;
	
	/** The connection, or null if not open */
	private volatile Socket socket;
	
	/** Stream to read from socket */
	private InputStream input;
	
	/** Stream to write to socket */
	private OutputStream output;
	
	/** For synchronisation */
	private final Object lock = new Object();
	
	/** Display name identifying this port, possibly null */
	private String name = null;
	
	/**
	 * Create an instance to represent an open connection.
	 * Intended to be called by server code.  The socket must be connected.
	 * 
	 * @param socket The open connection
	 * @param reporter Where to send messages, or null
	 * 
	 * @throws IOException if the socket can't be set up
	 */
	public SocketConnection(Socket socket, Reporter reporter)
	throws IOException {
		this.socket = socket;
		this.reporter = reporter;
		// The connected and closed checks run before any socket option or stream is touched, so a
		// bad socket fails with IllegalArgumentException rather than an IOException.
		if (! socket.isConnected())
			throw new IllegalArgumentException("Socket is not connected");
		if (socket.isClosed())
			throw new IllegalArgumentException("Socket is closed");
		
		// Accepted sockets record the peer as a numeric address and port, so getName() reports
		// host:port and open() finds a non-null remoteHost.
		remoteHost = socket.getInetAddress().getHostAddress().toString();
		remotePort = socket.getPort();
		localHost = null;
		localPort = 0;
		
		// Nagle's algorithm is disabled so small writes go out at once instead of being held back
		// for coalescing.
		socket.setTcpNoDelay(true);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}
	
	/**
	 * Create an instance to represent an open connection.
	 * Intended to be called by server code.  The socket must be connected.
	 * 
	 * @param socket The open connection
	 */
	public SocketConnection(Socket socket)
	throws IOException {
		this(socket, null);
	}

	/**
	 * Create an instance to make outgoing calls.
	 * The connection is not actually opened at this point.
	 * 
	 * @param remoteHost Name of the other program's host, or null
	 * @param remotePort Port on the other host
	 * @param localHost Name of the network interface to use, or null for default
	 * @param localPort Port to use locally, or 0 for any
	 * @param reporter Where to send messages, or null
	 */
	public SocketConnection(
	String remoteHost, int remotePort, String localHost, int localPort,
	Reporter reporter) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.reporter = reporter;
		// An empty interface name means the same as null: bind to the wildcard address.
		if (localHost != null && localHost.equals(""))
			localHost = null;
		this.localHost = localHost;
		this.localPort = localPort;
		
		socket = null;
		input = null;
		output = null;
	}

	public void open() throws IOException {
		if (remoteHost == null)
			throw new IllegalStateException("Host/port not specified");
		if (reporter != null) {
			reporter.info(null,
				"Connecting to host " + remoteHost +
				" port " + remotePort + " ..."
			);
		}
		synchronized (lock) {
			// Reopening replaces any current socket, closing the old one first so its port is
			// released.
			if (socket != null)
				socket.close();
			socket = new Socket();
			
			try {
				InetAddress addr =
					localHost == null ? null : InetAddress.getByName(localHost);
				// Binding before connect lets the caller choose the local interface and port; a
				// null address means the wildcard address and port 0 means any free port.
				socket.bind(new InetSocketAddress(addr, localPort));
			}
			catch (UnknownHostException ex) {
				// Every failure path closes and nulls the socket, so isOpen() reports false and a
				// later open() starts afresh.
				socket.close();
				socket = null;
				throw new HIOException("I111", "Unknown local host: " + localHost);
			}
			catch (IOException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I112",
					"Can't bind to port " + localPort + ": " + ex.getMessage());
			}
			
			try {
				// Waits at most 10000 ms; a timeout arrives as SocketTimeoutException.
				socket.connect(new InetSocketAddress(remoteHost, remotePort), 10000);
				socket.setTcpNoDelay(true);
				input = socket.getInputStream();
				output = socket.getOutputStream();
			}
			catch (UnknownHostException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I115", "Unknown host: " + remoteHost);
			}
			catch (SocketTimeoutException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I123", "Can't connect to host '"
					+ remoteHost + "' port " + remotePort + ": " + ex.getMessage()
				);
			}
			catch (ConnectException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I122", "Can't connect to host '"
					+ remoteHost + "' port " + remotePort + ": " + ex.getMessage()
				);
			}
			catch (NoRouteToHostException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I123",
					"Can't connect to host '" + remoteHost + "': " + ex.getMessage()
				);
			}
			catch (IOException ex) {
				socket.close();
				socket = null;
				throw ex;
			}
		}
		if (reporter != null)
			reporter.info(null, "Opened connection to " + remoteHost + ":" + remotePort);
	}

	public boolean isOpen() {
		return socket != null;
	}

	public void write(byte[] buf, int off, int len) throws IOException {
		Event.checkIsNotEventDispatchThread();
		synchronized (lock) {
			if (socket == null)
				throw new HEOFException("I100", "Connection closed");
			try { output.write(buf, off, len); }
			catch (IOException ex) {
				socket.close();
				socket = null;
				// A peer reset is reported as a closed connection; other errors propagate. Either
				// way the socket is already closed and isOpen() is false.
				if (ex.getMessage().equals("Connection reset"))
					throw new HEOFException("I100", "Connection closed");
				throw ex;
			}
		}
	}

	/**
	 * Waits up to timeout ms for the first byte, then adds only bytes already available, up to
	 * len. Returns 0 for len 0; a timeout of 0 or less reads nothing and reports a timeout.
	 */
	public int read(byte[] buf, int off, int len, int timeout, boolean oneOnly)
	throws IOException, InterruptedException {
		Event.checkIsNotEventDispatchThread();
		int count = 0;
		
		if (len == 0)
			return count;
		
		/*
		 * First read a single byte, waiting up to the timeout.
		 */
		boolean gotOne = false;
		while (timeout > 0) {
			if (Thread.interrupted())
				throw new InterruptedException();
			synchronized (lock) {
				if (socket == null)
					throw new HEOFException("I100", "Connection closed");
				// The wait is split into polls of at most 200 ms, so interruption is checked and
				// the lock released between polls; timeout 450 gives polls of 200, 200 and 50.
				int interval = timeout > 200 ? 200 : timeout;
				socket.setSoTimeout(interval);
				try {
					int b = input.read();
					if (b < 0) {
						close();
						socket = null;
						throw new HEOFException("I100", "Connection closed");
					}
					else {
						buf[off++] = (byte)b;
						count = 1;
						gotOne = true;
						len--;
						// A one-byte request is met by the first byte alone.
						if (len == 0)
							return 1;
						break;
					}
				}
				catch (SocketTimeoutException ex) {
					// Keep going
				}
				catch (IOException ex) {
					close();
					if (ex.getMessage().equals("Connection reset"))
						throw new HEOFException("I100", "Connection closed");
					throw ex;
				}
				timeout -= interval;
			}
			// Yielding outside the lock gives write() and close() a chance to take it between
			// polls.
			Thread.yield();
		}
		
		if (! gotOne)
			throw new HInterruptedIOException("I120", "Timed out");

		/*
		 * We have read one byte.
		 * Now read any others which may be available.
		 */
		synchronized (lock) {
			if (socket == null)
				throw new HEOFException("I100", "Connection closed");

			// Only bytes already buffered are taken, capped at the remaining len, so this step
			// does not wait for more data. Errors are ignored because one byte has already been
			// read.
			socket.setSoTimeout(1);
			try {
				int avail = input.available();
				if (avail == 0)
					return count;
				if (avail > len)
					avail = len;
				int rread = input.read(buf, off, avail);
				if (rread > 0)
					count += rread;
			}
			catch (IOException ex) {
				// Ignore the error
			}
		}
	
		return count;
	}

	public void drain() {}

	public void flush() {}
	
	/**
	 * Returns whatever is already buffered without waiting, or null when nothing is pending, the
	 * connection is closed or reading fails.
	 */
	public byte[] discardInput() {
		Event.checkIsNotEventDispatchThread();
		synchronized (lock) {
			if (socket == null)
				return null;
			try {
				int count = input.available();
				if (count == 0)
					return null;
				byte[] result = new byte[count];
				input.read(result, 0, count);
				return result;
			}
			catch (IOException ex) {
				return null;
			}
		}
	}

	/**
	 * Closing twice is harmless: the second call finds no socket and reports nothing.
	 */
	public void close() {
		Event.checkIsNotEventDispatchThread();
		synchronized (lock) {
			if (socket != null) {
				try { socket.close(); }
				catch (Exception ignored) {}
				socket = null;
				if (reporter != null) {
					reporter.info(null,
						"Closed connection to " + remoteHost + ":" + remotePort
					);
				}
			}
		}
	}
	
	/**
	 * Prefers the explicit name, then host:port, then the socket's remote address, and returns an
	 * empty string if none is known.
	 */
	public String getName() {
		if (name != null)
			return name;
		if (remoteHost != null)
			return remoteHost + ":" + remotePort;
		if (socket != null) {
			SocketAddress addr = socket.getRemoteSocketAddress();
			if (addr != null)
				return addr.toString();
		}
		return "";
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}
