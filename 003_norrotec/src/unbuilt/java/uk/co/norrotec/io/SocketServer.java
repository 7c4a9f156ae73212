package uk.co.norrotec.io;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * Accepts connections from clients, and dispatches tasks.
 */
public class SocketServer implements Runnable {

	/** The port the service is listening on */
	private final int port;
	
	/** Carries out the work for each client */
	private final Service service;

	/** The connection from clients */
	private final ServerSocket listenSocket;
	
	/** Handles the processing requests */
	private final Executor executor;
	
	/** Where to send error messages, etc. */
	private final Reporter reporter;

	/**
	 * Create an instance for a server, bound to the given port.
	 * 
	 * @param localHost Name of the network interface to use, or null for default
	 * @param localPort Port to use locally
	 * @param service The object which carries out the service
	 * @param executor Handles the processing for each client
	 * @param reporter Where to send messages, or null to ignore them
	 * @throws IOException If the port can't be opened
	 */
	public SocketServer(
	String localHost, int localPort, Service service,
	Executor executor, Reporter reporter)
	throws IOException {
		this.executor = executor;
		this.reporter = reporter;
		
		if (localHost == null)
			localHost = "";
		try {
			InetSocketAddress addr = null;
			// A null or empty interface name binds to the wildcard address on the given port.
			if (localHost.equals(""))
				addr = new InetSocketAddress(localPort);
			else
				addr = new InetSocketAddress(localHost, localPort);
			// The socket is created unbound so SO_REUSEADDR can be set before bind; set after
			// binding it has no effect. This lets the port be reused soon after an earlier
			// listener closes.
			listenSocket = new ServerSocket();
			try {
				listenSocket.setReuseAddress(true);
				// accept() gives up every 200 ms so the loop can notice thread interruption.
				listenSocket.setSoTimeout(200);
				listenSocket.bind(addr);
			}
			catch (IOException ex) {
				try { listenSocket.close(); }
				catch (IOException ignored) {}
				throw ex;
			}
			port = localPort;
			this.service = service;
		}
		catch (BindException ex) {
			if (localHost.equals(""))
				throw new HIOException("I113", "Can't listen on port " + localPort);
			throw new HIOException("I114",
				"Can't listen on interface '" + localHost
				+ "' port " + localPort
			);
		}
		catch (UnknownHostException ex) {
			throw new HIOException("I115", "Unknown host: " + localHost);
		}
	}

	/**
	 * Wait for connection requests.
	 * Whenever a request is received, a ServiceTask is created for it,
	 * and is executed by the executor.
	 * Runs until the thread is interrupted.
	 */
	public void run() {
		Event.checkIsNotEventDispatchThread();
		try {
			// Interruption is the only way out; the finally block then closes the listening
			// socket.
			while (! Thread.interrupted()) {
				try {
					Socket socket = listenSocket.accept();
					// Each client is handed to the executor as its own ServiceTask, so accepting
					// does not wait for a client to finish.
					ServiceTask task;
					try {
						task = new ServiceTask(
							new SocketConnection(socket, reporter),
							service, reporter
						);
					}
					catch (IOException ex) {
						try { socket.close(); }
						catch (IOException ignored) {}
						throw ex;
					}
					executor.execute(task);
					if (reporter != null) {
						reporter.info(null,
							"Accepted connection from "
								+ socket.getInetAddress().getHostAddress()
								+ ":" + socket.getPort()
						);
					}
				}
				catch (SocketTimeoutException ex) {
					// Keep going
				}
				catch (IOException ex) {
					// A failure with one client is reported and listening carries on.
					if (reporter != null)
						reporter.error(null, Exceptions.getMessage(ex));
					// Keep going
				}
			}
		}
		finally {
			try { listenSocket.close(); }
			catch (IOException ignored) {}
		}
	}

}
