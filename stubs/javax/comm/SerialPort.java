/*
 * A small stand-in for the Java Communications API (javax.comm), which no package registry
 * serves. It holds only the members that this project's code calls, and hands them on to
 * jSerialComm (com.fazecast.jSerialComm).
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port.
 * <p>
 * Reads from its input stream wait for at least one byte. With a receive timeout enabled they
 * wait at most that long, and read() returns -1 if nothing came.
 */
public class SerialPort extends CommPort {
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
	public static final int PARITY_ODD = com.fazecast.jSerialComm.SerialPort.ODD_PARITY;
	public static final int PARITY_EVEN = com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;

	/** Flow control modes; a mode may be an OR of several. */
	public static final int FLOWCONTROL_NONE = 0;
	/** RTS tells the peer when this side can receive. */
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	/** This side sends only while CTS is on. */
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;

	private final com.fazecast.jSerialComm.SerialPort port;
	private boolean receiveTimeoutEnabled;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
		disableReceiveTimeout();
	}

	/**
	 * @param stopBits
	 *            1 or 2
	 * @param parity
	 *            PARITY_NONE, PARITY_ODD or PARITY_EVEN
	 * @throws IOException
	 *             if the port does not take the parameters
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws IOException {
		if (!port.setComPortParameters(baudRate, dataBits,
				stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
						: com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT, parity))
			throw new IOException("Can't set serial port parameters");
	}

	public int getBaudRate() {
		return port.getBaudRate();
	}

	public int getDataBits() {
		return port.getNumDataBits();
	}

	/** @return the number of stop bits, 1 or 2 */
	public int getStopBits() {
		return port.getNumStopBits() == com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS ? 2 : 1;
	}

	public int getParity() {
		return port.getParity();
	}

	/**
	 * @param mode
	 *            FLOWCONTROL_NONE, or an OR of FLOWCONTROL_RTSCTS_IN and FLOWCONTROL_RTSCTS_OUT
	 * @throws IOException
	 *             if the port does not take the mode
	 */
	public void setFlowControlMode(int mode) throws IOException {
		int flowControl = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
		if ((mode & FLOWCONTROL_RTSCTS_IN) != 0)
			flowControl |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0)
			flowControl |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if (!port.setFlowControl(flowControl))
			throw new IOException("Can't set flow control");
	}

	/**
	 * Sets the RTS line on or off.
	 * 
	 * @throws IOException
	 *             if the port has no RTS line that can be set
	 */
	public void setRTS(boolean on) throws IOException {
		if (!(on ? port.setRTS() : port.clearRTS()))
			throw new IOException("Can't set RTS");
	}

	/**
	 * Makes reads wait at most a number of milliseconds for the first byte.
	 */
	public void enableReceiveTimeout(int milliseconds) {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, milliseconds, 0);
		receiveTimeoutEnabled = true;
	}

	/**
	 * Makes reads wait for the first byte without a time limit.
	 */
	public void disableReceiveTimeout() {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
		receiveTimeoutEnabled = false;
	}

	public boolean isReceiveTimeoutEnabled() {
		return receiveTimeoutEnabled;
	}

	public InputStream getInputStream() {
		return port.getInputStreamWithSuppressedTimeoutExceptions();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	@Override
	public void close() {
		port.closePort();
	}
}
