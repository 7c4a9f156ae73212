/*
 * A small stand-in for the Java Communications API (javax.comm), which no package registry
 * serves. It holds only the members that this project's code calls, and hands them on to
 * jSerialComm (com.fazecast.jSerialComm).
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * The name of a port, by which it is listed and opened. Only serial ports are known.
 */
public class CommPortIdentifier {
	/** The type of a serial port. */
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * @return the identifiers of the serial ports of this computer
	 */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ids.add(new CommPortIdentifier(port.getSystemPortName()));
		return ids.elements();
	}

	/**
	 * Returns the identifier of a port named by the user, such as COM1, ttyS0 or /dev/ttyUSB0.
	 * 
	 * @throws NoSuchPortException
	 *             if the name can't name a port
	 */
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		try {
			com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		} catch (SerialPortInvalidPortException e) {
			throw new NoSuchPortException("No such port: " + name);
		}
		return new CommPortIdentifier(name);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * Opens the port.
	 * 
	 * @param owner
	 *            the name of the program that opens it (not used)
	 * @param timeout
	 *            the longest wait for another owner to give the port up (not used)
	 * @throws PortInUseException
	 *             if the port can't be opened
	 */
	public CommPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort())
			throw new PortInUseException("Can't open port " + name);
		return new SerialPort(port);
	}
}
