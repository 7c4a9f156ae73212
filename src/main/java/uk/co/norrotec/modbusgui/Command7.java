/*
 * Models one Modbus function 7 request to a single slave. send issues a transaction with function
 * code 7 and an empty request body, then waits until the client has handled it. On success it
 * stores the first response byte as a uint16 status in actualResult; on a failed exchange it
 * stores an undefined status together with the exception. In tester mode the command also carries
 * an expected Result holding a pattern, and Result.matches compares that against the actual
 * result. save writes the name, description, slave ID, radix and any expected result as XML, and
 * XmlLoader reads that layout back into a new command that it hands to a receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command7 implements Command<Command7.Result>
{
	private final String name;
	private final String description;
	private final int slaveId;
	private final int radix;
	/**
	 * Null for commands built with the four-argument constructor, which the loader and panel use
	 * outside tester mode. Otherwise its status is a Numeric.Pattern, which save and
	 * getExpectedStatus rely on when they cast it.
	 */
	private final Result expectedResult;
	/**
	 * Null until send runs or a result is set from outside. It takes no part in equals or
	 * hashCode, so two commands that differ only in their last response compare equal.
	 */
	private Result actualResult;

	public static final String tag = "cmd_7";
	public static final String typeName = "7 Read Exception Status";

	Command7 (String name, String description, int slaveId, int radix,
		ModbusException exception, Numeric.Pattern status)
	{
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.radix = radix;
		// The response time is 0 because an expected result describes no real exchange.
		expectedResult = new Result (status, exception, 0);
		actualResult = null;
	}
	
	Command7 (String name, String description, int slaveId, int radix)
	{
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.radix = radix;
		expectedResult = null;
		actualResult = null;
	}
	
	public int getSlaveId ()
	{
		return slaveId;
	}
	
	public int getRadix ()
	{
		return radix;
	}
	
	public Result getActualResult ()
	{
		return actualResult;
	}

	public void setActualResult (Result actualResult)
	{
		this.actualResult = actualResult;
	}

	public Result getExpectedResult ()
	{
		return expectedResult;
	}


	@Override
	public boolean equals (Object other)
	{
		if (this == other)
			return true;
	
		if (other == null)
			return false;
	
		// Exact class comparison rather than instanceof, so an instance of a subclass is never
		// equal to a plain Command7.
		if (other.getClass () != getClass ())
			return false;
	
		Command7 that = (Command7) other;
	
		if (! that.name.equals (name))
			return false;
	
		if (! that.description.equals (description))
			return false;
	
		if (that.slaveId != this.slaveId)
			return false;
	
		if (that.radix != this.radix)
			return false;

		if (this.expectedResult == null)
		{
			return that.expectedResult == null;
		}
		else
		{
			return this.expectedResult.equals (that.expectedResult);
		}
	}
	

	/**
	 * expectedResult is left out of the hash but used in equals. That stays consistent, because
	 * equal commands already share name, description, slave ID and radix.
	 */
	@Override
	public int hashCode ()
	{
		int result = 3;
		final int multiplier = 29;

		result = result * multiplier + name.hashCode ();
		result = result * multiplier + description.hashCode ();
		result = result * multiplier + slaveId;
		result = result * multiplier + radix;
		return result;
	}
	
	
	@Override
	public String toString ()
	{
		return name;
	}

	
	public String getDescription ()
	{
		return description;
	}

	
	public String getTypeName ()
	{
		return typeName;
	}

	
	public String getTag ()
	{
		return tag;
	}

	
	public void send (ModbusClient client, Settings settings)
		throws InterruptedException, IOException, ValueException
	{
		try
		{
			// Function code 7 carries no request data, hence the empty byte array.
			ModbusTransaction mt = client.createTransaction (
				slaveId, 7, new byte [0]);
			client.handleTransaction (mt);
			// handleTransaction is relied on to return only after the transaction has finished;
			// when assertions are enabled, this check reports the state otherwise.
			assert (mt.isFinished ()) : mt.getState ();

			// The trace is ended before the exception check, so a failed transaction is closed in
			// the trace as well.
			Tracer tracer = client.getTracer ();
			if (tracer != null)
				tracer.endTransaction ();

			ModbusException exception = mt.getException ();
			// Rethrowing sends the transaction's own error to the catch block below, so it becomes
			// the actual result instead of leaving send.
			if (exception != null)
				throw exception;
			
			ModbusMessage response = mt.getResponse ();
			// Strict checking demands a response of exactly one byte. Otherwise extra bytes are
			// tolerated and only the first one is read.
			if (settings.getGeneral ().getStrictChecking ().getValue ())
				response.checkSize (1);
			else
				response.checkMinSize (1);
			actualResult = new Command7.Result (
				Numeric.Type.uint16.createValue (response.getByte (0)),
				null, mt.getResponseTime ());
		}
		catch (ModbusException e)
		{
			// On failure the status is the type's undefined value and the response time is 0. When
			// an exception was expected, matches then compares only the exceptions.
			actualResult = new Command7.Result (
				Numeric.Type.uint16.undef, e, 0);
		}
	}


	public void save (Xml.Saver saver) throws IOException
	{
		saver.saveValue ("name", name);
		saver.saveValue ("description", description);
		saver.saveValue ("slaveid", slaveId);
		// The radix is stored in its string form, and the loader turns it back into a number
		// through RadixSelector.convertRadix.
		saver.saveValue ("radix", RadixSelector.convertRadix (radix));
		if (expectedResult != null)
		{
			saver.startTag ("result");
			// The expected status is written under dstatus in radix 10 whatever the display radix
			// is, so reading it never depends on the radix element. The cast holds because
			// expected results are built from a Pattern.
			saver.saveValue ("dstatus", (Numeric.Pattern) expectedResult.status, 10);
			// No exception element is written when none is expected.
			if (expectedResult.exception != null)
				CommandResult.saveException (saver, expectedResult.exception);
			saver.endTag ("result");
		}
	}


	public static Xml.Loader getXmlLoader (Xml.Receiver <Command> receiver,
		boolean isTester)
	{
		return new XmlLoader (receiver, isTester);
	}
	
	
	private static class XmlLoader extends Xml.AbstractLoader
	{
		private final Xml.Receiver <Command> receiver;
		private final boolean isTester;
		/**
		 * The defaults set in the constructor stand in for any element missing from the XML. For
		 * example, a command without <slaveid> gets slave 1.
		 */
		private String name;
		private String description;
		private int slaveId;
		private int radix;
		/**
		 * Read from comparevalues. When it is false, end discards the loaded status.
		 */
		private boolean compareData;
		private Numeric.Pattern status;
		private ModbusException exception;

		
		XmlLoader (Xml.Receiver <Command> receiver, boolean isTester)
		{
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			description = "";
			slaveId = 1;
			radix = 10;
			compareData = true;
			status = Numeric.Type.uint16.emptyPattern;
			exception = null;
		}

		
		public Xml.Loader startChild (String tag)
		{
			if (tag.equalsIgnoreCase ("name"))
			{
				return new Xml.StringLoader (new Xml.Receiver <String> ()
				{
					public void receive (String t) throws ValueException
					{
						if (t.equals (""))
							throw new ValueException ("Name missing");
						name = t;
					}
				});
			}

			if (tag.equalsIgnoreCase ("description"))
			{
				return new Xml.StringLoader (new Xml.Receiver <String> ()
				{
					public void receive (String t) throws ValueException
					{
						description = t;
					}
				});
			}

			if (tag.equalsIgnoreCase ("slaveid"))
			{
				// Slave IDs are bounded to 0 through 255, the same range the panel's slave ID
				// field uses.
				return new Xml.IntegerLoader (0, 255,
					new Xml.Receiver <Integer> ()
					{
						public void receive (Integer t)
						{
							slaveId = t;
						}
					});
			}
			
			if (tag.equalsIgnoreCase ("radix"))
			{
				return new Xml.StringLoader (new Xml.Receiver <String> ()
				{
					public void receive (String t) throws ValueException
					{
						// The spelling 10U is accepted and read as plain radix 10.
						if (t.equals ("10U"))
							t = "10";
						radix = RadixSelector.convertRadix (t);
					}
				});
			}
			
			if (tag.equalsIgnoreCase ("comparevalues"))
			{
				return new Xml.BooleanLoader (new Xml.Receiver <Boolean> ()
				{
					public void receive (Boolean t) throws ValueException
					{
						compareData = t.booleanValue ();
					}
				});
			}
			
			if (tag.equalsIgnoreCase ("result"))
			{
				return new Xml.AbstractLoader ()
				{
					public Xml.Loader startChild (String tag)
					{
						if (tag.equalsIgnoreCase ("dstatus"))
						{
							// dstatus is always parsed in radix 10, matching what save writes.
							return new Xml.NumericPatternLoader (Numeric.Type.uint16, 10,
								new Xml.Receiver <Numeric.Pattern> ()
								{
									public void receive (Numeric.Pattern t)
									{
										status = t;
									}
								});
						}
						
						if (tag.equalsIgnoreCase ("status"))
						{
							// The status element is parsed with whatever radix has been loaded so
							// far. It is read in the intended radix only when <radix> comes before
							// <result>; otherwise the default of 10 applies. The single value is
							// wrapped into a Pattern.
							return new Xml.NumericLoader (Numeric.Type.uint16, radix, true,
								new Xml.Receiver <Numeric.Value> ()
								{
									public void receive (Numeric.Value t)
									{
										status = new Numeric.Pattern (t);
									}
								});
						}

						if (tag.equalsIgnoreCase ("exception"))
						{
							return CommandResult.getExceptionLoader (
								new Xml.Receiver <ModbusException> ()
								{
									public void receive (ModbusException t)
									{
										exception = t;
									}
								});
						}
						
						return null;
					}
				};
			}
			
			return null;
		}


		public void end (String contents) throws ValueException
		{
			// Text directly inside the command element is rejected, since only child elements
			// carry data.
			if (! contents.equals (""))
				throw new ValueException ("Value not allowed");
			
			// Checked here as well because the name receiver runs only when a <name> element is
			// present. A missing element leaves the empty default.
			if (name.equals (""))
				throw new ValueException ("<name> missing");
			
			if (isTester)
			{
				// When an exception is expected, or value comparison is turned off, the loaded
				// status is replaced by the type's empty pattern.
				if (exception != null || ! compareData)
					status = Numeric.Type.uint16.emptyPattern;

				Command7 command = new Command7 (
					name, description, slaveId, radix, exception,
						status);
				
				receiver.receive (command);
			}
			else
			{
				// Outside tester mode any loaded result is ignored and the command gets no
				// expected result.
				Command7 command = new Command7 (
					name, description, slaveId, radix);
				
				receiver.receive (command);
			}
		}
	}


	/**
	 * A non-static inner class, so each instance is tied to the Command7 that created it. The same
	 * status field holds a Pattern in an expected result and a Value in an actual one.
	 */
	public class Result implements Command.Result
	{
		private final Numeric.PatVal status;
		private final ModbusException exception;
		private final long responseTime;

		Result (Numeric.PatVal status, ModbusException exception, long responseTime)
		{
			this.status = status;
			this.exception = exception;
			this.responseTime = responseTime;
		}

		public ModbusException getException ()
		{
			return exception;
		}


		public long getResponseTime ()
		{
			return responseTime;
		}


		/**
		 * Meant for an actual result, whose status was built as a Numeric.Value.
		 */
		public Numeric.Value getActualStatus ()
		{
			return (Numeric.Value) status;
		}


		/**
		 * Meant for an expected result, whose status was built as a Numeric.Pattern.
		 */
		public Numeric.Pattern getExpectedStatus ()
		{
			return (Numeric.Pattern) status;
		}

		/**
		 * Called on the expected result, with the actual one as the argument. If an exception is
		 * expected, the status is ignored and only the exceptions are compared. If only the actual
		 * side has an exception, there is no match. Otherwise the expected pattern is tested
		 * against the actual value.
		 */
		public boolean matches (Command.Result other)
		{
			Result that = (Result) other;
			
			if (exception != null)
				return exception.matches (that.exception);

			if (that.exception != null)
				return false;

			return ((Numeric.Pattern) status).matches ((Numeric.Value) that.status);
		}
		
		public boolean equals (Object other)
		{
			if (this == other)
				return true;
		
			if (other == null)
				return false;
		
			if (other.getClass () != this.getClass ())
				return false;
		
			Result that = (Result) other;
			
			// When the other result has an exception, the statuses are not compared at all.
			if (that.exception != null)
				return that.exception.equals (exception);

			if (exception != null)
				return false;
			
			if (! that.status.equals (status))
				return false;
			
			return true;
		}
		

		public int hashCode ()
		{
			// A constant hash is consistent with equals, whichever fields equals compares.
			return 0;
		}
	}
}
