package uk.co.norrotec.io;

/**
 * Serves the peer at the other end of one connection, on threads of its own, until it is
 * terminated or the connection ends.
 */
public interface Service {
	/**
	 * Stops the service and closes its connection.
	 */
	void terminate();

	/**
	 * @return true until the service has ended
	 */
	boolean isAlive();
}
