/*
 * A small stand-in for the Java Communications API (javax.comm), which no package registry
 * serves. It holds only the members that this project's code calls, and hands them on to
 * jSerialComm (com.fazecast.jSerialComm).
 */
package javax.comm;

/**
 * Thrown when no port has the name asked for.
 */
@SuppressWarnings("serial")
public class NoSuchPortException extends Exception {

	public NoSuchPortException(String message) {
		super(message);
	}
}
