/*
 * Defines a saved Modbus command that writes one typed numeric value to a holding register on a
 * chosen slave, and that can be saved to and loaded from XML. A command holds fixed parameters.
 * send builds a ModbusMaster around a one-value Model and records the outcome in actualResult,
 * while expectedResult is set only when the command is built for testing. save writes the
 * parameters as XML children, and XmlLoader reads the same children back, checks that a name and a
 * value arrived, and hands a new command to its receiver.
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

public class Command6 implements Command<CommandResult> {
	public static final String tag = "cmd_6";
	public static final String typeName = "6 Write Single Holding Register";

	/**
	 * Adapts the single value to the ModbusModel interface that ModbusMaster reads from. Every
	 * index n gets the same value, and the size and float flag come from the value's own type.
	 */
	private static class Model extends ModbusModel {
		private Numeric.Value value;

		Model(Numeric.Value value, BigValueFlags flags) {
			super(flags, null);
			this.value = value;
		}

		@Override
		public int getValueSize(int n) {
			return value.getType().getSize();
		}

		@Override
		public boolean isFloat(int n) {
			return value.getType().isFloat();
		}

		@Override
		public long getLongValue(int n) {
			return value.getLongValue();
		}

		@Override
		public double getDoubleValue(int n) {
			return value.getDoubleValue();
		}
	}

	private final String name;
	private final int slaveId;
	private final int address;
	private final Numeric.Type type;
	private final int radix;
	private final Numeric.Value value;
	private CommandResult actualResult;
	private final CommandResult expectedResult;

	/**
	 * Used in tester mode: the expected result is derived from the given exception by
	 * CommandResult.create. actualResult stays null until send runs.
	 */
	Command6(String name, int slaveId, int address, Numeric.Type type,
			int radix, Numeric.Value value, ModbusException exception) {
		this.name = name;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		this.value = value;
		expectedResult = CommandResult.create(exception);
		actualResult = null;
	}

	/**
	 * Used outside tester mode: no expected result is kept, so getExpectedResult returns null.
	 */
	Command6(String name, int slaveId, int address, Numeric.Type type,
			int radix, Numeric.Value value) {
		this.name = name;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		this.value = value;
		expectedResult = null;
		actualResult = null;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public int getAddress() {
		return address;
	}

	public Numeric.Type getType() {
		return type;
	}

	public int getRadix() {
		return radix;
	}

	public Numeric.Value getValue() {
		return value;
	}

	@Override
	public CommandResult getActualResult() {
		return actualResult;
	}

	@Override
	public CommandResult getExpectedResult() {
		return expectedResult;
	}

	/**
	 * Compares every parameter plus the expected result, and two null expected results count as
	 * equal. actualResult is left out, so a command still equals its copy after it has been sent.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (object.getClass() != getClass()) {
			return false;
		}
		Command6 other = (Command6) object;

		if (!other.name.equals(name)) {
			return false;
		}
		if (other.slaveId != slaveId) {
			return false;
		}
		if (other.address != address) {
			return false;
		}
		if (other.type != type) {
			return false;
		}
		if (other.radix != radix) {
			return false;
		}
		if (!other.value.equals(value)) {
			return false;
		}

		if (expectedResult == null) {
			return other.expectedResult == null;
		}
		return expectedResult.equals(other.expectedResult);
	}

	/**
	 * Uses the fields equals compares except the expected result; leaving a field out never gives
	 * equal commands different hashes.
	 */
	@Override
	public int hashCode() {
		int hash = 3;

		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + address;
		hash = 29 * hash + type.hashCode();
		hash = 29 * hash + radix;
		hash = 29 * hash + value.hashCode();
		return hash;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		// Only ModbusException becomes a result. InterruptedException, IOException and
		// ValueException propagate and leave actualResult as it was, which is null for a command
		// never sent.
		try {
			BigValueFlags bvFlags = settings.getBigValue().getValue();
			GeneralSettings general = settings.getGeneral();
			// The settings return plain objects, so each one is cast to the type the general
			// settings hold; any other type throws ClassCastException here.
			int maxPdu = ((Integer) general.getMaxPdu().getValue()).intValue();
			boolean enforceCountLimits = ((Boolean) general
					.getEnforceCountLimits().getValue()).booleanValue();
			boolean strictChecking = ((Boolean) general.getStrictChecking()
					.getValue()).booleanValue();
			boolean allowLongMessages = ((Boolean) general
					.getAllowLongMessages().getValue()).booleanValue();
			// A new master is built on each send, so it picks up the current settings and
			// big-value flags.
			ModbusMaster master = new ModbusMaster(new Model(value, bvFlags),
					client, slaveId, maxPdu, enforceCountLimits,
					strictChecking, allowLongMessages);
			master.writeSingleRegister(address);
			// Reached only when the write returned without a ModbusException.
			actualResult = CommandResult.NO_ERROR;
		} catch (ModbusException me) {
			actualResult = CommandResult.create(me);
		}
	}

	@Override
	public void save(Xml.Saver out) throws IOException {
		out.saveValue("name", name);
		out.saveValue("slaveid", slaveId);
		out.saveValue("address", address);
		// type and radix are written before xvalue, because the loader parses xvalue with the type
		// in force when that tag starts.
		out.saveValue("type", type.toString());
		out.saveValue("radix", RadixSelector.convertRadix(radix));
		// The value is always saved in base 16 whatever radix the command shows; radix is saved
		// separately above.
		out.saveValue("xvalue", value, 16);

		if (expectedResult != null) {
			out.saveValue("result", expectedResult);
		}
	}

	/**
	 * isTester decides whether the loaded command keeps the expected exception from the result
	 * tag.
	 */
	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
			boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private int slaveId;
		private int address;
		private Numeric.Type type;
		private int radix;
		private Numeric.Value value;
		private ModbusException exception;

		/**
		 * These defaults stand for any child tag missing from the XML: slave 1, address 0, int16,
		 * radix 10. Name and value have no usable default and are checked in end.
		 */
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			slaveId = 1;
			address = 0;
			type = Numeric.Type.int16;
			radix = 10;
			value = null;
			exception = null;
		}

		/**
		 * Returns a loader for each known child tag and null for any other tag.
		 */
		@Override
		public Xml.Loader startChild(String childTag) {
			if (childTag.equals("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String name) throws ValueException {
						if (name.equals("")) {
							throw new ValueException("Name missing");
						}
						XmlLoader.this.name = name;
					}
				});
			}
			if (childTag.equals("slaveid")) {
				// Passes the range 0 to 255, the same range as the panel's slave ID field.
				return new Xml.IntegerLoader(0,
						255, new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer slaveId) {
								XmlLoader.this.slaveId = slaveId.intValue();
							}
						});
			}
			if (childTag.equals("address")) {
				return new Xml.IntegerLoader(0,
						65535, new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer address) {
								XmlLoader.this.address = address.intValue();
							}
						});
			}
			if (childTag.equals("type")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String typeName) throws ValueException {
						try {
							// "discrete" is taken as int1. Any other string must be a name
							// Numeric.Type.valueOf accepts, and an unknown name becomes a
							// ValueException.
							if (typeName.equals("discrete")) {
								XmlLoader.this.type = Numeric.Type.int1;
							} else {
								XmlLoader.this.type = Numeric.Type
										.valueOf(typeName);
							}
						} catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}
				});
			}
			if (childTag.equals("radix")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String radixName)
							throws ValueException {
						XmlLoader.this.radix = RadixSelector
								.convertRadix(radixName);
					}
				});
			}
			if (childTag.equals("xvalue")) {
				// The type is read when this tag starts, so a type tag that comes after xvalue has
				// no effect on parsing. For example, with no earlier type tag, the value is parsed
				// as int16.
				return new Xml.NumericLoader(type, 16, false,
						new Xml.Receiver<Numeric.Value>() {
							@Override
							public void receive(Numeric.Value value)
									throws ValueException {
								XmlLoader.this.value = value;
							}
						});
			}
			// Parsed with the type and radix loaded so far, so both tags must come earlier in the
			// XML to take effect here.
			if (childTag.equals("value")) {
				return new Xml.NumericLoader(type, radix, false,
						new Xml.Receiver<Numeric.Value>() {
							@Override
							public void receive(Numeric.Value value)
									throws ValueException {
								XmlLoader.this.value = value;
							}
						});
			}
			// Only an exception child is read. Its exception becomes the expected result in tester
			// mode and is dropped otherwise.
			if (childTag.equals("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String tag1) {
						if (tag1.equals("exception")) {
							return CommandResult
									.getExceptionLoader(new Xml.Receiver<ModbusException>() {
										@Override
										public void receive(
												ModbusException exception) {
											XmlLoader.this.exception = exception;
										}
									});
						}
						return null;
					}
				};
			}
			return null;
		}

		@Override
		public void end(String charData) throws ValueException {
			// Text directly inside the command element is rejected, and a missing name or value
			// fails the load before any command is built.
			if (!charData.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			if (value == null) {
				throw new ValueException("<value> missing");
			}
			if (isTester) {
				Command6 command = new Command6(name, slaveId, address, type,
						radix, value, exception);
				receiver.receive(command);
			} else {
				Command6 command = new Command6(name, slaveId, address, type,
						radix, value);
				receiver.receive(command);
			}
		}
	}
}
