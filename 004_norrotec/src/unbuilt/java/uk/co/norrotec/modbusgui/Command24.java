/*
 * Models a Modbus "Read FIFO Queue" command: it holds the target slave, the FIFO address, the
 * value type and radix, and optionally an expected result used when testing. send builds a
 * ModbusMaster over a 32-slot register model, reads the queue and stores the count plus the queued
 * values as the actual result; on a ModbusException it stores the exception instead. save writes
 * the command's fields and expected result as XML, and XmlLoader reads them back, building the
 * command with or without an expected result depending on the tester flag. Results are compared
 * with matches, while equals and hashCode decide command identity.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.NumericArrayLoader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

/**
 * Class representing command 24: "Read FIFO Queue"
 */
public class Command24 implements Command<Command24.Result>
{
	public static final String tag = "cmd_24";
	public static final String typeName = "24 Read FIFO Queue";

	private final String name;
	private final String description;
	private final int slaveId;
	private final int address;
	private final Type type;
	private final int radix;
	/**
	 * Stays null until send completes or setActualResult is called; it is the only command field
	 * that changes after construction.
	 */
	private Result actualResult;
	/**
	 * Null when the six-argument constructor is used, which is the path XmlLoader takes when it is
	 * not loading for a tester.
	 */
	private final Result expectedResult;


	/** Class representing the result of the "Read FIFO Queue" command. */
	public class Result implements Command.Result
	{
		private final Value[] data;
		private final ModbusException exception;
		private final long responseTime;


		Result(Value[] data, ModbusException exception, long responseTime)
		{
			// The array is cloned so later changes to the caller's array do not alter this result;
			// the Value elements themselves are shared.
			this.data = data.clone();
			this.exception = exception;
			this.responseTime = responseTime;
		}

		public ModbusException getException()
		{
			return exception;
		}


		public long getResponseTime()
		{
			return responseTime;
		}


		public Value[] getData()
		{
			return data.clone();
		}


		/**
		 * The cast throws ClassCastException for any other result class. If the other result
		 * carries an exception, only the exceptions are compared and data is ignored. Otherwise
		 * each of this result's values is checked against the value at the same index; values past
		 * the end of the other array must be undefined. For example, with 3 values here and 2
		 * there, index 2 must be undefined.
		 */
		public boolean matches(Command.Result other)
		{
			Result otherResult = (Result)other;
			if (otherResult.exception != null)
				return otherResult.exception.matches(exception);
			if (exception != null)
				return false;

			for (int i = 0; i < data.length; i++) {
				if (i < otherResult.data.length) {
					if (! data[i].matches(otherResult.data[i]))
						return false;
				}
				else if (data[i].isDefined())
					return false;
			}
			return true;
		}


		@Override
		public boolean equals(Object other)
		{
			if (this == other)
				return true;
			if (other == null)
				return false;
			if (other.getClass() != getClass())
				return false;

			Result otherResult = (Result)other;
			// When either side has an exception, the exceptions alone decide equality and the data
			// arrays are never compared.
			if (otherResult.exception != null)
				return otherResult.exception.equals(exception);
			if (exception != null)
				return false;
			if (! Arrays.equals(otherResult.data, data))
				return false;
			return true;
		}


		@Override
		public int hashCode()
		{
			// A constant hash stays consistent with equals, which may compare only exceptions and
			// ignore data.
			return 0;
		}

	}
	// end of class Result


	Command24(String name, String description, int slaveId, int address, Type type, int radix, ModbusException exception, Value[] data)
	{
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		// An expected result is not timed, so its response time is fixed at 0.
		expectedResult = new Result(data, exception, 0);
		actualResult = null;
	}


	Command24(String name, String description, int slaveId, int address, Type type, int radix)
	{
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		expectedResult = null;
		actualResult = null;
	}

	public int getSlaveId()
	{
		return slaveId;
	}

	public int getAddress()
	{
		return address;
	}

	public Numeric.Type getType()
	{
		return type;
	}

	public int getRadix()
	{
		return radix;
	}

	public Result getActualResult()
	{
		return actualResult;
	}


	public void setActualResult(Result result)
	{
		actualResult = result;
	}


	public Result getExpectedResult()
	{
		return expectedResult;
	}


	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (other.getClass() != getClass())
			return false;

		Command24 cmd = (Command24)other;
		// name and description must be non-null here; XmlLoader defaults both to an empty string.
		if (! cmd.name.equals(name))
			return false;
		if (! cmd.description.equals(description))
			return false;
		if (cmd.slaveId != slaveId)
			return false;
		if (cmd.address != address)
			return false;
		if (cmd.type != type)
			return false;
		if (cmd.radix != radix)
			return false;
		// actualResult takes no part in equality, so running a command does not change what it
		// equals.
		if (expectedResult == null)
			return (cmd.expectedResult == null);
		return expectedResult.equals(cmd.expectedResult);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields equals compares except expectedResult, so commands that are equal
		// still get equal hashes.
		int hash = 3;
		hash = hash * 29 + name.hashCode();
		hash = hash * 29 + description.hashCode();
		hash = hash * 29 + slaveId;
		hash = hash * 29 + address;
		hash = hash * 29 + type.hashCode();
		hash = hash * 29 + radix;
		return hash;
	}


	@Override
	public String toString()
	{
		return name;
	}


	public String getDescription()
	{
		return description;
	}


	public String getTypeName()
	{
		return Command24.typeName;
	}


	public String getTag()
	{
		return tag;
	}


	public void send(ModbusClient client, Settings settings) throws InterruptedException, IOException, ValueException
	{
		try {
			// Reserves 32 values, matching the 32-value limit XmlLoader puts on expected data; the
			// read fills this array through the register model.
			Value[] actualData = type.createUndefArray(32);
			BigValueFlags flags = settings.getBigValue().getValue();
			CommandRegisterModbusModel register = new CommandRegisterModbusModel(flags,
					type, radix, address, actualData);
			GeneralSettings general = settings.getGeneral();
			// The settings values come back boxed, so each is cast to its wrapper type and
			// unboxed.
			int maxPdu = (Integer)general.getMaxPdu().getValue();
			boolean enforce = (Boolean)general.getEnforceCountLimits().getValue();
			boolean strict = (Boolean)general.getStrictChecking().getValue();
			boolean longMessages = (Boolean)general.getAllowLongMessages().getValue();
			ModbusMaster master = new ModbusMaster(register, client, slaveId,
					maxPdu, enforce, strict, longMessages, false);
			master.readFifoQueue(address);

			// First value is the FIFO count, followed by the queued values
			int count = (int)actualData[0].getLongValue();
			assert count >= 0 && count < 32 : count;
			// Index 0 holds the count, so count + 1 slots are copied; a count of 3 copies
			// actualData[0] through actualData[3].
			Value[] commandData = new Value[count + 1];
			for (int i = 0; i < commandData.length; i++)
				commandData[i] = actualData[i];
			actualResult = new Result(commandData, null, master.getResponseTime());
		}
		catch (ModbusException ex) {
			// A failed request keeps a single undefined value and a response time of 0 alongside
			// the exception.
			Value[] noData = type.createUndefArray(1);
			actualResult = new Result(noData, ex, 0);
		}
	}


	public void save(Saver out) throws IOException
	{
		out.saveValue("name", name);
		out.saveValue("description", description);
		out.saveValue("slaveid", slaveId);
		out.saveValue("address", address);
		out.saveValue("type", type.toString());
		out.saveValue("radix", RadixSelector.convertRadix(radix));
		if (expectedResult != null) {
			out.startTag("result");
			// Data is always written in radix 10, matching the radix 10 that XmlLoader uses to
			// read the result data, whatever the command's own radix is.
			out.saveValue("data", expectedResult.data, 10);
			if (expectedResult.exception != null)
				CommandResult.saveException(out, expectedResult.exception);
			out.endTag("result");
		}
	}


	public static Loader getXmlLoader(Receiver<Command> receiver, boolean isTest)
	{
		return new XmlLoader(receiver, isTest);
	}


	private static class XmlLoader extends AbstractLoader
	{
		private final Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private String description;
		private int slaveId;
		private int address;
		private Numeric.Type type;
		private int radix;
		private boolean compareData;
		private Value[] data;
		private ModbusException exception;


		/**
		 * Defaults apply to any element the XML omits: slave 1, address 0, int16 and decimal.
		 */
		XmlLoader(Receiver<Command> receiver, boolean isTester)
		{
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			description = "";
			slaveId = 1;
			address = 0;
			type = Type.int16;
			radix = 10;
			compareData = true;
			data = null;
			exception = null;
		}


		public Loader startChild(String child)
		{
			if (child.equalsIgnoreCase("name")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value) throws ValueException
					{
						// An empty name is rejected here and is checked again in end, in case the
						// element is missing entirely.
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				});
			}
			else if (child.equalsIgnoreCase("description")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value) throws ValueException
					{
						description = value; }
				});
			}
			else if (child.equalsIgnoreCase("slaveid")) {
				return new IntegerLoader(0, 255, new Receiver<Integer>() {
					public void receive(Integer value)
					{
						slaveId = value;
					}
				});
			}
			else if (child.equalsIgnoreCase("address")) {
				return new IntegerLoader(0, 65535, new Receiver<Integer>() {
					public void receive(Integer value)
					{
						address = value;
					}
				});
			}
			else if (child.equalsIgnoreCase("type")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value) throws ValueException
					{
						try {
							// "discrete" is mapped to int1, and any other text must be an exact
							// Type constant name; an unknown name is turned into a ValueException.
							if (value.equals("discrete"))
								type = Type.int1;
							else
								type = Type.valueOf(value);
						}
						catch (IllegalArgumentException ex) {
							throw new ValueException(ex.getMessage());
						}
					}
				});
			}
			else if (child.equalsIgnoreCase("radix")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value) throws ValueException
					{
						// Any radix other than "10" makes the current type unsigned, and "10U"
						// means unsigned decimal. This uses the type already read, so a later type
						// element replaces the unsigned form.
						if (! value.equals("10")) {
							if (value.equals("10U"))
								value = "10";
							type = type.unsigned();
						}
						radix = RadixSelector.convertRadix(value);
					}
				});
			}
			else if (child.equalsIgnoreCase("comparevalues")) {
				return new BooleanLoader(new Receiver<Boolean>() {
					public void receive(Boolean value) throws ValueException
					{
						compareData = value;
					}
				});
			}
			else if (child.equalsIgnoreCase("result")) {
				return new AbstractLoader() {
					public Loader startChild(String nested)
					{
						if (nested.equalsIgnoreCase("data")) {
							// The data is parsed with whatever type has been read so far, so type
							// and radix must come before result for the values to have the right
							// type.
							return new NumericArrayLoader(type, 10, true,
									new Receiver<Numeric.Value[]>() {
								public void receive(Value[] value) throws ValueException
								{
									// Caps expected data at 32 values, the same size send
									// allocates for the reply.
									if (value.length > 32)
										throw new ValueException("Too many values (> 32)");
									data = value;
								}
							});
						}
						else if (nested.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(new Receiver<ModbusException>() {
								public void receive(ModbusException value)
								{
									exception = value;
								}
							});
						}
						return null;
					}
				};
			}
			return null;
		}


		/**
		 * The element may contain child elements but no text of its own, and a name is required.
		 */
		public void end(String value) throws ValueException
		{
			if (! value.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (isTester) {
				// With no data, with an exception, or with comparevalues false, the expected data
				// becomes a single undefined value. For example, a result holding only an
				// exception keeps one undefined entry next to it.
				if (data == null || exception != null || ! compareData)
					data = type.createUndefArray(1);
				Command24 cmd = new Command24(name, description, slaveId, address, type, radix, exception, data);
				receiver.receive(cmd);
			}
			else {
				// A command built outside the tester has no expected result, so matching is only
				// possible on the tester path.
				Command24 cmd = new Command24(name, description, slaveId, address, type, radix);
				receiver.receive(cmd);
			}
		}

	}
	// end of class XmlLoader

}
