package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Reporter;

/**
 * Accepts requests from clients, and executes them.
 */
public class UdpServer implements Runnable {

	/** The port the service is listening on */
	private final int port;
	
	/** Creates the service which carries out the work for the clients */
	private final ServiceFactory serviceFactory;

	/** Where to send error messages, etc. */
	private final Reporter reporter;
	
	/** The connection passed to the service */
	private final Connection connection;

	/**
	 * Create an instance for a server, bound to the given port.
	 * 
	 * @param localHost Name of the network interface to use, or null for default
	 * @param localPort Port to use locally
	 * @param serviceFactory Creates the object which carries out the service
	 * @param reporter Where to send messages
	 * @throws IOException If the port can't be opened
	 */
	public UdpServer(String localHost, int localPort, ServiceFactory serviceFactory, Reporter reporter)
	throws IOException {
		this.reporter = reporter;
		
		if (localHost == null)
			localHost = "";
		port = localPort;
		this.serviceFactory = serviceFactory;
		// All clients share this one connection over a single socket; replies go to the sender
		// of the latest request.
		connection = new UdpConnection(localHost, localPort, reporter);
	}
	
	/**
	 * The shared connection is handed to one service. When the service ends or the thread is
	 * interrupted, the socket is closed and serving stops.
	 */
	public void run() {
		Event.checkIsNotEventDispatchThread();
		Service service = serviceFactory.createService(connection);
		try {
			while (service.isAlive())
				Thread.sleep(200);
		}
		catch (InterruptedException ex) {
			// Interruption ends quietly with no report; the finally block still closes the socket.
			return;
		}
		finally {
			service.terminate();
			connection.close();
		}
	}

}
