/*
 * Holds the host and port settings for one UDP link, with defaults chosen by role. It saves them
 * to XML, loads them back, and creates a connection from the current values. Setters change fields
 * silently, so callers call fireValueChanged once after a batch of changes. The XML loader does
 * the same when loading ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.UdpConnection;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class UdpSettings
	implements Xml.Savable
{
	public static final int MIN_PORT = 1;
	public static final int MAX_PORT = 65535;

	private final boolean toMaster;
	private String remoteHost;
	private int remotePort;
	private String localHost;
	private int localPort;
	private final ValueEventSource listeners;

	public UdpSettings(boolean toMaster)
	{
		this.toMaster = toMaster;

		// Master-facing default: listen on localhost port 502 with no remote end. Otherwise: send
		// to localhost port 502 from any local interface with a local port of 0.
		if (toMaster)
		{
			remoteHost = "";
			remotePort = 0;
			localHost = "localhost";
			localPort = 502;
		}
		else
		{
			remoteHost = "localhost";
			remotePort = 502;
			localHost = "";
			localPort = 0;
		}

		listeners = new ValueEventSource();
	}

	public String getTag()
	{
		return "udp";
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		if (!remoteHost.equals(this.remoteHost))
			this.remoteHost = remoteHost;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		if (remotePort != this.remotePort)
			this.remotePort = remotePort;
	}

	public String getLocalHost()
	{
		return localHost;
	}

	public void setLocalHost(String localHost)
	{
		if (!localHost.equals(this.localHost))
			this.localHost = localHost;
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public void setLocalPort(int localPort)
	{
		if (localPort != this.localPort)
			this.localPort = localPort;
	}

	/**
	 * Creates a UdpConnection from the current settings.
	 * After calling this method, any changes to the settings will not affect
	 * the created connection.
	 * @param reporter reporter passed to the connection
	 */
	public UdpConnection createConnection(Reporter reporter)
	{
		return new UdpConnection(remoteHost, remotePort,
				localHost, localPort, reporter);
	}

	public void addValueListener(ValueListener listener)
	{
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener)
	{
		listeners.removeListener(listener);
	}

	public void fireValueChanged()
	{
		listeners.fireValueChanged(this);
	}

	@Override
	public void save(Xml.Saver saver)
			throws IOException
	{
		// Remote host and port are not written for the master-facing role, so after a reload they
		// keep the constructor defaults.
		if (!toMaster)
		{
			saver.saveValue("remotehost", remoteHost);
			saver.saveValue("remoteport", remotePort);
		}
		saver.saveValue("localhost", localHost);
		saver.saveValue("localport", localPort);
	}

	public Xml.Loader getXmlLoader()
	{
		return new XmlLoader();
	}

	private class XmlLoader
			extends Xml.AbstractLoader
	{
		@Override
		public Xml.Loader startChild(String tag)
		{
			if (tag.equalsIgnoreCase("remotehost"))
				return new Xml.StringLoader(
						new Xml.Receiver<String>()
						{
							@Override
							public void receive(String s)
							{
								remoteHost = s;
							}
				});

			if (tag.equalsIgnoreCase("remoteport"))
				return new Xml.IntegerLoader(UdpSettings.MIN_PORT,
						UdpSettings.MAX_PORT,
						new Xml.Receiver<Integer>()
						{
							@Override
							public void receive(Integer n)
							{
								remotePort = n;
							}
				});

			if (tag.equalsIgnoreCase("localhost"))
				return new Xml.StringLoader(
						new Xml.Receiver<String>()
						{
							@Override
							public void receive(String s)
							{
								localHost = s;
							}
				});

			// The local port of a non-master link may be 0, matching its default; every other
			// loaded port must be 1 to 65535.
			if (tag.equalsIgnoreCase("localport"))
				return new Xml.IntegerLoader(
						toMaster? UdpSettings.MIN_PORT: 0,
						UdpSettings.MAX_PORT,
						new Xml.Receiver<Integer>()
						{
							@Override
							public void receive(Integer n)
							{
								localPort = n;
							}
				});

			// The generic host and port tags go to the local side for the master-facing role and
			// to the remote side otherwise.
			if (tag.equalsIgnoreCase("host"))
				return new Xml.StringLoader(
						new Xml.Receiver<String>()
						{
							@Override
							public void receive(String s)
							{
								if (toMaster)
									localHost = s;
								else
									remoteHost = s;
							}
				});

			if (tag.equalsIgnoreCase("port"))
				return new Xml.IntegerLoader(UdpSettings.MIN_PORT,
						UdpSettings.MAX_PORT,
						new Xml.Receiver<Integer>()
						{
							@Override
							public void receive(Integer n)
							{
								if (toMaster)
									localPort = n;
								else
									remotePort = n;
							}
				});

			// Any other tag gets no loader from here.
			return null;
		}

		@Override
		public void cleanup()
		{
			// The receivers set fields directly without events, so one change event is fired when
			// this loader is cleaned up.
			fireValueChanged();
		}
	}
}
