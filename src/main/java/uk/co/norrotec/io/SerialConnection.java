package uk.co.norrotec.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import uk.co.norrotec.util.Installer;
import uk.co.norrotec.util.Reporter;

/**
 * A serial port.
 * 
 * A SerialConnection is a connection that uses a serial port, through the jSerialComm library.
 * The port is named as the system names it, for example COM1, ttyS0 or /dev/ttyUSB0.
 * 
 * The open() method must be used to open the connection before it can be used. The port
 * parameters and RTS control may be set before the connection is opened, and are then applied
 * when it opens, or while it is open, and are then applied at once.
 * 
 * Reading, opening, flushing and closing may happen concurrently on different threads. For
 * example, if a thread is waiting for incoming data (within a read call), another thread may
 * close the port.
 * 
 * Two threads cannot be reading on the connection at the same time, or writing on the
 * connection at the same time.
 * 
 * Reads and writes are thread-safe with respect to opening and closing.
 */
public class SerialConnection implements Connection {
	/**
	 * Whether the serial library could be loaded: null until isAvailable() has tried.
	 */
	private static Boolean available = null;

	/* Constructor parameters - not changed from construction time */
	private final String portName; /* system name of the port */
	private final Reporter reporter; /* diagnostic reporter */

	/* Volatile - accessed by multiple threads */
	private volatile SerialPort port; /* if closed, null */
	private volatile long timeLastRead; /* last time read from port */
	private volatile long timeLastWrite; /* last time written to port */

	/* Port parameters, applied when the port opens */
	private int speed = 9600;
	private int dataBits = 8;
	private int stopBits = 1;
	private String parity = "none";
	private String rtsControl = "high";

	private final Object readLock = new Object(); /* reads/opens/closes */
	private final Object writeLock = new Object(); /* writes/opens/closes */

	private String name = null; /* user-specified name */

	/**
	 * Constructs a connection to a serial port.
	 * 
	 * The open() method must be used to open the connection, before it can be used.
	 * 
	 * @param portName
	 *            the name of the port
	 * 
	 * @param reporter
	 *            the diagnostic reporter to use
	 */
	public SerialConnection(String portName, Reporter reporter) {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.portName = portName;
		this.reporter = reporter;
		port = null;
		timeLastRead = timeLastWrite = System.nanoTime();
	}

	/**
	 * Determines whether serial ports can be used: the serial library and its native part for
	 * this platform can be loaded.
	 * 
	 * @return true if serial ports can be used
	 */
	public static synchronized boolean isAvailable() {
		if (available == null) {
			try {
				// Listing the ports loads the native library.
				SerialPort.getCommPorts();
				available = true;
			} catch (LinkageError ex) {
				available = false;
			}
		}
		return available;
	}

	/**
	 * Returns the names of the serial ports of this computer.
	 * 
	 * @return the port names
	 */
	public static String[] getPortNames() {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++)
			names[i] = ports[i].getSystemPortName();
		return names;
	}

	/**
	 * Hides a file from directory listings, or shows it again. This is done on Windows only,
	 * where it sets the file's hidden attribute; elsewhere it does nothing.
	 * 
	 * @param path
	 *            the path of the file
	 * @param hidden
	 *            true to hide the file, false to show it
	 * @return true if the attribute was set
	 */
	public static boolean setHidden(String path, boolean hidden) {
		if (!Installer.isWindows())
			return false;
		try {
			Files.setAttribute(Paths.get(path), "dos:hidden", hidden);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Sets the port parameters. If the connection is open, they are applied at once.
	 * 
	 * @param speed
	 *            the speed in bits per second
	 * @param dataBits
	 *            7 or 8
	 * @param stopBits
	 *            1 or 2
	 * @param parity
	 *            "none", "odd" or "even"
	 * @throws HIOException
	 *             if the open port does not take them
	 */
	public void setSerialPortParams(int speed, int dataBits, int stopBits, String parity)
			throws HIOException {
		synchronized (readLock) {
		synchronized (writeLock) {
			this.speed = speed;
			this.dataBits = dataBits;
			this.stopBits = stopBits;
			this.parity = parity;
			if (port != null)
				configure();
		}}
	}

	/**
	 * Sets what is done with the RTS line. If the connection is open, it is applied at once.
	 * 
	 * @param rtsControl
	 *            "high" to keep RTS on, "flow" for RTS/CTS hardware handshaking, or "rs485" to
	 *            turn RTS on only while sending, for an RS485 converter
	 * @throws HIOException
	 *             if the open port does not take it
	 */
	public void setRtsControl(String rtsControl) throws HIOException {
		synchronized (readLock) {
		synchronized (writeLock) {
			this.rtsControl = rtsControl;
			if (port != null)
				configure();
		}}
	}

	/**
	 * Applies the port parameters and RTS control to the open port.
	 */
	private void configure() throws HIOException {
		int parityCode = parity.equals("odd") ? SerialPort.ODD_PARITY
				: parity.equals("even") ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY;
		if (!port.setComPortParameters(speed, dataBits,
				stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parityCode))
			throw new HIOException("I117", "Can't set parameters of serial port " + portName);
		boolean flow = rtsControl.equals("flow");
		boolean rs485 = rtsControl.equals("rs485");
		if (!port.setFlowControl(flow ? SerialPort.FLOW_CONTROL_RTS_ENABLED
				| SerialPort.FLOW_CONTROL_CTS_ENABLED : SerialPort.FLOW_CONTROL_DISABLED)
				|| !port.setRs485ModeParameters(rs485, true, 0, 0))
			throw new HIOException("I117", "Can't set RTS control of serial port " + portName);
		// A port without an RTS line that can be set, such as a pseudo-terminal, still serves
		// when RTS is only to be left high.
		if (!flow && !rs485)
			port.setRTS();
	}

	/**
	 * Opens the serial port.
	 * 
	 * If the connection is already open, it is closed first.
	 */
	@Override
	public void open() throws IOException {
		reporter.trace(null, "Opening serial port %s", getName());

		synchronized (readLock) {
		synchronized (writeLock) {
			if (port != null)
				close();

			SerialPort newPort;
			try {
				newPort = SerialPort.getCommPort(portName);
			} catch (SerialPortInvalidPortException ex) {
				throw new HIOException("I116", "No serial port " + portName);
			}
			if (!newPort.openPort())
				throw new HIOException("I116", "Can't open serial port " + portName
						+ " (error " + newPort.getLastErrorCode() + ")");
			port = newPort;
			try {
				configure();
			} catch (HIOException ex) {
				quietClose();
				throw ex;
			}
			// Reads take what has come without waiting: read() polls for the first byte, since a
			// waiting read in the port can outlast its timeout and hold readLock against close().
			// Writes return once all bytes are written.
			port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING
					| SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
			timeLastRead = timeLastWrite = System.nanoTime();
		}}

		reporter.info(null, "Opened serial port %s", getName());
	}

	/**
	 * Determines whether the serial connection is open.
	 * 
	 * @return true if the serial connection is open, otherwise false
	 */
	@Override
	public boolean isOpen() {
		return port != null;
	}

	/**
	 * Writes a buffer to the serial port.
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
		boolean failed;
		synchronized (writeLock) {
			if (port == null)
				throw new HEOFException("I100", "Connection " + getName() + " not open");

			failed = port.writeBytes(buffer, length, offset) != length;
			if (!failed)
				timeLastWrite = System.nanoTime();
		}
		if (failed) {
			// As for a socket, a failed write closes the connection. close() takes readLock
			// before writeLock, so it is called after writeLock is released.
			close();
			throw new HEOFException("I100", "Connection " + getName() + " write failed");
		}
	}

	/**
	 * Reads from the serial port.
	 * 
	 * Waits up to timeoutMillis for the first byte, then returns it with those bytes that have
	 * already arrived after it.
	 * 
	 * This method can only be used from one thread at a time.
	 * 
	 * If the connection is closed before or during the read the call is terminated, but it isn't
	 * guaranteed to be terminated immediately the connection is closed.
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
	 *            the maximum number of milliseconds before the read should return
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
	public int read(byte[] buffer, int offset, int length, int timeoutMillis, boolean block)
			throws IOException, InterruptedException {
		if (length == 0)
			return 0;

		long startTime = System.nanoTime();
		while (true) {
			if (Thread.interrupted())
				throw new InterruptedException();
			synchronized (readLock) {
				if (port == null)
					throw new HEOFException("I100", "Connection " + getName() + " not open");

				int remaining = timeoutMillis
						- (int) ((System.nanoTime() - startTime) / 1000000l);
				if (remaining <= 0)
					throw new HInterruptedIOException("I120", "Timed out");

				// Only what has arrived is read: a read of an empty port may fail without the
				// port being closed.
				int bytesRead = port.bytesAvailable();
				if (bytesRead > 0)
					bytesRead = port.readBytes(buffer, Math.min(bytesRead, length), offset);
				if (bytesRead < 0) {
					close();
					throw new HEOFException("I100", "Connection " + getName() + " closed");
				}
				if (bytesRead > 0) {
					timeLastRead = System.nanoTime();
					return bytesRead;
				}
			}

			// Sleeping outside readLock lets a closing thread take the lock between slices.
			Thread.sleep(1);
		}
	}

	/**
	 * Returns the time of the latest read operation, as System.nanoTime().
	 * 
	 * @return the latest read time
	 */
	@Override
	public long getTimeLastRead() {
		return timeLastRead;
	}

	/**
	 * Returns the time of the latest write operation, as System.nanoTime().
	 * 
	 * @return the latest write time
	 */
	@Override
	public long getTimeLastWrite() {
		return timeLastWrite;
	}

	/**
	 * Waits until the bytes written have left the port.
	 */
	@Override
	public void drain() {
		SerialPort p = port;
		try {
			while (p != null && p.bytesAwaitingWrite() > 0)
				Thread.sleep(1);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Discards the bytes received and not yet read. Any bytes written and not yet sent are
	 * discarded too, so drain() should come first.
	 */
	@Override
	public void flush() {
		// Not under readLock, which a waiting read holds for up to 200 ms.
		SerialPort p = port;
		if (p != null)
			p.flushIOBuffers();
	}

	/**
	 * Closes the port, ignoring any errors, and sets it to null.
	 */
	private void quietClose() {
		port.closePort();
		port = null;
	}

	/**
	 * Closes the connection. After this, the connection can be reopened if desired.
	 */
	@Override
	public void close() {
		synchronized (readLock) {
		synchronized (writeLock) {
			if (port != null) {
				quietClose();
				reporter.info(null, "Closed serial port %s", getName());
			}
		}}
	}

	/**
	 * Returns the name of the connection: the name set with setName() or, if none was set, the
	 * name of the port.
	 * 
	 * @return the name
	 */
	@Override
	public String getName() {
		if (name != null && !name.equals(""))
			return name;
		return portName;
	}

	/**
	 * Sets the connection name. A null or empty name means no explicit name.
	 * 
	 * @param name
	 *            the name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}
}
