package uk.co.norrotec.io;

/**
 * Creates a running service for each connection a server accepts.
 */
public interface ServiceFactory {
	Service createService(Connection connection);
}
