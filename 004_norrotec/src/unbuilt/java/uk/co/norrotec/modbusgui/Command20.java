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
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Represents Read File Record command.
 */
public class Command20 implements Command<Command20.Result> {
	/** XML tag for this command type. */
	public static final String tag = "cmd_20";
	/** Human name of this command type. */
	public static final String typeName = "20 Read File Record";

	/** Command name, user-defined. */
	private final String name;
	/** Command description, user-defined. */
	private final String description;
	/** The slave ID to send the read request to. */
	private final int slaveId;
	/** The array of file groups. */
	private final FileGroup[] groups;
	/** The expected data type in all groups. */
	private final Numeric.Type type;
	/** The radix to be used when displaying values. */
	private final int radix;
	/** The result that was last returned by the slave. */
	private Result actualResult;
	/** Result expected to be returned by the slave, null if not tested. */
	private final Result expectedResult;

	/**
	 * The result associated with a Read File Record command.
	 */
	public class Result implements Command.Result {
		/** Returned data values. */
		private final Numeric.Value[] data;
		/** An exception, if thrown. */
		private final ModbusException exception;
		/** Response time in ms, or zero if not measured. */
		private final long responseTime;

		/**
		 * Creates a new Result of Read File Record command.
		 */
		Result(Numeric.Value[] data, ModbusException exception,
			long responseTime) {
			// Result is an inner class, so the expected length comes from the enclosing command's
			// groups, which must already be set. Data must not be null, and its length must equal
			// the total value count of all groups, or IllegalArgumentException is thrown.
			int countValues = FileGroup.countValues(groups);
			if (data.length != countValues)
				throw new IllegalArgumentException("data wrong length: "
						+ data.length + " instead of " + countValues);
			// Copied so that later changes to the caller's array do not alter this result; getData
			// returns a copy for the same reason.
			this.data = data.clone();
			this.exception = exception;
			this.responseTime = responseTime;
		}

		/** Returns an exception if encountered, or null otherwise. */
		public ModbusException getException() {
			return exception;
		}

		/** Returns response time in ms, or 0 if not measured. */
		public long getResponseTime() {
			return responseTime;
		}

		/** Returns a copy of the data. */
		public Numeric.Value[] getData() {
			return (data.clone());
		}

		/** Determines whether the result matches the other. */
		public boolean matches(Command.Result r) {
			// If the other result has an exception, the match depends only on the exceptions and
			// the data is ignored. If only this one has an exception, it never matches.
			Result r1 = (Result) r;
			if (r1.exception != null)
				return (r1.exception.matches(exception));
			if (exception != null)
				return (false);
			return (Numeric.matches(r1.data, data));
		}

		/** returns true if the result has the same values as the other result **/
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (o.getClass() != getClass())
				return false;
			Result c = (Result) o;

			// Data is compared only when neither result has an exception, matching the rule in
			// matches.
			if (c.exception != null)
				return (c.exception.equals(exception));
			if (exception != null)
				return (false);
			if (!Arrays.equals(c.data, data))
				return (false);

			return true;
		}

		/**
		 * A constant hash stays consistent with equals, which may ignore data when an exception is
		 * present.
		 */
		public int hashCode() {
			return 0;
		}
	}

	/**
	 * Creates a new Read File Record command.
	 */
	Command20(String name, String description, int slaveId,
		FileGroup[] groups, Numeric.Type type, int radix,
		Numeric.Value[] expectedData, ModbusException expectedException) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		if (groups == null)
			throw new NullPointerException();
		// Must be assigned before the expected Result is built, because its constructor reads
		// groups to check the data length.
		this.groups = groups;
		this.type = type;
		this.radix = radix;
		// The expected result always has response time 0, since it is never measured.
		this.expectedResult =
			new Result(expectedData, expectedException, 0);
		this.actualResult = null;
	}

	/**
	 * Creates a new Read File Record command.
	 */
	Command20(String name, String description, int slaveId,
		FileGroup[] groups, Numeric.Type type, int radix) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.groups = groups;
		if (groups == null)
			throw new NullPointerException();
		this.type = type;
		this.radix = radix;
		this.expectedResult = null;
		this.actualResult = null;
	}

	public int getSlaveId() {
		return (slaveId);
	}

	public FileGroup[] getGroups() {
		return (groups);
	}

	public Numeric.Type getType() {
		return (type);
	}

	public int getRadix() {
		return (radix);
	}

	public Result getActualResult() {
		return (actualResult);
	}

	public void setActualResult(Result ar) {
		this.actualResult = ar;
	}

	public Result getExpectedResult() {
		return (expectedResult);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (o.getClass() != getClass())
			return false;

		Command20 command = (Command20) o;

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
		// The actual result takes no part in equality, so a command that has been sent still
		// equals its unsent copy.
		if (expectedResult == null)
			return (command.expectedResult == null);
		return (expectedResult.equals(command.expectedResult));
	}

	/**
	 * Covers only fields compared by equals. Leaving out the results keeps equal commands hashing
	 * equally.
	 */
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		for (FileGroup g : groups)
			hash = 29 * hash + g.hashCode();
		hash = 29 * hash + type.hashCode();
		hash = 29 * hash + radix;
		return hash;
	}

	/** Returns the name of the command. */
	public String toString() {
		return (name);
	}

	public String getDescription() {
		return (description);
	}

	public String getTypeName() {
		return (typeName);
	}

	public String getTag() {
		return (tag);
	}

	/** Sends the command to the slave and records the actual result. */
	public void send(ModbusClient client, Settings settings)
		throws InterruptedException, IOException, ValueException {
		BigValueFlags bigValueFlags = settings.getBigValue().getValue();
		// Created outside the try so that the catch block can still record whatever data the model
		// holds when the slave returns an exception.
		FileRegisterModel model =
			new FileRegisterModel(bigValueFlags, type, radix, groups);
		try {
			GeneralSettings gset = settings.getGeneral();
			int maxPdu = gset.getMaxPdu().getValue();
			boolean enforceCountLimits =
				gset.getEnforceCountLimits().getValue();
			boolean strictChecking = gset.getStrictChecking().getValue();
			boolean allowLongMessages =
				gset.getAllowLongMessages().getValue();
			// A new master is built on each send, so current settings such as maxPdu and strict
			// checking always apply.
			ModbusMaster master =
				new ModbusMaster(null, client, slaveId, maxPdu,
					enforceCountLimits, strictChecking,
					allowLongMessages, false);
			master.setModbusFilePacker(new ModbusFilePacker(model));
			master.readFileRecord(groups);
			actualResult =
				new Result(model.getData(), null,
					master.getResponseTime());
		}
		catch (ModbusException e) {
			// A failed request records response time 0. IOException and InterruptedException
			// propagate and leave actualResult unchanged.
			actualResult = new Result(model.getData(), e, 0);
		}
	}

	@Override
	public void save(Xml.Saver w) throws IOException {
		w.saveValue("name", name);
		w.saveValue("description", description);
		w.saveValue("slaveid", slaveId);
		w.saveValue("type", type.toString());
		w.saveValue("radix", RadixSelector.convertRadix(radix));
		w.startTag("groups");
		FileGroupXml.save(w, groups);
		w.endTag("groups");
		if (expectedResult != null) {
			w.startTag("result");
			// Expected data is always written in radix 10, whatever the display radix, and the
			// loader reads it back in radix 10.
			w.saveValue("data", expectedResult.data, 10);
			if (expectedResult.exception != null)
				CommandResult.saveException(w, expectedResult.exception);
			w.endTag("result");
		}
	}

	/** Returns an XML loader for an individual command. */
	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
		boolean isTester) {
		return (new XmlLoader(receiver, isTester));
	}

	/**
	 * The handler for loading an individual command from an XML stream.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		/** Receiver of loaded data. */
		private final Xml.Receiver<Command> receiver;
		/** True if this is a tester. */
		private final boolean isTester;
		/** <name> element. */
		private String name;
		/** <description> element. */
		private String description;
		/** <slaveid> element. */
		private int slaveId;
		/** <groups> element. */
		private FileGroup[] groups;
		/** <type> element. */
		private Numeric.Type type;
		/** <radix> element. */
		private int radix;
		/** <comparevalues> element. */
		private boolean compareData;
		/** <data> elements. */
		private Numeric.Value[] data;
		/** <exception> element. */
		private ModbusException exception;

		/**
		 * Creates a new XmlLoader.
		 */
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			// Defaults used when an element is absent: empty name (rejected in end), slave 1,
			// int16, radix 10, values compared.
			this.name = "";
			this.description = "";
			this.slaveId = 1;
			this.groups = null;
			this.type = Numeric.Type.int16;
			this.radix = 10;
			this.compareData = true;
			this.data = null;
			this.exception = null;
		}

		/** Starts loading a child element. */
		public Xml.Loader startChild(String tag) {
			if (tag.equalsIgnoreCase("name"))
				return (new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value)
						throws ValueException {
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				}));
			if (tag.equalsIgnoreCase("description"))
				return (new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value)
						throws ValueException {
						description = value;
					}
				}));
			if (tag.equalsIgnoreCase("slaveid"))
				return (new Xml.IntegerLoader(1, 255,
					new Xml.Receiver<Integer>() {
						public void receive(Integer value) {
							slaveId = value;
						}
					}));
			if (tag.equalsIgnoreCase("groups"))
				return (FileGroupXml
					.getXmlLoader(new Xml.Receiver<FileGroup[]>() {
						public void receive(
							FileGroup[] groups) {
							XmlLoader.this.groups = groups;
						}
					}));
			if (tag.equalsIgnoreCase("type"))
				return (new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value)
						throws ValueException {
						try {
							// "discrete" is accepted as another name for int1.
							if (value.equals("discrete"))
								type = Numeric.Type.int1;
							else {
								type = Numeric.Type.valueOf(value);
							}
						}
						catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}
				}));
			if (tag.equalsIgnoreCase("radix"))
				return (new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String value)
						throws ValueException {
						// Any radix other than plain "10" switches the type to its unsigned form,
						// and "10U" means radix 10 with an unsigned type. This changes the type
						// already loaded, so <type> must come before <radix> or the later <type>
						// overwrites the change.
						if (!value.equals("10")) {
							if (value.equals("10U"))
								value = "10";
							type = type.unsigned();
						}
						radix = RadixSelector.convertRadix(value);
					}
				}));
			if (tag.equalsIgnoreCase("comparevalues"))
				return (new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					public void receive(Boolean value)
						throws ValueException {
						compareData = value;
					}
				}));
			if (tag.equalsIgnoreCase("result"))
				return (new Xml.AbstractLoader() {
					public Xml.Loader startChild(String tag) {
						// Values are parsed with whatever type is current when <result> is read,
						// so <type> must come before <result>.
						if (tag.equalsIgnoreCase("data"))
							return (new Xml.NumericArrayLoader(
								type,
								10,
								true,
								new Xml.Receiver<
									Numeric.Value[]>() {
									public void receive(
										Numeric.Value[] values)
										throws ValueException {
										// Between 1 and 255 values are accepted here. The count is
										// checked against the groups only in end.
										if (values.length == 0)
											throw new ValueException(
												"Values missing");
										if (values.length > 255)
											throw new ValueException(
												"Too many values (> 255)");
										data = values;
									}
								}));
						if (tag.equalsIgnoreCase("exception"))
							return (CommandResult
								.getExceptionLoader(new Xml.Receiver<
									ModbusException>() {
									public void receive(
										ModbusException e) {
										exception = e;
									}
								}));
						return (null);
					}
				});
			return (null);
		}

		/** Called once the element content has been loaded. */
		public void end(String s) throws ValueException {
			if (!s.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (groups == null)
				throw new ValueException("<groups> missing");
			Command20 command;
			if (isTester) {
				int countValues = FileGroup.countValues(groups);
				// With no stored data, an expected exception, or comparison turned off, the
				// expected data becomes one undefined value per group value. This keeps the length
				// rule in the Result constructor.
				if (data == null || exception != null || !compareData) {
					data = type.createUndefArray(countValues);
				}
				else if (data.length != countValues)
					throw new ValueException(
						"Wrong number of values");
				command =
					new Command20(name, description, slaveId, groups,
						type, radix, data, exception);
			}
			else {
				// Outside tester mode any loaded expected data and exception are dropped.
				command =
					new Command20(name, description, slaveId, groups,
						type, radix);
			}
			receiver.receive(command);
		}
	}
}
