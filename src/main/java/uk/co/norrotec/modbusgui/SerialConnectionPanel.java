/*
 * Builds the serial-port settings form and opens a serial Modbus connection from those settings.
 * The constructor lists the system's serial ports through javax.comm. It then builds a six-field
 * settings record (port, speed, parity, data bits, stop bits, RTS) with a matching form item for
 * each field, and keeps the record as the panel's settings object. openConnection reads the port
 * name from that record, opens and configures the port through the private getters, and holds the
 * resulting SerialConnection until close. Static accessors give other classes in the package the
 * open connection and the decoded settings.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.connection.SerialConnection;
import uk.co.norrotec.data.OptionData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.StringData;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.OptionItem;
import uk.co.norrotec.value.OptionValue;
import uk.co.norrotec.value.RecordValue;
import uk.co.norrotec.value.StringValue;

public final class SerialConnectionPanel
	extends ConnectionType
{
	// Array of port names available on the system (e.g. "COM1"). If
	// there aren't any, then just put up a single option labelled
	// "none".
	private String[] portNames;

	/**
	 * The form shown for this panel; it pairs each record key in names with the form item at the
	 * same position.
	 */
	private FieldForm descriptor;
	private OptionItem portField;
	private OptionItem speedField;
	private OptionItem parityField;
	private OptionItem dataBitsField;
	private OptionItem stopBitsField;
	private OptionItem rtsField;
	/**
	 * Set by openConnection and reset to null by close, so it is non-null only while a port is
	 * open through this panel.
	 */
	private SerialConnection connection;

	/**
	 * The RecordValue built in the constructor; every getter casts it to RecordData and reads one
	 * field by its record key.
	 */
	private Object data;

	// Constructor
	//
	// This uses the CommPortIdentifier class to obtain a list
	// of available port names.
	public
	SerialConnectionPanel(ModbusGuiHost applet)
	{
		super(applet);
		
		List<CommPortIdentifier> v = new ArrayList<CommPortIdentifier>();
		// Each identifier is checked, and only those of type PORT_SERIAL are kept, so parallel and
		// other port types never appear in the list.
		Enumeration e = CommPortIdentifier.getPortIdentifiers();
		
		connection = null;
		
		while (e.hasMoreElements())
		{
			CommPortIdentifier p = (CommPortIdentifier)e.nextElement();
			if (p.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				v.add(p);
			}
		}
		
		// This guarantees that portNames has at least one entry, which portNames[0] relies on when
		// the default port value is set below.
		if (v.size() == 0)
		{
			// No ports available locally. Add an option just
			// to indicate this.
			portNames = new String[]{ "none" };
		}
		else
		{
			portNames = new String[v.size()];
			// The iterator walks v in the order the ports were enumerated, so portNames keeps that
			// order.
			Iterator iter = v.iterator();
			for (int i = 0; i < portNames.length; i++)
			{
				portNames[i] =
					((CommPortIdentifier)iter.next()).
						getName();
			}
		}

		//-------------------
		// SetUp Controls
		//-------------------
		StringValue portValue = new StringValue(portNames[0]);
		portField = new OptionItem("Port", "Name of serial port", portNames);
		portField.setMnemonic(KeyEvent.VK_P);
		portField.setEditable(true);

		// The value and the form item are given their option lists separately, so the two lists
		// must be edited together. The value starts at 9600.
		OptionValue speedValue = new OptionValue(
			new String[]
			{
				"1200",
				"2400",
				"4800",
				"9600",
				"19200",
				"38400",
				"57600",
				"115200"
			},
			"9600");
		speedField = new OptionItem(
			"Speed",
			"Speed in bits/second",
			new String[]
			{
				"1200",
				"2400",
				"4800",
				"9600",
				"19200",
				"38400",
				"57600",
				"115200"
			});
		speedField.setMnemonic(KeyEvent.VK_S);

		OptionValue parityValue = new OptionValue(
			new String[]
			{
				"None",
				"Odd",
				"Even"
			},
			"None");
		parityField = new OptionItem(
			"Parity",
			"Parity",
			new String[]
			{
				"None",
				"Odd",
				"Even"
			});
		parityField.setMnemonic(KeyEvent.VK_A);

		OptionValue dataBitsValue = new OptionValue(
			new String[]
			{
				"7",
				"8"
				
			},
			"8");
		dataBitsField = new OptionItem(
			"Data Bits",
			"Number of data bits",
			new String[]
			{
				"7",
				"8"
				
			});
		dataBitsField.setMnemonic(KeyEvent.VK_D);

		OptionValue stopBitsValue = new OptionValue(
			new String[]
			{
				"1",
				"2"
			});
		stopBitsField = new OptionItem(
			"Stop Bits",
			"Number of stop bits",
			new String[]
			{
				"1",
				"2"
			});
		stopBitsField.setMnemonic(KeyEvent.VK_O);

		OptionValue rtsValue = new OptionValue(
			new String[]
			{
				"High",
				"Flow control",
				"RS485"
			},
			"High");
		rtsField = new OptionItem(
			"RTS Control",
			"What to do with RTS control line",
			new String[]
			{
				"High",
				"Flow Control",
				"RS485"
			});
		rtsField.setMnemonic(KeyEvent.VK_R);

		String[] names = {
			"port",
			"speed",
			"parity",
			"databits",
			"stopbits",
			"rts"
		};
		

		// Classes match names by position: the port is free text and every other field is an
		// option.
		Class[] classes = {
			StringData.class,
			OptionData.class,
			OptionData.class,
			OptionData.class,
			OptionData.class,
			OptionData.class
		};
		
		RecordValue connValues =
			new RecordValue(names, classes);
		
		// Every key put here must be one of the names above, or the record has no slot for it.
		connValues.put("port", portValue);
		connValues.put("speed", speedValue);
		connValues.put("parity", parityValue);
		connValues.put("databits", dataBitsValue);
		connValues.put("stopbits", stopBitsValue);
		connValues.put("rts", rtsValue);
		
		FormItem[] items = {
			portField,
			speedField,
			parityField,
			dataBitsField,
			stopBitsField,
			rtsField
		};
		
		descriptor = new FieldForm(names, items);
		descriptor.setTitle("Serial");
		descriptor.setLabel("Serial");
		
		// SerialSettingsListener is told of every change to the settings record.
		connValues.addListener(new SerialSettingsListener(this));
		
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
		return "serial";
	}
	
	private void
	throwOpenError(String portName)
		throws IOException
	{
		throw new IOException(
			"Can't open port "
			+ portName
			+ ": \n"
			+ "No such port, or the port is in use, or you don't\n"
			+ "have permission to access it.\n"
			+ "If the port has become available since you\n"
			+ "started "
			+ context.getSubtitle()
			+ ", you may need to restart it.");
	}
	
	/**
	 * Open the connection. If this fails, report a helpful error.
	 */
	public Connection
	openConnection()
		throws IOException
	{
		SerialPort port = null;
		CommPort activePort = null;
		
		// The name is used exactly as stored, including the placeholder entry when no ports were
		// found.
		String portName = ((RecordData)data).getField("port").toString();

		try
		{
			CommPortIdentifier portId =
				CommPortIdentifier.getPortIdentifier(portName);
			// The open call waits up to 100 ms for the port to be released by another owner, and
			// it registers the subtitle as the owner name.
			activePort = portId.open(
				context.getSubtitle(),
				100	// milliseconds
				);
		}
		catch (NoSuchPortException e2)
		{
			// throwOpenError always throws, so activePort is non-null once this try block
			// completes.
			throwOpenError(portName);
		}
		catch (PortInUseException e2)
		{
			throwOpenError(portName);
		}
		catch (Exception e2)
		{
			// Any other failure is wrapped, keeping the original exception as its cause.
			IOException e = new IOException("Can't open port");
			e.initCause(e2);
			throw e;
		}
		
		if (!(activePort instanceof SerialPort))
		{
			// The port is released before the error is thrown, so it is not left held.
			activePort.close();
			throw new IOException(
				portName + " is not a serial port");
		}
		
		port = (SerialPort)activePort;

		try
		{
			connection = new SerialConnection(port);
		}
		catch (IOException e)
		{
			// No connection owns the port yet, so it is closed here directly.
			port.close();
			throw e;
		}

		try
		{
			// getSpeed can also throw IOException for non-numeric text. Any failure here goes
			// through close(), which closes the connection and clears the field, so a failed open
			// leaves no port held.
			connection.setParams(
				getSpeed(),
				getDataBits(),
				getStopBits(),
				getParity());
			connection.setFlowControl(getRts());
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
		
		return connection;
	}
	
	public void
	close()
	{
		// Before open, or after a previous close, the field is null and nothing is closed.
		if (connection != null)
		{
			connection.close();
		}
		
		connection = null;
	}
	
	//---------------------------
	// Get Settings from Controls
	//---------------------------
	
	/**
	 * Get the selected speed of the serial port. Throw an
	 * IOException if it is not a number.
	 */
	private int
	getSpeed()
		throws IOException
	{
		String speedString = ((RecordData)data).getField("speed").toString();
		
		try
		{
			// For example, "19200" gives 19200.
			return Integer.parseInt(speedString);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Bad speed: " + speedString);
		}
	}
	
	private int
	getDataBits()
	{
		String selectedOption = ((RecordData)data).getField("databits").toString();
		
		// Any text other than "7" gives 8 data bits.
		if (selectedOption.equals("7"))
		{
			return 7;
		}
		else
		{
			// Default to 8 data bits
			return 8;
		}
	}
	
	private int
	getStopBits()
	{
		String selectedOption = ((RecordData)data).getField("stopbits").toString();
		
		if (selectedOption.equals("2"))
		{
			return 2;
		}
		else
		{
			// Default to 1 stop bit
			return 1;
		}
	}
	
	private int
	getParity()
	{
		String selectedOption = ((RecordData)data).getField("parity").toString();
		
		// The comparisons are case-sensitive. "Odd" and "Even" select those parities, and any
		// other text gives no parity.
		if (selectedOption.equals("Odd"))
		{
			return SerialPort.PARITY_ODD;
		}
		else if (selectedOption.equals("Even"))
		{
			return SerialPort.PARITY_EVEN;
		}
		else
		{
			// Default is "None"
			return SerialPort.PARITY_NONE;
		}
	}
	
	private int
	getRts()
	{
		String selectedOption = ((RecordData)data).getField("rts").toString();
		
		// "High" gives no flow control and "RS485" gives both RTS/CTS bits. Any other text,
		// including the "Flow Control" label, falls through to RTS/CTS output only.
		if (selectedOption.equals("High"))
		{
			return SerialPort.FLOWCONTROL_NONE;
		}
		else if (selectedOption.equals("Low"))
		{
		    return SerialPort.FLOWCONTROL_RTSCTS_IN;
		}
		else if (selectedOption.equals("RS485"))
		{
		    return SerialPort.FLOWCONTROL_RTSCTS_IN
				| SerialPort.FLOWCONTROL_RTSCTS_OUT;
		}
		else
		{
			// Default is "Flow Control"
			return SerialPort.FLOWCONTROL_RTSCTS_OUT;
		}
	}
	
	/**
	 * This is called when the running or selectable state has
	 * changed. Controls that should not be changed are disabled.
	 */
	public void
	setState(boolean running, boolean selectable)
	{
	    super.setState(running, selectable);
	    // The port can be changed only while the panel is enabled, running and not selectable. The
	    // line parameters ignore the selectable flag.
	    portField.setEnabled(enabled && running && !selectable);
	    speedField.setEnabled(enabled && running);
	    parityField.setEnabled(enabled && running);
	    dataBitsField.setEnabled(enabled && running);
	    stopBitsField.setEnabled(enabled && running);
	    rtsField.setEnabled(enabled && running);
	}

	// Accessors for the helper classes
	static SerialConnection
	getConnection(SerialConnectionPanel panel)
	{
		// Returns null when no connection is open.
		return panel.connection;
	}

	static int
	getSpeed(SerialConnectionPanel panel)
		throws IOException
	{
		return panel.getSpeed();
	}

	static int
	getDataBits(SerialConnectionPanel panel)
	{
		return panel.getDataBits();
	}

	static int
	getStopBits(SerialConnectionPanel panel)
	{
		return panel.getStopBits();
	}

	static int
	getParity(SerialConnectionPanel panel)
	{
		return panel.getParity();
	}

	static int
	getRts(SerialConnectionPanel panel)
	{
		return panel.getRts();
	}

}
