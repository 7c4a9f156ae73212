/*
 * Builds the TCP host-and-port settings form and opens a socket connection from it. The
 * constructor builds a two-field settings record with matching form items, and the help text
 * depends on whether the panel is for a slave. openConnection reads both fields and connects, but
 * returns an IdleConnection instead when the context is restricted.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.connection.IdleConnection;
import uk.co.norrotec.connection.SocketConnection;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.StringData;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.RecordValue;
import uk.co.norrotec.value.StringValue;

// This class handles the user interface aspects of connecting to
// a particular host and port.
public final class SocketConnectionPanel
	extends ConnectionType
{
	private FieldForm descriptor;
	private FormItem portField, hostField;

	/**
	 * A RecordValue with fields host and port, read back through RecordData in openConnection.
	 */
	private Object data;
	
	public
	SocketConnectionPanel(ModbusGuiHost applet, boolean slave)
	{
		super(applet);
		
		StringValue hostValue = new StringValue("localhost");
		// For a slave the help text asks for a local address to accept on; otherwise it asks for
		// the slave's address.
		hostField = new FormItem(
			"Host",
			"<html>Host name or IP address "
			+ (slave
				? "on which to accept connections<br>"
					+ "Leave empty for any address"
				: "of slave")
			+ "</html>");
		hostField.setMnemonic(KeyEvent.VK_H);
		// Port values are limited to 1 through 65535 and default to 502, the standard Modbus TCP
		// port.
		BoundedInt portValue = new BoundedInt(1, 65535, 502);
		portField = new FormItem(
			"Port",
			("Port number " + (slave
				? "on which to listen"
				: "of slave")));
		portField.setMnemonic(KeyEvent.VK_P);

		String[] names = {
			"host",
			"port"
		};

		Class[] classes = {
			StringData.class,
			IntData.class
		};
		
		RecordValue connValues =
			new RecordValue(names, classes);
		
		connValues.put("host", hostValue);
		connValues.put("port", portValue);

		FormItem[] items = {
			hostField,
			portField
		};
		
		descriptor = new FieldForm(names, items);
		descriptor.setTitle("TCP Socket");
		descriptor.setLabel("TCP Socket");
		
		data = connValues;
	}
	
	public Object
	getSettings()
	{
	    return data;
	}
	
	public FormItem
	getDescriptor()
	{
	    return descriptor;
	}
	
	public String
	getTypeName()
	{
		return "socket";
	}
	
	public Connection
	openConnection()
		throws IOException
	{
		String host = ((RecordData)data).getField("host").toString();
		// An empty host is rejected before any socket is attempted.
		if (host.equals(""))
		{
			throw new IOException("Host name not specified");
		}
		
		// The port field is the BoundedInt put in the constructor, so its value lies within its
		// bounds.
		int port = ((IntData)((RecordData)data).getField("port")).getValue();
		Connection result = null;
		
		// When the context is restricted, no socket is opened here and an IdleConnection is returned
		// instead.
		if (context.isRestricted())
		{
			result = new IdleConnection();
		}
		else
		{
			try
			{
				// The Socket constructor connects at once. It blocks until the connection succeeds
				// or fails, and other IOExceptions pass up unchanged.
				Socket socket = new Socket(host, port);
				result = new SocketConnection(socket);
			}
			catch (UnknownHostException e)
			{
				// The exception is thrown again with the host name added to its message.
				throw new UnknownHostException(
					"Unknown host: " + host);
			}
		}
		
		return result;
	}
	
	public void
	close()
	{
		// There is no need to do anything here
	}
	
	/**
	 * This is called when the running or selectable state has
	 * changed. Controls that should not be changed are disabled.
	 */
	public void
	setState(boolean running, boolean selectable)
	{
	    super.setState(running, selectable);
	    // Host and port can be edited only while the panel is enabled, running and not selectable.
	    portField.setEnabled(enabled && running && !selectable);
	    hostField.setEnabled(enabled && running && !selectable);
    }
}
