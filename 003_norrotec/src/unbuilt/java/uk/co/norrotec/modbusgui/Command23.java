package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Class representing command 23 Read/Write Multiple Holding Registers.
 */
public class Command23 implements Command<Command23.Result> {

	private final String name;
	private final int slaveId;
	private final int readAddress;
	private final int readCount;
	private final int writeAddress;
	private final Numeric.Value[] writeData;
	private final Numeric.Type type;
	private final int radix;
	private Result actualResult;
	private final Result expectedResult;

	/**
	 * Result returned when command 23 is executed.
	 */
	public class Result implements Command.Result {

		private final Numeric.Value[] readData;
		private final ModbusException exception;

		/**
		 * Create result following execution or from parsing script.
		 * @param readData read data
		 * @param exception resulting exception
		 */
		Result(Numeric.Value[] readData, ModbusException exception) {
			// readData may hold undefined entries for values that were never received. When
			// exception is non-null, readData is not the basis for comparison.
			this.readData = readData;
			this.exception = exception;
		}

		/**
		 * Get modbus exception.
		 * @return modbus exception
		 */
		@Override
		public ModbusException getException() {
			return exception;
		}

		/**
		 * Get response data if present
		 * @return response data
		 */
		public Numeric.Value[] getReadData() {
			return readData;
		}

		/**
		 * Test whether two results match.
		 * @param other command result
		 * @return true if values match
		 */
		@Override
		public boolean matches(Command.Result other) {
			// This test is not symmetric. If the argument holds an exception, only the exceptions
			// are compared and the read data is ignored. If only this result holds one, the test
			// fails.
			Command23.Result that = (Command23.Result)other;

			if (that.exception != null)
				return that.exception.matches(exception);
			if (exception != null)
				return false;
			return Numeric.matches(that.readData, readData);
		}

		/**
		 * Test two results for equality
		 * @param o command result
		 * @return true if values are equal
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (o.getClass() != getClass())
				return false;

			Command23.Result other = (Command23.Result)o;
			// When the other result has an exception, the read data is not compared. This matches
			// the rule in matches.
			if (other.exception != null)
				return other.exception.equals(exception);
			if (exception != null)
				return false;
			if (! Arrays.equals(other.readData, readData))
				return false;
			return true;
		}

		/**
		 * Calculate hash code for class.
		 * @return hash code
		 */
		@Override
		public int hashCode() {
			// A constant value is consistent with equals, which may ignore readData. Every result
			// therefore hashes alike.
			return 0;
		}
	}

	/**
	 * Adapter handed to ModbusMaster for one request. The master stores response values with
	 * setValue, which fills the read block, and fetches values to send with getLongValue or
	 * getDoubleValue, which come from the write block. Swapping the two blocks would send the read
	 * buffer and overwrite the write data.
	 */
	private static class Model extends ModbusModel {

		private Numeric.Value[] readData;
		private Numeric.Value[] writeData;
		private int readAddress;
		private int writeAddress;
		private Numeric.Type type;

		Model(int readAddress, Numeric.Value[] readData,
				int writeAddress, Numeric.Value[] writeData,
				Numeric.Type type, BigValueFlags bigValueFlags) {
			super(bigValueFlags, null);

			this.readAddress = readAddress;
			this.readData = readData;
			this.writeAddress = writeAddress;
			this.writeData = writeData;
			this.type = type;
		}

		/**
		 * Get size of typed values.
		 * @param address value address
		 * @return value size
		 */
		@Override
		public int getValueSize(int address) {
			// Every value in a command has the same type, so the address is not used.
			return type.getSize();
		}

		/**
		 * Find array index corresponding to given address in given register block
		 * and check bounds.
		 * @param address value address
		 * @param startAddress address of start of block
		 * @param count number of items in block
		 * @return array index
		 * @throws ModbusException if value not found in model
		 */
		private int findAddress(int address, int startAddress, int count)
		throws ModbusException {
			// Addresses step by the increment for the type's size, not by one. With an increment
			// of 2 and a start of 100, address 104 gives index 1, while address 103 leaves a
			// remainder and is rejected.
			int index = address - startAddress;
			int incr =
					getBigValueFlags().addressIncrement(type.getSize());
			if (index % incr != 0)
				Modbus.addressError("R101",
						"No register at address " + address);
			index = index / incr;
			// An address below the start can pass the remainder test (98 - 100 = -2, and -2 % 2 ==
			// 0), so the lower bound is still needed.
			if ((index < 0) || (index >= count))
				Modbus.addressError("R101",
						"No register at address " + address);
			return index;
		}

		/**
		 * Find out if value is floating point
		 * @param address register or di address
		 * @return true if value is floating point
		 */
		@Override
		public boolean isFloat(int address) {
			return type.isFloat();
		}

		/**
		 * Set a numeric value by address
		 * @param address register or di address
		 * @param value new value
		 * @throws ModbusException if value not found in model
		 */
		@Override
		public void setValue(int address, long value)
		throws ModbusException {
			int index = findAddress(address, readAddress, readData.length);
			readData[index] = type.createValue(value);
		}

		/**
		 * Set a numeric value by address
		 * @param address register or di address
		 * @param value new value
		 * @throws ModbusException if value not found in model
		 */
		@Override
		public void setValue(int address, double value)
		throws ModbusException {
			int index = findAddress(address, readAddress, readData.length);
			readData[index] = type.createValue(value);
		}

		/**
		 * Get a numeric value by address as long
		 * @param address register or di address
		 * @return value as long
		 * @throws ModbusException if value not found in model
		 */
		@Override
		public long getLongValue(int address)
		throws ModbusException {
			int index = findAddress(address, writeAddress, writeData.length);
			return writeData[index].getLongValue();
		}

		/**
		 * Get a numeric value by address as double
		 * @param address register or di address
		 * @return value as double
		 * @throws ModbusException if value not found in model
		 */
		@Override
		public double getDoubleValue(int address)
		throws ModbusException {
			int index = findAddress(address, writeAddress, writeData.length);
			return writeData[index].getDoubleValue();
		}
	}

	/**
	 * Create command with associated result.
	 * @param name command name
	 * @param slaveId slave address
	 * @param readAddress start address for read data
	 * @param readCount number of items to be read
	 * @param writeAddress start address for write data
	 * @param data data to be written
	 * @param type Numeric type of data elements
	 * @param radix radix used to represent item
	 * @param e resulting exception
	 * @param readValues resulting read items
	 */
	Command23(String name, int slaveId, int readAddress, int readCount,
			int writeAddress,
			Numeric.Value[] data, Numeric.Type type, int radix, ModbusException e,
			Numeric.Value[] readValues) {
		this.name = name;
		this.slaveId = slaveId;
		this.readAddress = readAddress;
		this.readCount = readCount;
		this.writeAddress = writeAddress;
		// The write data is copied so that changes made later to the caller's array do not alter
		// this command or its equality. The expected read values are kept as given.
		this.writeData = data.clone();
		this.type = type;
		this.radix = radix;
		this.expectedResult = new Result(readValues, e);
		this.actualResult = null;
	}

	/**
	 * Create command without associated result.
	 * @param name command name
	 * @param slaveId slave address
	 * @param readAddress start address for read data
	 * @param readCount number of items to be read
	 * @param writeAddress start address for write data
	 * @param data data to be written
	 * @param type Numeric type of data elements
	 * @param radix radix used to represent item
	 */
	Command23(String name, int slaveId, int readAddress, int readCount,
			int writeAddress,
			Numeric.Value[] data, Numeric.Type type, int radix) {
		this.name = name;
		this.slaveId = slaveId;
		this.readAddress = readAddress;
		this.readCount = readCount;
		this.writeAddress = writeAddress;
		this.writeData = data.clone();
		this.type = type;
		this.radix = radix;
		this.expectedResult = null;
		this.actualResult = null;
	}

	/**
	 * @return the slaveId
	 */
	public int getSlaveId() {
		return slaveId;
	}

	/**
	 * @return the readAddress
	 */
	public int getReadAddress() {
		return readAddress;
	}

	/**
	 * @return the readCount
	 */
	public int getReadCount() {
		return readCount;
	}

	/**
	 * @return the writeAddress
	 */
	public int getWriteAddress() {
		return writeAddress;
	}

	/**
	 * @return the data
	 */
	public Numeric.Value[] getWriteData() {
		return writeData;
	}

	/**
	 * @return the type
	 */
	public Numeric.Type getType() {
		return type;
	}

	/**
	 * @return the radix
	 */
	public int getRadix() {
		return radix;
	}

	@Override
	public Result getActualResult() {
		return actualResult;
	}

	@Override
	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (o.getClass() != getClass())
			return false;

		Command23 that = (Command23)o;
		if (! that.name.equals(name))
			return false;
		if (that.slaveId != slaveId)
			return false;
		if (that.readAddress != readAddress)
			return false;
		if (that.readCount != readCount)
			return false;
		if (that.writeAddress != writeAddress)
			return false;
		if (that.type != type)
			return false;
		if (that.radix != radix)
			return false;
		if (! Arrays.equals(that.writeData, writeData))
			return false;
		if (expectedResult == null)
			return that.expectedResult == null;
		return expectedResult.equals(that.expectedResult);
	}

	/**
	 * expectedResult is left out of the hash, and this stays consistent with equals, which does
	 * compare it.
	 */
	@Override
	public int hashCode() {
		int prime = 29;
		int result = 3;
		result = prime * result + name.hashCode();
		result = prime * result + slaveId;
		result = prime * result + readAddress;
		result = prime * result + readCount;
		result = prime * result + writeAddress;
		result = prime * result + type.hashCode();
		result = prime * result + radix;
		result = prime * result + Arrays.hashCode(writeData);
		return result;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * @return type of command
	 */
	@Override
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @return command tag
	 */
	@Override
	public String getTag() {
		return tag;
	}

	/**
	 * Send command to client.
	 * @param client client
	 * @param settings client settings
	 * @throws InterruptedException if thread interrupted
	 * @throws IOException if transport error occurs
	 * @throws ValueException if invalid value in settings
	 */
	@Override
	public void send(ModbusClient client, Settings settings)
	throws InterruptedException, IOException, ValueException {

		// The buffer is created before the try so that a ModbusException still gives a result of
		// readCount values. Entries the master never filled stay undefined.
		Numeric.Value[] readData = type.createUndefArray(readCount);

		try {
			BigValueFlags bigValueFlags =
					settings.getBigValue().getValue();
			GeneralSettings general = settings.getGeneral();
			int maxPduSize = general.getMaxPdu().getValue();
			boolean enforceCountLimits =
					general.getEnforceCountLimits().getValue();
			boolean strictChecking =
					general.getStrictChecking().getValue();
			boolean allowLongMessages =
					general.getAllowLongMessages().getValue();

			// The model keeps a reference to readData and fills it in place, so the same array
			// goes into the result below. The count written is always the length of writeData.
			Model model = new Model(readAddress, readData,
					writeAddress, writeData,
					type, bigValueFlags);
			ModbusMaster m = new ModbusMaster(model, client, slaveId,
					maxPduSize, enforceCountLimits, strictChecking,
					allowLongMessages);
			m.readWriteRegisters(readAddress, readCount, writeAddress,
					writeData.length);
			// actualResult is replaced on every send. It is null until the first send.
			actualResult = new Result(readData, null);
		} catch (ModbusException ex) {
			actualResult = new Result(readData, ex);
		}
	}

	/**
	 * Save command parameters to XML saver.
	 * @param s XML saver
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void save(Xml.Saver s) throws IOException {
		s.saveValue("name", name);
		s.saveValue("slaveid", slaveId);
		s.saveValue("readaddress", readAddress);
		s.saveValue("readcount", readCount);
		s.saveValue("writeaddress", writeAddress);
		s.saveValue("type", type.toString());
		s.saveValue("radix", RadixSelector.convertRadix(radix));
		// Type and radix are written before the data so that the loader knows them when it parses
		// the data. Data is always saved in radix 16 under the x tags.
		s.saveValue("xwritedata", writeData, 16);
		if (expectedResult != null) {
			s.startTag("result");
			s.saveValue("xreaddata", expectedResult.readData, 16);
			if (expectedResult.exception != null)
				CommandResult.saveException(s, expectedResult.exception);
			s.endTag("result");
		}
	}

	/**
	 * Create loader for command parameters.
	 * @param r receiver for command
	 * @param withResults true if command includes expected results
	 * @return XML loader for command parameters
	 */
	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> r,
			boolean withResults) {
		return new XmlLoader(r, withResults);
	}

	/**
	 * Loader for command parameters.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {

		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private int slaveId;
		private int readAddress;
		private int readCount;
		private int writeAddress;
		private Numeric.Value[] writeData;
		private Numeric.Type type;
		private int radix;
		private boolean compareData;
		private Numeric.Value[] readData;
		private ModbusException exception;

		/**
		 * Defaults used when a tag is absent: slave 1, int16 values, radix 10, one register read
		 * from and written at address 0. Values are compared unless told otherwise.
		 */
		XmlLoader(Xml.Receiver<Command> receiver, boolean withResults) {
			this.receiver = receiver;
			this.isTester = withResults;
			this.name = "";
			this.slaveId = 1;
			this.type = Numeric.Type.int16;
			this.radix = 10;
			this.compareData = true;
			this.readAddress = 0;
			this.readCount = 1;
			this.writeAddress = 0;
			this.writeData = null;
			this.readData = null;
			this.exception = null;
		}

		@Override
		public Xml.Loader startChild(String tag) {

			if (tag.equals("name"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value)
					throws ValueException {
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				});

			// Slave ids from 1 to 255 are accepted. Addresses are limited to 0..0xffff and read
			// counts to 1..255.
			if (tag.equals("slaveid"))
				return new Xml.IntegerLoader(1, 255,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								slaveId = value;
							}
						});

			if (tag.equals("readaddress"))
				return new Xml.IntegerLoader(0, 0xffff,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								readAddress = value;
							}
						});

			if (tag.equals("readcount"))
				return new Xml.IntegerLoader(1, 255,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								readCount = value;
							}
						});

			if (tag.equals("writeaddress"))
				return new Xml.IntegerLoader(0, 0xffff,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								writeAddress = value;
							}
						});

			if (tag.equals("type"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value)
					throws ValueException {
						try {
							// "discrete" is accepted as a name for int1. Any other unknown name
							// raises IllegalArgumentException from valueOf, which is reported as a
							// ValueException.
							if (value.equals("discrete"))
								type = Numeric.Type.int1;
							else
								type = Numeric.Type.valueOf(value);
						} catch (IllegalArgumentException ex) {
							throw new ValueException(ex.getMessage());
						}
					}
				});

			if (tag.equals("radix"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value)
					throws ValueException {
						radix = RadixSelector.convertRadix(value);
					}
				});

			// The array loader is built with the type current when this tag starts. A type tag
			// must therefore come before any data tag. The x forms are always read in radix 16,
			// whatever the radix tag says.
			if (tag.equals("xwritedata"))
				return new Xml.NumericArrayLoader(type, 16, false,
						new Xml.Receiver<Numeric.Value[]>() {
							@Override
							public void receive(Numeric.Value[] value)
							throws ValueException {
								// Write data must hold between 1 and 255 values. An empty array is
								// rejected so that the later missing-data check in end only has to
								// test for null.
								if (value.length == 0)
									throw new ValueException("Values missing");
								if (value.length > 255)
									throw new ValueException(
											"Too many values (> 255)");
								writeData = value;
							}
						});

			// This plain form is parsed with the radix and type already loaded, so both tags must
			// come earlier in the file.
			if (tag.equals("writedata"))
				return new Xml.NumericArrayLoader(type, radix, false,
						new Xml.Receiver<Numeric.Value[]>() {
							@Override
							public void receive(Numeric.Value[] value)
							throws ValueException {
								if (value.length == 0)
									throw new ValueException("Values missing");
								if (value.length > 255)
									throw new ValueException(
											"Too many values (> 255)");
								writeData = value;
							}
						});

			if (tag.equals("comparevalues"))
				return new Xml.BooleanLoader(
						new Xml.Receiver<Boolean>() {
							@Override
							public void receive(Boolean value)
							throws ValueException {
								compareData = value;
							}
						});

			if (tag.equals("result"))
				return new Xml.AbstractLoader() {

					@Override
					public Xml.Loader startChild(String tag) {
						if (tag.equals("xreaddata"))
							return new Xml.NumericArrayLoader(type, 16, true,
									new Xml.Receiver<Numeric.Value[]>() {
										@Override
										public void receive(
												Numeric.Value[] value)
										throws ValueException {
											// Read data is limited to 1..255 values, the same as
											// write data. Its length is checked against readCount
											// later, in end.
											if (value.length == 0)
												throw new ValueException(
														"Values missing");
											if (value.length > 255)
												throw new ValueException(
														"Too many values (> 255)");
											readData = value;
										}
									});

						if (tag.equals("readdata"))
							return new Xml.NumericArrayLoader(type, radix, true,
									new Xml.Receiver<Numeric.Value[]>() {
										@Override
										public void receive(
												Numeric.Value[] value)
										throws ValueException {
											if (value.length == 0)
												throw new ValueException(
														"Values missing");
											if (value.length > 255)
												throw new ValueException(
														"Too many values (> 255)");
											readData = value;
										}
									});

						if (tag.equals("exception"))
							return CommandResult.getExceptionLoader(
									new Xml.Receiver<ModbusException>() {

										@Override
										public void receive(ModbusException value) {
											exception = value;
										}
									});

						return null;
					}
				};

			return null;
		}

		@Override
		public void end(String tag) throws ValueException {
			// A command element carries only child tags and no text of its own.
			if (! tag.equals(""))
				throw new ValueException("Value not allowed");
			// name starts as "" and the name loader rejects "", so an empty name here means the
			// tag was absent.
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (writeData == null)
				throw new ValueException("<writedata> missing");

			Command23 command;
			if (isTester) {

				// read data must be consistent i.e. length = count
				if (readData == null || exception != null || ! compareData) {
					readData = type.createUndefArray(readCount);
				} else if (readData.length != readCount)
					throw new ValueException(
							"Inconsistent read count and data length");

				command = new Command23(name, slaveId, readAddress, readCount,
						writeAddress, writeData, type, radix, exception,
						readData);
			} else {
				command = new Command23(name, slaveId, readAddress, readCount,
						writeAddress, writeData, type, radix);
			}

			receiver.receive(command);
		}
	}

	/**
	 * Tag identifying command within XML file.
	 */
	public static final String tag = "cmd_23";

	/**
	 * Command type name.
	 */
	public static final String typeName = "23 Read/Write Multiple Holding Registers";
}
