package uk.co.norrotec.io;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * A TCP/IP socket server.
 * 
 * A SocketServer creates an internet socket and listens on it. Listening is
 * carried out on a separate thread. For each socket connection received, a
 * service factory is used to provide a service object, which handles the
 * traffic.
 * 
 * A reporter is required for this class.
 */
public class SocketServer implements Runnable {
	private final int port; /* port */
	private final ServiceFactory serviceFactory; /* used to create Services */
	private final ServerSocket listenSocket;
	private final Reporter reporter; /* diagnostic reporter */

	private final LinkedList<Service> services; /* all active services */

	private final AtomicBoolean terminated; /* server shut down */
	private final Thread thread; /* thread accept loop */

	/**
	 * Constructs a SocketServer and starts its listening thread. Use an empty
	 * string for the host to listen on all interfaces.
	 * 
	 * @param host
	 *            the interface to listen on (hostname), or empty string for all
	 * 
	 * @param port
	 *            the port to listen on
	 * 
	 * @param serviceFactory
	 *            used to create services for connections
	 * 
	 * @param reporter
	 *            the diagnostic reporter to use
	 * 
	 * @exception HIOException
	 *                the interface/port can't be listened on, or the host is
	 *                unknown
	 */
	public SocketServer(String host, int port, ServiceFactory serviceFactory,
			Reporter reporter) throws IOException {
		if (reporter == null)
			throw new NullPointerException("reporter must not be null");
		this.reporter = reporter;
		services = new LinkedList<Service>();
		terminated = new AtomicBoolean(false);
		if (host == null)
			host = "";

		try {
			InetSocketAddress listenAddress = host.equals("") ? 
				new InetSocketAddress(port) : new InetSocketAddress(host, port);
			listenSocket = new ServerSocket();
			try {
				// Must be set before bind to take effect. It allows the port to be rebound while
				// earlier connections are still in TIME_WAIT.
				listenSocket.setReuseAddress(true);
				// The 200 ms accept timeout lets the loop wake up to check terminated and prune ended
				// services even when no client connects.
				listenSocket.setSoTimeout(200);
				listenSocket.bind(listenAddress);
			} catch (IOException ex) {
				listenSocket.close();
				throw ex;
			}
			// port and serviceFactory are assigned inside the try so the final fields are
			// definitely assigned. Every catch throws.
			this.port = port;
			this.serviceFactory = serviceFactory;
		} catch (BindException ex) {
			if (host.equals(""))
				throw new HIOException("I113", "Can't listen on port " + port);
			else
				throw new HIOException("I114", "Can't listen on interface '"
						+ host + "' port " + port);
		} catch (UnknownHostException ex) {
			throw new HIOException("I115", "Unknown host: " + host);
		}
		// This runs only when assertions are enabled, so debug() must return true for the assert
		// to pass.
		assert reporter.debug("Socket server starting: %s port %d", host, port);

		thread = new Thread(this, "Socket server " + host + ":" + port);
		// A daemon thread, so the listener does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Removes terminated services from the service list.
	 */
	private void updateServices() {
		synchronized (services) {
			Iterator<Service> iter = services.iterator();
			while (iter.hasNext()) {
				Service service = iter.next();
				// Services that ended on their own are dropped here, at most about one accept
				// timeout after ending.
				if (!service.isAlive())
					iter.remove();
			}
		}
	}

	/**
	 * Shuts the server down. This causes the listener thread to finish, closing
	 * the listen socket, and all services to be terminated.
	 */
	public void shutdown() {
		// getAndSet makes shutdown run once, even when it is called both by a user and by the
		// finally in run().
		if (terminated.getAndSet(true))
			return; /* already shutting down */

		assert reporter.debug("SocketServer shutting down");
		try {
			// Closing the listen socket makes a waiting accept() throw, and run() then sees
			// terminated and leaves the loop.
			listenSocket.close();
		} catch (IOException ex) {
			/* ignore */
		}
		synchronized (services) {
			for (Service service : services)
				service.terminate();
			services.clear();
		}
	}

	/**
	 * The main loop for the listening thread.
	 */
	@Override
	public void run() {
		Event.checkIsNotEventDispatchThread();
		try {
			mainloop: while (!terminated.get() && !Thread.interrupted()) {
				try {
					Socket socket = listenSocket.accept();
					SocketConnection connection;
					try {
						connection = new SocketConnection(socket, reporter);
					} catch (IOException ex) {
						socket.close();
						throw ex;
					}
					Service service = serviceFactory.createService(connection);
					synchronized (services) {
						if (terminated.get())
							service.terminate();
						else
							services.add(service);
					}
					reporter.info(null, "Accepted connection from %s:%d", socket
							.getInetAddress().getHostAddress(), socket
							.getPort());
				} catch (SocketTimeoutException ex) {
					// continue trying
				} catch (IOException ex) {
					if (terminated.get())
						break mainloop;
					reporter.error(null, "%s", Exceptions.getMessage(ex));
				}

				updateServices();
			} // while running
		} finally {
			// Runs however the loop ends, whether by interrupt, shutdown or an unchecked
			// exception, so services are terminated in every case.
			shutdown();
		}
	}
}
