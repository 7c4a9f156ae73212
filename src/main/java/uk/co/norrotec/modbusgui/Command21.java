package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusFilePacker;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** Modbus <i>write file record</i> command. */

public class Command21 implements Command<CommandResult> {

	/** XML tag for this class. */
	public static final String tag = "cmd_21";

	/** Human-readable type description. */
	public static final String typeName = "21 Write File Record";

	/** The name of this command. */
	private final String name;

	/** Human-readable description. */
	private final String description;

	/** Slave identifier. */
	private final int slaveId;

	/** The registers. */
	private final FileGroup[] groups;

	/** The numeric representation (signed, unsigned, float) of the data. */
	private final Type type;

	/** The radix for signed or unsigned values. */
	private final int radix;

	/** The values to be written to the registers. */
	private final Numeric.Value[] data;

	/** The actual result, following execution. */
	private CommandResult actualResult;

	/** The expected result, or null for non-testers. */
	private final CommandResult expectedResult;

	/** Construct a write command for testers. */

	Command21(String name, String description, int slaveId,
			FileGroup[] groups, Type type, int radix, Value[] data,
			ModbusException exception) {
		// The data array is cloned so later changes to the caller's array do not alter the
		// command. The groups array is stored without copying.
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.groups = groups;
		this.type = type;
		this.radix = radix;
		this.data = data.clone();
		expectedResult = CommandResult.create(exception);
		actualResult = null;
	}

	/** Construct a write command for non-testers. */

	Command21(String name, String description, int slaveId,
			FileGroup[] groups, Type type, int radix, Value[] data) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.groups = groups;
		this.type = type;
		this.radix = radix;
		this.data = data.clone();
		expectedResult = null;
		actualResult = null;
	}

	/** Report the slave identifier. */

	public int getSlaveId() {
		return slaveId;
	}

	/** Return the register numbers and lengths. */

	public FileGroup[] getGroups() {
		return groups;
	}

	/** Report the value type. */

	public Type getType() {
		return type;
	}

	/** Report the radix used for signed or unsigned values. */

	public int getRadix() {
		return radix;
	}

	/** Report the data values. */

	public Value[] getData() {
		// Returns a copy of the data, whereas getGroups returns the stored array itself.
		return data.clone();
	}

	/**
	 * Report the actual result from this command.
	 * 
	 * @return the actual result
	 */

	public CommandResult getActualResult() {
		return actualResult;
	}

	/**
	 * Set the actual result from this command.
	 * 
	 * @param actualResult
	 *            - the actual result
	 */

	public void setActualResult(CommandResult actualResult) {
		this.actualResult = actualResult;
	}

	/**
	 * Report the expected result.
	 * 
	 * @return the expected result or null if not a test command
	 */

	public CommandResult getExpectedResult() {
		return expectedResult;
	}

	/** Compare with another command. */

	public boolean equals(Object obj) {
		// The actual result is not compared, so a command that has been executed still equals an
		// unexecuted one with the same settings.
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (obj.getClass() != getClass())
			return false;

		Command21 command = (Command21) obj;

		if (!command.name.equals(name))
			return false;

		if (!command.description.equals(description))
			return false;

		if (command.slaveId != slaveId)
			return false;

		if (!Arrays.equals(command.groups, groups))
			return false;

		if (command.type != type)
			return false;

		if (command.radix != radix)
			return false;

		if (!Arrays.equals(command.data, data))
			return false;

		if (expectedResult == null) {
			if (command.expectedResult != null)
				return false;
		} else {
			if (!expectedResult.equals(command.expectedResult))
				return false;
		}

		return true;
	}

	/** Hash the command. */

	public int hashCode() {
		// The hash uses only fields that equals also compares, so equal commands always hash
		// alike. Groups are hashed element by element.
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		for (FileGroup group : groups)
			hash = 29 * hash + group.hashCode();
		hash = 29 * hash + type.hashCode();
		hash = 29 * hash + radix;
		hash = 29 * hash + Arrays.hashCode(data);
		return hash;
	}

	/** Report the command as a string. */

	public String toString() {
		return name;
	}

	/** Report the description. */

	public String getDescription() {
		return description;
	}

	/** Report the human-readable type name. */

	public String getTypeName() {
		return typeName;
	}

	/** Report the string used for XML element names. */

	public String getTag() {
		return tag;
	}

	/** Send this command to a slave. */

	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		BigValueFlags big = settings.getBigValue().getValue();

		// The data is wrapped in a file register model so the packer can encode it according to
		// the big-value flags, type and radix.
		FileRegisterModel model = new FileRegisterModel(big, type, radix,
				groups);
		model.setData(data);

		try {
			GeneralSettings general = settings.getGeneral();

			// The limits are read from the settings on every send, so settings changes apply to
			// the next send.
			int maxPduLength = general.getMaxPdu().getValue();
			boolean checkCountLimits = general.getCheckCountLimits()
					.getValue();
			boolean strictChecking = general.getStrictChecking().getValue();
			boolean allowLongMessages = general.getAllowLongMessages()
					.getValue();

			ModbusMaster master = new ModbusMaster(null, client, slaveId,
					maxPduLength, checkCountLimits, strictChecking,
					allowLongMessages, false);
			master.setModbusFilePacker(new ModbusFilePacker(model));
			master.writeFileRecord(groups);
			// A ModbusException is stored as the actual result instead of being thrown. Other
			// exceptions propagate to the caller.
			actualResult = CommandResult.create(master.getResponseTime());
		} catch (ModbusException x) {
			actualResult = CommandResult.create(x);
		}
	}

	/** Save the command to file. */

	public void save(Xml.Saver saver) throws IOException {
		// The element order matters to the loader: type must come before radix and data.
		saver.saveValue("name", name);

		saver.saveValue("description", description);

		saver.saveValue("slaveid", slaveId);

		saver.saveValue("type", type.toString());

		saver.saveValue("radix", RadixSelector.convertRadix(radix));

		saver.startTag("groups");
		FileGroupXml.save(saver, groups);
		saver.endTag("groups");

		// Data is always written in decimal, whatever the display radix. The loader reads it back
		// in decimal.
		saver.saveValue("data", data, 10);

		// Only tester commands carry an expected result.
		if (expectedResult != null)
			saver.saveValue("result", expectedResult);
	}

	/**
	 * Get XML loader for this command type.
	 * 
	 * @param receiver
	 *            - the object to receive the object being loaded
	 * @param isTester
	 *            - if true, object to be loaded is for a tester, not master
	 * @return the object loader
	 */

	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
			boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	/** XML loader for this command type. */

	private static class XmlLoader extends Xml.AbstractLoader {

		/** Receives the complete object. */
		private final Xml.Receiver<Command> receiver;

		private final boolean isTester;

		private String name;

		private String description;

		private int slaveId;

		private FileGroup[] groups;

		private Type type;

		private int radix;

		private Numeric.Value[] data;

		/** Expected exception from active test command. */
		private ModbusException exception;

		/** Create an XML loader. */

		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			// Groups and data start as null so end() can detect missing elements. The other fields
			// have defaults.
			name = "";
			description = "";
			slaveId = 1;
			groups = null;
			type = Type.int16;
			radix = 10;
			data = null;
			exception = null;
		}

		/** Handle child elements. */

		public Xml.Loader startChild(String newName) {

			if (newName.equalsIgnoreCase("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						// An empty name is rejected.
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				});
			}

			if (newName.equalsIgnoreCase("description")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						description = value;
					}
				});
			}

			if (newName.equalsIgnoreCase("slaveid")) {
				return new Xml.IntegerLoader(0, 255,
						new Xml.Receiver<Integer>() {
							public void receive(Integer value) {
								slaveId = value;
							}
						});
			}

			if (newName.equalsIgnoreCase("groups")) {
				return FileGroupXml
						.getXmlLoader(new Xml.Receiver<FileGroup[]>() {
							public void receive(FileGroup[] value) {
								groups = value;
							}
						});
			}

			if (newName.equalsIgnoreCase("type")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						try {
							// "discrete" is accepted as the name of int1. Other names go to the
							// enum's valueOf, and an unknown name becomes a ValueException.
							if (value.equals("discrete"))
								type = Type.int1;
							else
								type = Type.valueOf(value);
						} catch (IllegalArgumentException x) {
							throw new ValueException(x.getMessage());
						}
					}
				});
			}

			if (newName.equalsIgnoreCase("radix")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value) throws ValueException {
						// Any radix other than "10" switches the already loaded type to unsigned.
						// For example, "10U" gives unsigned decimal. A type element that appears
						// later would undo this.
						if (!value.equals("10")) {

							/* Any radix other than plain "10" implies an unsigned type */

							if (value.equals("10U"))
								value = "10";
							type = type.unsigned();
						}

						radix = RadixSelector.convertRadix(value);
					}
				});
			}

			if (newName.equalsIgnoreCase("data")) {
				// Data is parsed with the type in effect at this point, so type must precede data.
				return new Xml.NumericArrayLoader(type, 10, false,
						new Xml.Receiver<Value[]>() {
							public void receive(Value[] values)
									throws ValueException {
								// At most 65535 values are accepted.
								if (values.length > 65535)
									throw new ValueException(
											"Too many values (> 65535)");
								data = values;
							}
						});
			}

			/* Expected result from test */

			if (newName.equalsIgnoreCase("result")) {
				return new Xml.AbstractLoader() {
					public Xml.Loader startChild(String newName) {
						// Inside a result element only the exception child is recognised.
						if (newName.equalsIgnoreCase("exception")) {
							return CommandResult
									.getExceptionLoader(new Xml.Receiver<ModbusException>() {
										public void receive(
												ModbusException value) {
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

		/** Report end of enclosing element. */

		public void end(String value) throws ValueException {
			// The element itself must have no text. Name, data and groups are all required.
			if (!value.equals(""))
				throw new ValueException("Value not allowed");

			if (name.equals(""))
				throw new ValueException("<name> missing");

			if (data == null)
				throw new ValueException("<data> missing");

			if (groups == null)
				throw new ValueException("<groups> missing");

			// The number of data values must equal the total number of values the groups describe.
			int totalRegs = FileGroup.countValues(groups);
			if (data.length != totalRegs)
				throw new ValueException("Wrong number of values");

			if (isTester) {
				Command21 command = new Command21(name, description,
						slaveId, groups, type, radix, data, exception);
				receiver.receive(command);
			} else {
				Command21 command = new Command21(name, description,
						slaveId, groups, type, radix, data);
				receiver.receive(command);
			}
		}

	}

}
