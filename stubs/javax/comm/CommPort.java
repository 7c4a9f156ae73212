/*
 * A small stand-in for the Java Communications API (javax.comm), which no package registry
 * serves. It holds only the members that this project's code calls, and hands them on to
 * jSerialComm (com.fazecast.jSerialComm).
 */
package javax.comm;

/**
 * A communications port that has been opened through {@link CommPortIdentifier#open}.
 */
public abstract class CommPort {

	/**
	 * Closes the port, which may then be opened again.
	 */
	public abstract void close();
}
