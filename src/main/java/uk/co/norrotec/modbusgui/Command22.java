/*
 * Holds one function 22 mask-write command: slave, register address, a type and radix for the two
 * masks, the OR and AND masks, and an optional expected result. send builds a ModbusMaster from
 * the current settings and records either the response time or the Modbus exception as the actual
 * result. save writes the command as XML elements. XmlLoader reads them back, gathering child
 * values and building the command when the element ends. The inner Model answers the master's
 * size, sign and radix questions from this command's type and radix.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A modbus mask-write-register command.
 */
public class Command22 implements Command<CommandResult> {
	/**
	 * XML tag for a mask-write-register command
	 */
	public static final String tag = "cmd_22";

	/**
	 * Name for mask-write-register command
	 */
	public static final String typeName = "22 Mask Write Holding Register";

	private final String name;
	private final String description;
	private final int slaveId;
	private final int address;
	private final Numeric.Type type;
	private final int radix;
	private final Numeric.Value orMask;
	private final Numeric.Value andMask;
	/**
	 * The only mutable field; it stays null until send runs or setActualResult is called.
	 */
	private CommandResult actualResult;
	/**
	 * Null for commands built with the constructor that takes no exception.
	 */
	private final CommandResult expectedResult;

	/**
	 * Gives the same answer for every index, because a mask write handles one value of the
	 * command's type.
	 */
	private class Model extends ModbusModel {
		Model(BigValueFlags flags) {
			super(flags, null);
		}

		@Override
		public int getValueSize(int index) {
			return type.getSize();
		}

		@Override
		public boolean isSigned(int index) throws ModbusException {
			return type.isSigned();
		}

		@Override
		public int getRadix(int index) throws ModbusException {
			return radix;
		}
	}

	/**
	 * Create a mask-write-register Command which has an expected result.
	 */
	Command22(String name, String description, int slaveId, int address,
			Numeric.Type type, int radix, Numeric.Value orMask,
			Numeric.Value andMask, ModbusException exception) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		this.orMask = orMask;
		this.andMask = andMask;
		// The expected result is built from the exception argument, which the loader leaves null
		// when no result element was read.
		expectedResult = CommandResult.create(exception);
		actualResult = null;
	}

	/**
	 * Create a mask-write-register Command.
	 */
	Command22(String name, String description, int slaveId, int address,
			Numeric.Type type, int radix, Numeric.Value orMask,
			Numeric.Value andMask) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		this.orMask = orMask;
		this.andMask = andMask;
		// Commands built this way have no expected result.
		expectedResult = null;
		actualResult = null;
	}

	/**
	 * Return the slave's identifer.
	 */
	public int getSlaveId() {
		return slaveId;
	}

	/**
	 * Return the address.
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * Return the type.
	 */
	public Numeric.Type getType() {
		return type;
	}

	/**
	 * Return the radix.
	 */
	public int getRadix() {
		return radix;
	}

	/**
	 * Return the OR mask.
	 */
	public Numeric.Value getOrMask() {
		return orMask;
	}

	/**
	 * Return the AND mask.
	 */
	public Numeric.Value getAndMask() {
		return andMask;
	}

	/**
	 * Return actual result.
	 */
	public CommandResult getActualResult() {
		return actualResult;
	}

	/**
	 * Set actual result.
	 */
	public void setActualResult(CommandResult actualResult) {
		this.actualResult = actualResult;
	}

	/**
	 * Return expected result.
	 */
	public CommandResult getExpectedResult() {
		return expectedResult;
	}

	/**
	 * Test for equality.
	 * 
	 * @param other
	 *            The object to be tested for equality
	 * @return Flag indicating whether objects are equal
	 */
	public boolean equals(Object other) {
		// Compares every field except actualResult; expectedResult is compared with a null check
		// on this side.
		if (this == other)
			return true;
		if (other == null)
			return false;
		// Requires an exact class match, so a subclass instance is never equal to a Command22.
		if (other.getClass() != getClass())
			return false;
		Command22 cmd = (Command22) other;
		if (!cmd.name.equals(name))
			return false;
		if (!cmd.description.equals(description))
			return false;
		if (cmd.slaveId != slaveId)
			return false;
		if (cmd.address != address)
			return false;
		if (cmd.type != type)
			return false;
		if (cmd.radix != radix)
			return false;
		if (!cmd.orMask.equals(orMask))
			return false;
		if (!cmd.andMask.equals(andMask))
			return false;
		if (expectedResult == null)
			return cmd.expectedResult == null;
		else
			return expectedResult.equals(cmd.expectedResult);
	}

	/**
	 * Return the command's hash code.
	 * 
	 * @return The hash code
	 */
	public int hashCode() {
		// Omits both results; commands that equals treats as equal still hash alike, since equals
		// compares every field hashed here.
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + address;
		hash = 29 * hash + type.hashCode();
		hash = 29 * hash + radix;
		hash = 29 * hash + orMask.hashCode();
		hash = 29 * hash + andMask.hashCode();
		return hash;
	}

	/**
	 * Convert to a string.
	 * 
	 * @return The name of this command.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Return description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Return type name.
	 */
	public String getTypeName() {
		return Command22.typeName;
	}

	/**
	 * Return tag.
	 */
	public String getTag() {
		return Command22.tag;
	}

	/**
	 * Send the command.
	 * 
	 * @param client
	 *            The Modbus client to use
	 * @param settings
	 *            The Modbus settings
	 * @exception InterruptedException
	 *                Thread was interrupted
	 * @exception IOException
	 *                I/O error on connection
	 * @exception ValueException
	 *                Some aspect of the settings caused this exception
	 */
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		try {
			// Settings are read on every send, so changes take effect on the next send.
			BigValueFlags bigValue = settings.getBigValue().getValue();
			GeneralSettings general = settings.getGeneral();
			int maxPduSize = general.getMaxPdu().getValue();
			boolean checkCountLimits = general.getCheckCountLimits().getValue();
			boolean strictChecking = general.getStrictChecking().getValue();
			boolean allowLong = general.getAllowLongMessages().getValue();
			// A new master is built for each send and bound to this command's slave ID and a Model
			// using the current big-value flags.
			ModbusMaster master = new ModbusMaster(
					new Model(bigValue),
					client,
					slaveId,
					maxPduSize,
					checkCountLimits,
					strictChecking,
					allowLong,
					false);
			// maskWriteRegister takes the AND mask before the OR mask, both as long values.
			master.maskWriteRegister(address, andMask.getLongValue(),
					orMask.getLongValue());
			// On success the actual result holds the response time.
			actualResult = CommandResult.create(master.getResponseTime());
		} catch (ModbusException exception) {
			// Modbus errors become the actual result instead of being thrown; IOException and
			// InterruptedException pass through and leave the previous actual result unchanged.
			actualResult = CommandResult.create(exception);
		}
	}

	/**
	 * Save the command as XML.
	 * 
	 * @param saver
	 *            The XML saver.
	 */
	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		saver.saveValue("type", type.toString());
		// The radix is stored in the name form that convertRadix produces.
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		// The masks are always written in decimal under omask and amask, matching the loader
		// branches that parse those tags in radix 10.
		saver.saveValue("omask", orMask, 10);
		saver.saveValue("amask", andMask, 10);
		// The result element is written only for commands that have an expected result.
		if (expectedResult != null)
			saver.saveValue("result", expectedResult);
	}

	/**
	 * Create an XML loader.
	 * 
	 * @param receiver
	 *            The receiver for the loaded file
	 * @param isTester
	 *            Flag indicating we're in Modbus Tester
	 * @return The XML loader
	 */
	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
			boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	/*
	 * Loader for XML file.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;

		/**
		 * Collect values as child elements arrive; any tag that never appears keeps the
		 * constructor's default.
		 */
		private String name;
		private String description;
		private int slaveId;
		private int address;
		private Numeric.Type type;
		private int radix;
		private Numeric.Value orMask;
		private Numeric.Value andMask;
		private ModbusException exception;

		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;

			// Masks start as null so that end can report them as missing; name starts empty for
			// the same reason.
			name = "";
			description = "";
			slaveId = 1;
			address = 0;
			type = Numeric.Type.uint16;
			radix = 10;
			orMask = null;
			andMask = null;
			exception = null;
		}

		public Xml.Loader startChild(String tag) {
			if (tag.equalsIgnoreCase("name"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						// An empty name is rejected at once; end rejects a missing name element
						// too.
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				});
			if (tag.equalsIgnoreCase("description"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						description = value;
					}
				});
			// The loader restricts the slave ID to 0 to 255.
			if (tag.equalsIgnoreCase("slaveid"))
				return new Xml.IntegerLoader(0, 255,
						new Xml.Receiver<Integer>() {
							public void receive(Integer value) {
								slaveId = value;
							}
						});
			// Register addresses are limited to 0 to 0xffff.
			if (tag.equalsIgnoreCase("address"))
				return new Xml.IntegerLoader(0, 0xffff,
						new Xml.Receiver<Integer>() {
							public void receive(Integer value) {
								address = value;
							}
						});
			if (tag.equalsIgnoreCase("type"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						try {
							// "discrete" maps to int1; any other text must name a Numeric.Type
							// constant. Float types are refused, and valueOf's
							// IllegalArgumentException for an unknown name becomes a
							// ValueException.
							if (value.equals("discrete"))
								type = Numeric.Type.int1;
							else {
								type = Numeric.Type.valueOf(value);
								if (type.isFloat())
									throw new ValueException("Invalid type");
							}
						} catch (IllegalArgumentException exception) {
							throw new ValueException(exception.getMessage());
						}
					}
				});
			if (tag.equalsIgnoreCase("radix"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String radixName) throws ValueException {
						// Any radix other than "10" turns the type read so far into its unsigned()
						// form; "10U" is also rewritten to "10" first, giving radix 10 with an
						// unsigned type. A type element that appears after radix overwrites this
						// conversion.
						if (!radixName.equals("10")) {
							if (radixName.equals("10U"))
								radixName = "10";
							type = type.unsigned();
						}
						radix = RadixSelector.convertRadix(radixName);
					}
				});
			// Parsed with the type and radix in effect when this element starts, so type and radix
			// must come before the masks in the file.
			if (tag.equalsIgnoreCase("ormask"))
				return new Xml.NumericLoader(type, radix, false,
						new Xml.Receiver<Numeric.Value>() {
							public void receive(Numeric.Value value)
									throws ValueException {
								orMask = value;
							}
						});
			// The form save writes, always parsed as decimal.
			if (tag.equalsIgnoreCase("omask"))
				return new Xml.NumericLoader(type, 10, false,
						new Xml.Receiver<Numeric.Value>() {
							public void receive(Numeric.Value value)
									throws ValueException {
								orMask = value;
							}
						});
			if (tag.equalsIgnoreCase("andmask"))
				return new Xml.NumericLoader(type, radix, false,
						new Xml.Receiver<Numeric.Value>() {
							public void receive(Numeric.Value value)
									throws ValueException {
								andMask = value;
							}
						});
			if (tag.equalsIgnoreCase("amask"))
				return new Xml.NumericLoader(type, 10, false,
						new Xml.Receiver<Numeric.Value>() {
							public void receive(Numeric.Value value)
									throws ValueException {
								andMask = value;
							}
						});
			if (tag.equalsIgnoreCase("result"))
				return new Xml.AbstractLoader() {
					public Xml.Loader startChild(String tag) {
						if (tag.equalsIgnoreCase("exception"))
							return CommandResult.getExceptionLoader(
									new Xml.Receiver<ModbusException>() {
										public void receive(ModbusException e) {
											exception = e;
										}
									});
						return null;
					}
				};
			// Unrecognised tags return null.
			return null;
		}

		public void end(String value) throws ValueException {
			// Text placed directly inside the command element is an error.
			if (!value.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			// The messages name omask and amask, but ormask and andmask fill the same fields.
			if (orMask == null)
				throw new ValueException("<omask> missing");
			if (andMask == null)
				throw new ValueException("<amask> missing");
			// Only tester commands keep the loaded exception as their expected result; otherwise
			// it is discarded.
			if (isTester) {
				Command22 cmd = new Command22(name, description, slaveId,
						address, type, radix, orMask, andMask, exception);
				receiver.receive(cmd);
			} else {
				Command22 cmd = new Command22(name, description, slaveId,
						address, type, radix, orMask, andMask);
				receiver.receive(cmd);
			}
		}
	}
}
