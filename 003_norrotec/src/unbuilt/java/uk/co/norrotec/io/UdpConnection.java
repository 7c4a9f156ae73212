package uk.co.norrotec.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Reporter;

/**
 * A connection to another program, via UDP.
 */
public class UdpConnection implements Connection {
	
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
	
	/** The size of a UDP buffer */
	private static final int BUFSIZE = 2000;
	
	/** The connection, or null if not open */
	private volatile DatagramSocket socket;
	
	/** Used as input buffer */
	private final byte[] recvBuf;
	
	/** Next position to read from recvBuf */
	private int recvOffset;
	
	/** How much data remains in recvBuf */
	private int recvLength;
	
	/** Destination for request messages */
	private SocketAddress remoteAddress;
	
	/** For synchronisation */
	private final Object lock = new Object();
	
	/** Display name identifying this port, possibly null */
	private String name = null;
	
	/**
	 * Create an instance to represent an open connection.
	 * Intended to be called by server code.
	 * The socket must be open.
	 * 
	 * @param socket The open connection
	 * @param reporter Where to send messages, or null
	 */
	public UdpConnection(DatagramSocket socket, Reporter reporter) {
		this.socket = socket;
		this.reporter = reporter;
		
		remoteHost = null;
		remotePort = 0;
		localHost = null;
		localPort = 0;
		
		if (socket.isClosed())
			throw new IllegalArgumentException("Socket is closed");
		
		// recvOffset and recvLength describe the unread part of the last datagram; recvLength 0
		// means nothing is buffered.
		recvBuf = new byte[BUFSIZE];
		recvOffset = 0;
		recvLength = 0;
		
		// Null for an unconnected socket; in that case the sender of each received datagram
		// becomes the reply target.
		remoteAddress = socket.getRemoteSocketAddress();
	}
	
	/**
	 * Create an instance to represent an open connection.
	 * Intended to be called by server code.
	 * The socket must be open.
	 * 
	 * @param socket The open connection
	 */
	public UdpConnection(DatagramSocket socket) {
		this(socket, null);
	}

	/**
	 * Create an instance.
	 * A connection is not actually opened at this point.
	 * 
	 * @param remoteHost Name of the other program's host, or null
	 * @param remotePort Port on the other host
	 * @param localHost Name of the network interface to use, or null for default
	 * @param localPort Port to use locally, or 0 for any
	 * @param reporter Where to send messages, or null
	 */
	public UdpConnection(
	String remoteHost, int remotePort, String localHost, int localPort,
	Reporter reporter) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.reporter = reporter;
		if (localHost != null && localHost.equals(""))
			localHost = null;
		this.localHost = localHost;
		this.localPort = localPort;
		
		socket = null;
		recvBuf = new byte[BUFSIZE];
	}

	public void open() throws IOException {
		if (remoteHost == null)
			throw new IllegalStateException("Host/port not specified");
		
		synchronized (lock) {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			try {
				InetAddress addr =
					localHost == null ? null : InetAddress.getByName(localHost);
				// If binding fails, socket stays null because construction did not complete.
				socket = new DatagramSocket(new InetSocketAddress(addr, localPort));
			}
			catch (UnknownHostException ex) {
				throw new HIOException("I111", "Unknown local host: " + localHost);
			}
			catch (IOException ex) {
				throw new HIOException("I112",
					"Can't bind to port " + localPort + ": " + ex.getMessage());
			}
			
			try {
				// Connecting restricts the socket to this one peer and fixes remoteAddress for
				// write().
				socket.connect(InetAddress.getByName(remoteHost), remotePort);
			}
			catch (UnknownHostException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I115", "Unknown host: " + remoteHost);
			}
			
			// Data left over from the previous socket is discarded.
			recvOffset = 0;
			recvLength = 0;
			
			remoteAddress = socket.getRemoteSocketAddress();
		}
		
		if (reporter != null) {
			reporter.info(null, "Will send requests to host " + remoteHost + " port " + remotePort);
		}
	}

	public boolean isOpen() {
		return socket != null;
	}

	/**
	 * With oneOnly, a new datagram is received, overwriting any unread remainder of the previous
	 * one. Without it, only what is left of the last datagram is returned, with no waiting. For
	 * example, a 10-byte datagram read with len 4 returns 4 bytes and leaves 6 for later calls.
	 */
	public int read(byte[] buf, int off, int len, int timeout, boolean oneOnly)
	throws IOException, InterruptedException {
		Event.checkIsNotEventDispatchThread();

		if (len == 0)
			return 0;
		if (oneOnly) {
			while (true) {
				if (Thread.interrupted())
					throw new InterruptedException();
				synchronized (lock) {
					if (socket == null)
						throw new HEOFException("I100", "Connection closed");
					// Polls in slices of at most 200 ms so interruption is seen; a timeout of 0
					// keeps polling in such slices without limit.
					int interval = (timeout == 0 || timeout > 200) ? 200 : timeout;

					socket.setSoTimeout(interval);
					try {
						DatagramPacket packet = new DatagramPacket(recvBuf, BUFSIZE);
						socket.receive(packet);
						// On an unconnected socket, replies go to the sender of the most recent
						// datagram.
						if (! socket.isConnected())
							remoteAddress = packet.getSocketAddress();
						recvOffset = packet.getOffset();
						recvLength = packet.getLength();
						// Empty datagrams are skipped and receiving continues.
						if (recvLength > 0)
							break;
					}
					catch (SocketTimeoutException ex) {
						if (timeout != 0) {
							timeout -= interval;
							if (timeout <= 0)
								throw new HInterruptedIOException("I120", "Timed out");
						}
					}
					catch (PortUnreachableException ex) {
						// The connection is marked closed, so isOpen() reports false.
						socket.close();
						socket = null;
						throw new HIOException("I124", "UDP port unreachable");
					}
				}
				Thread.yield();
			}
		}
		
		if (recvLength == 0)
			throw new HInterruptedIOException("I120", "Timed out");
		
		// Copies at most what remains of the current datagram.
		if (len > recvLength)
			len = recvLength;
		System.arraycopy(recvBuf, recvOffset, buf, off, len);
		recvOffset += len;
		recvLength -= len;
		
		return len;
	}

	public void write(byte[] buf, int off, int len) throws IOException {
		Event.checkIsNotEventDispatchThread();
		synchronized (lock) {
			if (socket == null)
				throw new HEOFException("I100", "Connection closed");
			// An unconnected server socket has no target until its first datagram arrives.
			if (remoteAddress == null)
				throw new IllegalStateException("Not connected");
			DatagramPacket packet = new DatagramPacket(buf, off, len, remoteAddress);
			try { socket.send(packet); }
			catch (PortUnreachableException ex) {
				socket.close();
				socket = null;
				throw new HIOException("I124", "UDP port unreachable");
			}
		}
	}

	public void drain() {}

	public void flush() {}

	/**
	 * Returns the unread rest of the current datagram, or null if there is none; no new datagram
	 * is received.
	 */
	public byte[] discardInput() {
		Event.checkIsNotEventDispatchThread();
		if (socket == null)
			return null;
		if (recvLength > 0) {
			byte[] result = new byte[recvLength];
			System.arraycopy(recvBuf, recvOffset, result, 0, recvLength);
			recvOffset += recvLength;
			recvLength = 0;
			return result;
		}
		return null;
	}
	
	public void close() {
		Event.checkIsNotEventDispatchThread();
		synchronized (lock) {
			if (socket != null) {
				try { socket.close(); }
				catch (Exception ignored) {}
				socket = null;
			}
		}
	}

	public String getName() {
		if (name != null)
			return name;
		if (remoteHost != null)
			return remoteHost + ":" + remotePort;
		if (socket != null && remoteAddress != null) {
			return remoteAddress.toString();
		}
		return "";
	}
	
	public void setName(String name) {
		this.name = name;
	}

}
