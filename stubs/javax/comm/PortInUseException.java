/*
 * A small stand-in for the Java Communications API (javax.comm), which no package registry
 * serves. It holds only the members that this project's code calls, and hands them on to
 * jSerialComm (com.fazecast.jSerialComm).
 */
package javax.comm;

/**
 * Thrown when a port can't be opened, most often because another program has it open.
 */
@SuppressWarnings("serial")
public class PortInUseException extends Exception {

	public PortInUseException(String message) {
		super(message);
	}
}
