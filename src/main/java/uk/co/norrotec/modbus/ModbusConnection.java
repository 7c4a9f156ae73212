/*
 * Every method copies the port field into a local before use. close() clears the field, after
 * which send() and receive() throw a path-unavailable exception and discardInput() does nothing.
 * Outgoing messages are logged only once the write succeeds. I/O failures become ModbusException
 * codes: InterruptedIOException maps to timed out, any other IOException to path unavailable.
 */
package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.swing.JOptionPane;

import uk.co.norrotec.connection.Connection;
import uk.co.norrotec.util.Logger;

// Sends and receives Modbus messages over a connection, using a
// transport for the framing, and logs them.

public class ModbusConnection
{
	private Connection port; // null if not open
	private ModbusTransport transport;
	/**
	 * Stays null until setLog; it is handed unchanged to the packet logging calls and to
	 * readMessage.
	 */
	private Logger log;

	public ModbusConnection(Connection port, ModbusTransport transport)
	{
		log = null;
		this.port = port;
		this.transport = transport;
	}

	public final ModbusTransport getTransport()
	{
		return transport;
	}

	public final void discardInput()
	{
		// The local copy keeps a concurrent close(), which nulls the field, from turning the
		// reference null between the check and the read.
		Connection p = port;
		if (p == null)
			return;

		byte[] buffer = new byte[100];
		int length;
		// Reads at most 100 bytes per pass and stops when readAvailable returns 0 or less, so a
		// larger backlog is logged in several chunks.
		while ((length = p.readAvailable(buffer)) > 0)
		{
// Log whatever input is waiting, then drop it:

			ModbusPacket.logIncomingDiscard(log,
				"Unexpected input", buffer, 0, length);
		}
	}

	public final void send(ModbusPacket request)
		throws ModbusException
	{
		Connection p = port;
		if (p == null)
			throw new ModbusException(Modbus.ERROR_PATH_UNAVAILABLE,
				"Connection not open");

// Responses to broadcast requests, and some exception responses,
// are logged but not sent.

		if (!isBroadcast() && request instanceof ModbusResponse)
		{
			if (request.getSlave() == 0) // this was broadcast
			{
				// A reply to a broadcast is never written; its exception details are logged unless
				// it is a time-out.
				if (request instanceof ExceptionResponse)
				{
					ExceptionResponse exception = (ExceptionResponse)request;
					if (exception.getExceptionCode() != Modbus.ERROR_TIMED_OUT)
						exception.logDetails(log);
				}
				ModbusPacket.logLine(log, "No response: Request was broadcast");
				return;
			}

			if ((request instanceof ExceptionResponse))
			{
				ExceptionResponse exception = (ExceptionResponse)request;
				int exceptionCode = exception.getExceptionCode();

// Exception codes 10 and 11 are not sent back - they are only logged.

				if (exceptionCode == Modbus.ERROR_PATH_UNAVAILABLE ||
					exceptionCode == Modbus.ERROR_TIMED_OUT)
				{
					ModbusPacket.logLine(log, "No response: " + exception.getDescription());
					return;
				}
			}
		}

		try
		{
			// Logging follows the write, so a write that throws is never logged as sent.
			transport.writeMessage(p, request);
// Log the outgoing message:
			request.logOutgoing(log);
		}
		catch (IOException e)
		{
			throw new ModbusException(Modbus.ERROR_PATH_UNAVAILABLE,
				"I/O error: " + Monitor.describe(e));
		}
	}

	public final ModbusPacket receive(boolean masterMode)
		throws ModbusException
	{
		Connection p = port;
		if (p == null)
			throw new ModbusException(Modbus.ERROR_PATH_UNAVAILABLE,
				"Connection not open");
		try
		{
			// InterruptedIOException is caught first because it is a subclass of IOException; the
			// order matters.
			ModbusPacket message = transport.readMessage(p, log, masterMode);
			message.logIncoming(log);
			return message;
		}
		catch (InterruptedIOException e)
		{
			throw new ModbusException(Modbus.ERROR_TIMED_OUT,
				"Timed out");
		}
		catch (IOException e)
		{
			throw new ModbusException(Modbus.ERROR_PATH_UNAVAILABLE,
				"I/O error: " + Monitor.describe(e));
		}
	}

	public final void setLog(Logger log)
	{
		this.log = log;
	}

	public final Logger getLog()
	{
		return log;
	}

	public final void close()
	{
		Connection p = port;
		port = null;
		// Clearing the field first means a second close() finds null and closes nothing.
		if (p != null)
			p.close();
	}

// When true, send() skips its broadcast and exception checks.

	public final boolean isBroadcast()
	{
		return transport.isOpen();
	}

	/**
	 * Leaves every field null, so send and receive throw "Connection not open" before touching the
	 * transport.
	 */
	public ModbusConnection()
	{
	}

	public static void checkJavaVersion(String minimum)
	{
		String jreVersion = "?.?";
		double min = 0.0;
		double act = 0.0;
		try
		{
			// A failed parse leaves the default 0.0: a bad minimum lets any version pass, while an
			// unreadable JRE version fails any positive minimum; "1.8" against "17" gives 17.0 ≥
			// 1.8 and passes.
			min = Double.parseDouble(minimum);
			jreVersion = System.getProperty("java.specification.version");
			act = Double.parseDouble(jreVersion);
		}
		catch (Exception e)
		{
		}

		if (act < min)
		{
			String[] message = new String[]
			{
				"This program requires Java JRE " + minimum + " or later.",
				"You are using Java JRE " + jreVersion + ".",
				"We recommend that you upgrade to the latest version."
			};
			JOptionPane.showMessageDialog(null, message,
				"Java JRE too old",
				JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}
}
