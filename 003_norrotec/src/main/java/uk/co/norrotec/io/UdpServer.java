package uk.co.norrotec.io;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * Accepts requests from clients, and executes them.
 */
public class UdpServer implements Runnable {

	/** The port the service is listening on */
	private final int port;
	
	/** Carries out the work for each client */
	private final Service service;

	/** The connection from clients */
	private final DatagramSocket socket;
	
	/** Where to send error messages, etc. */
	private final Reporter reporter;
	
	/** The connection passed to the service */
	private final Connection connection;

	/**
	 * Create an instance for a server, bound to the given port.
	 * 
	 * @param localHost Name of the network interface to use, or null for default
	 * @param localPort Port to use locally
	 * @param service The object which carries out the service
	 * @param reporter Where to send messages, or null to ignore them
	 * @throws IOException If the port can't be opened
	 */
	public UdpServer(String localHost, int localPort, Service service, Reporter reporter)
	throws IOException {
		this.reporter = reporter;
		
		if (localHost == null)
			localHost = "";
		try {
			if (localHost.equals(""))
				socket = new DatagramSocket(localPort);
			else
				socket = new DatagramSocket(localPort, InetAddress.getByName(localHost));
			port = localPort;
			this.service = service;
			// All clients share this one connection over a single socket; replies go to the sender
			// of the latest request.
			connection = new UdpConnection(socket);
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
	 * The shared connection is handed to the service once. When the service returns or fails, the
	 * socket is closed and serving stops.
	 */
	public void run() {
		Event.checkIsNotEventDispatchThread();
		try {
			service.serve(connection);
		}
		catch (InterruptedException ex) {
			// Interruption ends quietly with no report; the finally block still closes the socket.
			return;
		}
		catch (HIOException ex) {
			// HIOException is caught before IOException so its help id accompanies the message.
			if (reporter != null)
				reporter.error(ex.getHelpId(), Exceptions.getMessage(ex));
		}
		catch (IOException ex) {
			if (reporter != null)
				reporter.error(null, Exceptions.getMessage(ex));
		}
		finally {
			connection.close();
		}
	}

}
