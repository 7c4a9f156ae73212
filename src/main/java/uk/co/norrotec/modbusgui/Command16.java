/*
 * Describes one Modbus write-multiple-holding-registers request, runs it, and saves and loads it
 * as XML. The command cannot change after construction except for its actual result. send builds a
 * register model and a ModbusMaster from the current settings, writes every value starting at the
 * address, and stores either the response time or the Modbus exception. save writes the fields as
 * child elements. The nested XmlLoader gathers them into its own fields, and end checks them and
 * hands a new command to the receiver. When loading, type must come before radix and the data, or
 * they are not interpreted correctly.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;

/** Write multiple holding registers (function 16). */
public class Command16
	implements Command<CommandResult>
{
	/**
	 * XML element tag for this kind of command; Command16Panel.getTag returns the same constant.
	 */
	public final static String tag = "cmd_16";
	public final static String typeName = "16 Write Multiple Holding Registers";

	private final String name;
	private final String description;
	private final int slaveId;
	private final int address;
	private final Type type;
	private final int radix;
	/**
	 * Values to write, one per register slot; the count sent is data.length. The array is cloned
	 * on the way in and out, so a caller's array cannot be resized or reordered under the command.
	 */
	private final Value[] data;

	/**
	 * Null until send runs or setActualResult is called; equals and hashCode leave it out.
	 */
	private CommandResult actualResult;
	/**
	 * Null when built without an expected exception. hashCode leaves it out, which keeps hashCode
	 * consistent with equals because equal commands still hash alike.
	 */
	private final CommandResult expectedResult;

	/** Initialise with an expected result. */
	Command16(String name, String description,
		int slaveId, int address, Type type, int radix,
		Value[] data, ModbusException expectedException)
	{
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		this.data = data.clone();
		expectedResult = CommandResult.create(expectedException);
		actualResult = null;
	}

	/** Initialise without an expected result. */
	Command16(String name, String description, int slaveId,
		int address, Type type, int radix, Value[] data)
	{
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		this.data = data.clone();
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

	public Type getType()
	{
		return type;
	}

	public int getRadix()
	{
		return radix;
	}

	public Value[] getData()
	{
		return data.clone();
	}

	@Override
	public CommandResult getActualResult()
	{
		return actualResult;
	}

	public void setActualResult(CommandResult result)
	{
		actualResult = result;
	}

	@Override
	public CommandResult getExpectedResult()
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
		final Command16 command = (Command16)other;
		if (! command.name.equals(name))
			return false;
		if (! command.description.equals(description))
			return false;
		if (command.slaveId != slaveId)
			return false;
		if (command.address != address)
			return false;
		if (command.type != type)
			return false;
		if (command.radix != radix)
			return false;
		if (! Arrays.equals(command.data, data))
			return false;
		// Two null expected results match each other. Otherwise CommandResult.equals decides.
		if (expectedResult == null)
		{
			return (command.expectedResult == null);
		}
		else
		{
			return expectedResult.equals(command.expectedResult);
		}
	}

	@Override
	public int hashCode()
	{
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + address;
		hash = 29 * hash + type.hashCode();
		hash = 29 * hash + radix;
		hash = 29 * hash + Arrays.hashCode(data);
		return hash;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getTypeName()
	{
		return typeName;
	}

	@Override
	public String getTag()
	{
		return tag;
	}

	@Override
	public void send(ModbusClient client, Settings settings)
		throws InterruptedException, IOException, ValueException
	{
		try
		{
			// Settings are read on every send, so changes to big-value flags or general limits
			// apply to the next send without rebuilding the command.
			final BigValueFlags bigValue =
				settings.getBigValue().getValue();
			// Wraps the values with their type, radix and start address so the master can use them
			// as its data source.
			final CommandRegisterModbusModel model =
				new CommandRegisterModbusModel(bigValue, type,
					radix, address, data);
			final GeneralSettings general =
				settings.getGeneral();
			final int maxPdu =
				general.getMaxPdu().getValue();
			final boolean checkCountLimits =
				general.getCheckCountLimits()
					.getValue();
			final boolean strictChecking =
				general.getStrictChecking()
					.getValue();
			final boolean allowLongMessages =
				general.getAllowLongMessages()
					.getValue();
			final ModbusMaster master =
				new ModbusMaster(model, client, slaveId,
					maxPdu, checkCountLimits,
					strictChecking, allowLongMessages,
					false);
			// The register count is the number of values. A successful write records the response
			// time as the actual result.
			master.writeMultipleRegisters(address, data.length);
			actualResult = CommandResult.create(
				master.getResponseTime());
		}
		catch (ModbusException e)
		{
			// A Modbus error is stored as the actual result and not rethrown. IOException,
			// InterruptedException and ValueException propagate and leave the previous actual
			// result in place.
			actualResult = CommandResult.create(e);
		}
	}

	@Override
	public void save(Saver saver)
		throws IOException
	{
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		// Elements are written as type, then radix, then values, which is the order XmlLoader
		// needs because it reads the current type while handling radix and the data.
		saver.saveValue("type", type.toString());
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		// Values are always saved in decimal as ddata, whatever the display radix, so loading them
		// does not depend on the radix element.
		saver.saveValue("ddata", data, 10);
		// Only tester commands carry an expected result.
		if (expectedResult != null)
			saver.saveValue("result", expectedResult);
	}

	public static Loader getXmlLoader(Receiver<Command> receiver,
		boolean isTester)
	{
		return new XmlLoader(receiver, isTester);
	}

	/** Internal class to load data from an XML file. */
	static private class XmlLoader
		extends AbstractLoader
	{
		private final Receiver<Command> receiver;
		private final boolean isTester;

		/**
		 * These fields collect child elements as they arrive. The constructor's defaults apply to
		 * any child that is absent.
		 */
		private String name;
		private String description;
		private int slaveId;
		private int address;
		private Type type;
		private int radix;
		private Value[] data;
		private ModbusException exception;

		/** Construct an XML loader with no value. */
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
			data = null;
			exception = null;
		}

		@Override
		public Loader startChild(String localName)
		{
			if (localName.equalsIgnoreCase("name"))
			{
				return new Xml.StringLoader(
					new Receiver<String>()
				{
					@Override
					public void receive(String value)
						throws ValueException
					{
						// An empty name is rejected here, and end also rejects a missing name
						// element.
						if (value.equals(""))
							throw new ValueException(
								"Name missing");
						name = value;
					}
				});
			}
			else if (localName.equalsIgnoreCase(
				"description"))
			{
				return new Xml.StringLoader(
					new Receiver<String>()
				{
					@Override
					public void receive(String value)
						throws ValueException
					{
						description = value;
					}
				});
			}
			else if (localName.equalsIgnoreCase("slaveid"))
			{
				return new Xml.IntegerLoader(
					0, 255, new Receiver<Integer>()
				{
					@Override
					public void receive(Integer id)
					{
						slaveId = id;
					}
				});
			}
			else if (localName.equalsIgnoreCase("address"))
			{
				return new Xml.IntegerLoader(
					0, 65535, new Receiver<Integer>()
				{
					@Override
					public void receive(Integer addr)
					{
						address = addr;
					}
				});
			}
			else if (localName.equalsIgnoreCase("type"))
			{
				return new Xml.StringLoader(
					new Receiver<String>()
				{
					@Override
					public void receive(String value)
						throws ValueException
					{
						try
						{
							// 'discrete' is accepted for the one-bit type. Any other value must
							// exactly match a Type constant name, or valueOf throws and the error
							// is rethrown as a ValueException.
							if (value
								.equals("discrete"))
							{
								type = Type.int1;
							}
							else
							{
								type = Type
									.valueOf(
									value);
							}
						}
						catch (IllegalArgumentException e)
						{
							throw new ValueException(
								e.getMessage());
						}
					}
				});
			}
			else if (localName.equalsIgnoreCase("radix"))
			{
				return new Xml.StringLoader(
					new Receiver<String>()
				{
					@Override
					public void receive(String value)
						throws ValueException
					{
						// Any radix other than plain '10' makes the type unsigned, so this element
						// must follow type, or a later type element overwrites it. For example,
						// '10U' gives radix 10 with type.unsigned(), while '10' leaves the type
						// signed.
						if (! value.equals("10"))
						{
							if (value.equals("10U"))
								value = "10";
							type = type.unsigned();
						}
						radix =
							RadixSelector.convertRadix(
							value);
					}
				});
			}
			else if (localName.equalsIgnoreCase("ddata"))
			{
				// The array loader captures the current type when the element starts, so type (and
				// any unsigned change from radix) must already be loaded. ddata is parsed in
				// decimal.
				return new Xml.NumericArrayLoader(type,
					10, false, new Receiver<Value[]>()
				{
					/**
					 * Receive and check data.
					 */
					@Override
					public void receive(Value[] newData)
						throws ValueException
					{
						// The 65535 limit is the same maximum as the panel's count field.
						if (newData.length > 65535)
						{
							throw new ValueException(
								"Too many values " +
								"(> 65535)");
						}
						data = newData;
					}
				});
			}
			else if (localName.equalsIgnoreCase("xdata"))
			{
				// xdata is parsed as hexadecimal.
				return new Xml.NumericArrayLoader(type,
					16, false, new Receiver<Value[]>()
				{
					/**
					 * Receive and check data.
					 */
					@Override
					public void receive(Value[] newData)
						throws ValueException
					{
						if (newData.length > 65535)
						{
							throw new ValueException(
								"Too many values " +
								"(> 65535)");
						}
						data = newData;
					}
				});
			}
			else if (localName.equalsIgnoreCase("data"))
			{
				// data is parsed in the radix loaded so far, so a radix element must come before
				// it to take effect.
				return new Xml.NumericArrayLoader(type,
					radix, false, new Receiver<Value[]>()
				{
					/**
					 * Receive and check data.
					 */
					@Override
					public void receive(Value[] newData)
						throws ValueException
					{
						if (newData.length > 65535)
						{
							throw new ValueException(
								"Too many values " +
								"(> 65535)");
						}
						data = newData;
					}
				});
			}
			else if (localName.equalsIgnoreCase("result"))
			{
				// Inside result, only an exception child is read; it becomes the expected
				// exception for a tester command.
				return new Xml.AbstractLoader()
				{
					@Override
					public Loader startChild(
						String localName)
					{
						if (localName
							.equalsIgnoreCase(
							"exception"))
						{
							return CommandResult
								.getExceptionLoader(
								new Receiver<
								ModbusException>()
							{
								@Override
								public void receive(
									ModbusException e)
								{
									exception =
										e;
								}
							});
						}
						else
						{
							return null;
						}
					}
				};
			}
			else
			{
				return null;
			}
		}

		/**
		 * Create a command from the loaded data.
		 *
		 * @param data Element text, which must be empty
		 * @throws ValueException  On problem with fields
		 */
		@Override
		public void end(String data)
			throws ValueException
		{
			// The command element may hold only child elements, not text of its own.
			if (! data.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (this.data == null)
				throw new ValueException("<data> missing");
			// Tester loaders keep the expected exception, which stays null if no result element
			// was seen. Other loaders drop it.
			if (isTester)
			{
				final Command16 command =
					new Command16(name, description,
					slaveId, address, type, radix, this.data,
					exception);
				receiver.receive(command);
			}
			else
			{
				final Command16 command =
					new Command16(name, description,
					slaveId, address, type, radix,
					this.data);
				receiver.receive(command);
			}
		}
	}
}
