package uk.co.norrotec.io;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Reporter;

/**
 * Serves one connection, as a task for an executor. The task lasts as long as the service it
 * creates for the connection; if its thread is interrupted, as when the executor is shut down,
 * the service is terminated.
 */
public class ServiceTask implements Runnable {
	private final Connection connection; /* the connection to serve */
	private final ServiceFactory serviceFactory; /* creates the service */
	private final Reporter reporter; /* diagnostic reporter */

	/**
	 * @param connection
	 *            the open connection to serve
	 * @param serviceFactory
	 *            creates the service for the connection
	 * @param reporter
	 *            the diagnostic reporter to use
	 */
	public ServiceTask(Connection connection, ServiceFactory serviceFactory,
			Reporter reporter) {
		this.connection = connection;
		this.serviceFactory = serviceFactory;
		this.reporter = reporter;
	}

	@Override
	public void run() {
		Event.checkIsNotEventDispatchThread();
		Service service = serviceFactory.createService(connection);
		try {
			while (service.isAlive())
				Thread.sleep(200);
		} catch (InterruptedException ex) {
			assert reporter.debug("Service of %s interrupted", connection.getName());
		} finally {
			// Terminating closes the connection.
			service.terminate();
		}
	}
}
