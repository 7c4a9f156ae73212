/*
 * Holds the host and port for each end of a TCP link, a direction flag and an idle timeout, and
 * turns them into a SocketConnection. The toMaster flag chosen at construction sets the defaults,
 * decides which values save writes, and decides whether the generic "host" and "port" XML elements
 * fill the local or the remote end. Setters only store values. Listeners hear nothing until
 * fireValueChanged is called, either by the panel after a batch of sets or by the XML loader's
 * cleanup after loading.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class TcpSettings implements Xml.Savable {

	public static final int MIN_PORT = 1;
	public static final int MAX_PORT = 65535;
	public static final int MAX_IDLE_TIMEOUT = Integer.MAX_VALUE;

	private final boolean toMaster;

	private String remoteHost;
	private int remotePort;
	private String localHost;
	private int localPort;
	private int idleTimeout;

	private final ValueEventSource listeners;

	/**
	 * Create a new TCP connection settings.
	 * @param toMaster if true, assume connection to master
	 */
	public TcpSettings(boolean toMaster) {
		this.toMaster = toMaster;

		// Master side: listen on localhost port 502 with no remote end set. Otherwise: connect to
		// localhost 502 with any local interface and local port 0.
		if (toMaster) {
			remoteHost = "";
			remotePort = 0;
			localHost = "localhost";
			localPort = 502;
		} else {
			remoteHost = "localhost";
			remotePort = 502;
			localHost = "";
			localPort = 0;
		}

		// Stays -1 until an idleTimeout element is loaded, because the loader accepts only 0 to
		// Integer.MAX_VALUE.
		idleTimeout = -1;

		listeners = new ValueEventSource();
	}

	/**
	 * @return Settings type tag
	 */
	public String getTag() {
		return "tcp";
	}

	/**
	 * @return remote host
	 */
	public String getRemoteHost() {
		return remoteHost;
	}

	/**
	 * @param remoteHost remote host
	 */
	public void setRemoteHost(String remoteHost) {
		// The argument must be non-null because equals is called on it; the comparison only skips
		// the assignment and raises no event.
		if (!remoteHost.equals(this.remoteHost)) {
			this.remoteHost = remoteHost;
		}
	}

	/**
	 * @return remote port
	 */
	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * @param remotePort remote port
	 */
	public void setRemotePort(int remotePort) {
		// Like every setter here, it stores silently; notification waits for fireValueChanged.
		if (remotePort != this.remotePort) {
			this.remotePort = remotePort;
		}
	}

	/**
	 * @return local host
	 */
	public String getLocalHost() {
		return localHost;
	}

	/**
	 * @param localHost local host
	 */
	public void setLocalHost(String localHost) {
		if (!localHost.equals(this.localHost)) {
			this.localHost = localHost;
		}
	}

	/**
	 * @return local port
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * @param localPort local port
	 */
	public void setLocalPort(int localPort) {
		if (localPort != this.localPort) {
			this.localPort = localPort;
		}
	}

	/**
	 * @return idle timeout
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Uses the four current values whatever the direction; toMaster and idleTimeout are not passed
	 * to the connection.
	 */
	public SocketConnection createConnection(Reporter reporter) {
		return new SocketConnection(remoteHost, remotePort, localHost,
				localPort, reporter);
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}

	public void fireValueChanged() {
		listeners.fireValueChanged(this);
	}

	/**
	 * Save to XML.
	 * @param saver
	 * @throws IOException
	 */
	@Override
	public void save(Xml.Saver saver) throws IOException {
		// A master link writes only the local end, matching the panel, which shows only local
		// fields in that mode; a client link writes all four values, and idleTimeout is not
		// written in either case.
		if (!toMaster) {
			saver.saveValue("remotehost", remoteHost);
			saver.saveValue("remoteport", remotePort);
		}
		saver.saveValue("localhost", localHost);
		saver.saveValue("localport", localPort);
	}

	/**
	 * Create XML loader.
	 */
	public Xml.Loader getXmlLoader() {
		return new XmlLoader();
	}

	/**
	 * Each recognised child element gets a loader whose receiver assigns the outer field directly,
	 * bypassing the setters; names match case-insensitively, and any other name returns null.
	 */
	private class XmlLoader extends Xml.AbstractLoader {

		@Override
		public Xml.Loader startChild(String ename) {
			if (ename.equalsIgnoreCase("remotehost")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) {
						remoteHost = value;
					}
				});
			}
			if (ename.equalsIgnoreCase("remoteport")) {
				return new Xml.IntegerLoader(MIN_PORT, MAX_PORT,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								remotePort = value;
							}
						});
			}
			if (ename.equalsIgnoreCase("localhost")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) {
						localHost = value;
					}
				});
			}
			if (ename.equalsIgnoreCase("localport")) {
				// Local port may be 0 only for a client link: a stored 0 loads when toMaster is
				// false but is outside the range when toMaster is true.
				return new Xml.IntegerLoader(toMaster ? MIN_PORT : MIN_PORT - 1, MAX_PORT,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								localPort = value;
							}
						});
			}
			if (ename.equalsIgnoreCase("idleTimeout")) {
				return new Xml.IntegerLoader(0, MAX_IDLE_TIMEOUT,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								idleTimeout = value;
							}
						});
			}

			// "host" and "port" map to the local or remote end depending on direction
			if (ename.equalsIgnoreCase("host")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) {
						if (toMaster) {
							localHost = value;
						} else {
							remoteHost = value;
						}
					}
				});
			}
			
			if (ename.equalsIgnoreCase("port")) {
				// This range starts at 1 in both directions, so unlike localport it never accepts
				// 0.
				return new Xml.IntegerLoader(MIN_PORT, MAX_PORT,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								if (toMaster) {
									localPort = value;
								} else {
									remotePort = value;
								}
							}
						});
			}
			
			return null;
		}

		@Override
		public void cleanup() {
			// Fires the one change event for values set by the receivers above, since they assign
			// fields directly and notify no one.
			fireValueChanged();
		}
	}

}
