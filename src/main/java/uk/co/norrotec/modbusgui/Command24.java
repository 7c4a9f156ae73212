/*
 * Models a Modbus Read FIFO Queue command that can be sent to a slave, saved as XML and loaded
 * back. send lets a ModbusMaster fill a 32-slot value array through a register model, then keeps
 * the leading count plus that many queued values as the actual result. A failed request becomes a
 * Result holding the ModbusException instead. The nested loader gathers child tags into its own
 * fields and builds the command only in end(), with an expected result when loading for a tester.
 * Results are compared leniently with matches (expected against actual) or exactly with equals.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Representation of a command to read the contents of a FIFO queue.
 * 
 */
public class Command24 implements Command<Command24.Result> {
	public static final String tag = "cmd_24";
	public static final String typeName = "24 Read FIFO Queue";

	private final String name;
	private final String description;
	private final int slaveId;
	private final int address;
	private final Numeric.Type type;
	private final int radix;
	/**
	 * Null until send or setActualResult runs; the only field that changes after construction.
	 */
	private Result actualResult;
	/**
	 * Null when built by the constructor without an expected result; equals then requires the
	 * other command's expected result to be null as well.
	 */
	private final Result expectedResult;

	/**
	 * Inner class, so each Result is tied to the Command24 that created it.
	 */
	public class Result implements Command.Result {
		private final Numeric.Value[] data;
		private final ModbusException exception;
		private final long responseTime;

		Result(Numeric.Value[] data, ModbusException e, long t) {
			// data must not be null; the array itself is copied (its Value elements are shared),
			// so later writes to the caller's array do not change the result.
			this.data = data.clone();
			exception = e;
			responseTime = t;
		}

		@Override
		public ModbusException getException() {
			return exception;
		}

		@Override
		public long getResponseTime() {
			return responseTime;
		}

		public Numeric.Value[] getData() {
			return data.clone();
		}

		/**
		 * The argument is cast to Result, so any other Command.Result type throws
		 * ClassCastException.
		 */
		@Override
		public boolean matches(Command.Result o) {
			Result expected = (Result) o;
			// When an exception is expected, the outcome depends only on ModbusException.matches
			// against the actual exception, and the data is ignored.
			if (expected.exception != null) {
				return expected.exception.matches(exception);
			}
			if (exception != null) {
				return false;
			}
			// Actual values within the expected length must each match, and actual values past it
			// must be undefined; expected values past the actual length are never checked.
			// Example: actual [3, a, b, c] against expected [3, a] fails because b is defined.
			for (int i = 0; i < data.length; i++) {
				if (i < expected.data.length) {
					if (! data[i].matches(expected.data[i])) {
						return false;
					}
					continue;
				}
				if (data[i].isDefined()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			if (o.getClass() != getClass()) {
				return false;
			}
			Result e = (Result) o;
			// As in matches, only the exceptions are compared when the argument carries one.
			if (e.exception != null) {
				return e.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (! Arrays.equals(e.data, data)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals even where it compares exceptions
			// alone, but every Result hashes alike.
			return 0;
		}
	}

	/**
	 * Create a new Read-FIFO-Queue command with expected result
	 * 
	 * @param name
	 * @param description
	 * @param slaveId
	 * @param address
	 * @param type
	 * @param radix
	 * @param e
	 * @param data
	 */
	Command24(String name, String description, int slaveId, int address,
			Numeric.Type type, int radix, ModbusException e, Numeric.Value[] data) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		// A response time of 0 is stored because an expected result has no timing.
		expectedResult = new Result(data, e, 0);
		actualResult = null;
	}

	/**
	 * Create a new Read-FIFO-Queue command without expected result
	 * 
	 * @param name
	 * @param description
	 * @param slaveId
	 * @param address
	 * @param type
	 * @param radix
	 */
	Command24(String name, String description, int slaveId, int address,
			Numeric.Type type, int radix) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.type = type;
		this.radix = radix;
		expectedResult = null;
		actualResult = null;
	}

	/**
	 * Get the slave address.
	 * 
	 * @return slave address
	 */
	public int getSlaveId() {
		return slaveId;
	}

	/**
	 * Get the address within the slave.
	 * 
	 * @return address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * Get the data type.
	 * 
	 * @return type
	 */
	public Numeric.Type getType() {
		return type;
	}

	/**
	 * Get the numeric base.
	 * 
	 * @return radix
	 */
	public int getRadix() {
		return radix;
	}

	@Override
	public Result getActualResult() {
		return actualResult;
	}

	public void setActualResult(Result result) {
		this.actualResult = result;
	}

	@Override
	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (o.getClass() != getClass()) {
			return false;
		}
		Command24 p = (Command24) o;
		// name and description must be non-null, since they are dereferenced here and in hashCode.
		if (! p.name.equals(name)) {
			return false;
		}
		if (! p.description.equals(description)) {
			return false;
		}
		if (p.slaveId != slaveId) {
			return false;
		}
		if (p.address != address) {
			return false;
		}
		if (p.type != type) {
			return false;
		}
		if (p.radix != radix) {
			return false;
		}
		if (expectedResult == null) {
			return p.expectedResult == null;
		}
		return expectedResult.equals(p.expectedResult);
	}

	/**
	 * expectedResult is left out, which still keeps equal commands hashing equally because equals
	 * checks every field used here.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + address;
		hash = 29 * hash + type.hashCode();
		hash = 29 * hash + radix;
		return hash;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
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
	public void send(ModbusClient client, Settings globalSettings)
			throws InterruptedException, IOException, ValueException {
		try {
			// 32 slots hold the count plus up to 31 queued values; the model receives this array
			// and the master writes the response into it.
			Numeric.Value[] data = type.createUndefArray(32);
			BigValueFlags bigValueOrder = globalSettings.getBigValue()
					.getValue();

			CommandRegisterModbusModel model = new CommandRegisterModbusModel(
					bigValueOrder, type, radix, address, data);
			GeneralSettings gs = globalSettings.getGeneral();
			int maxPdu = gs.getMaxPdu().getValue();
			boolean checkCountLimit = gs.getCheckCountLimits().getValue();
			boolean strict = gs.getStrictChecking().getValue();
			boolean allowLong = gs.getAllowLongMessages().getValue();
			ModbusMaster master = new ModbusMaster(model, client, slaveId,
					maxPdu, checkCountLimit, strict, allowLong, false);
			master.readFifoQueue(address);
			// The first value holds the count of queued values that follow it
			int nData = (int) data[0].getLongValue();
			// The count must fall within 0 to 31 so that count plus one fits the 32 slots; this is
			// checked only when assertions are enabled. Example: a count of 3 gives a result of
			// length 4.
			assert (nData >= 0 && nData < 32) : nData;
			Numeric.Value[] result = new Numeric.Value[nData + 1];
			for (int i = 0; i < result.length; i++) {
				result[i] = data[i];
			}
			// Only ModbusException is caught below, so an IOException or InterruptedException
			// propagates and leaves any earlier actual result in place.
			actualResult = new Result(result, null, master.getResponseTime());
		}
		catch (ModbusException e) {
			// A failure keeps a single undefined value, with response time 0.
			Numeric.Value[] data = type.createUndefArray(1);
			actualResult = new Result(data, e, 0);
		}
	}

	@Override
	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		saver.saveValue("type", type.toString());
		// The command radix is written as its string form, which the loader's radix handler reads
		// back.
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		if (expectedResult != null) {
			saver.startTag("result");

			// Expected data is always written in base 10, matching the base-10 NumericArrayLoader
			// used when reading it back.
			saver.saveValue("data", expectedResult.data, 10);
			if (expectedResult.exception != null) {
				CommandResult.saveException(saver, expectedResult.exception);
			}

			saver.endTag("result");
		}
	}

	/**
	 * Return a loader which handles the XML version of this command.
	 * 
	 * @param receiver
	 *            object which will receive the newly created command
	 * @param isTester
	 * @return Loader
	 */
	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
			boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	/**
	 * Accumulates child values in its fields through anonymous receivers and creates the command
	 * only once end() is called.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private String description;
		private int slaveId;
		private int address;
		private Numeric.Type type;
		private int radix;
		private boolean compareData;
		private Numeric.Value[] data;
		private ModbusException exception;

		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			description = "";
			// Defaults used when a tag is absent: slave 1, address 0, int16, radix 10, with value
			// comparison on.
			slaveId = 1;
			address = 0;
			type = Numeric.Type.int16;
			radix = 10;
			compareData = true;
			data = null;
			exception = null;
		}

		@Override
		public Xml.Loader startChild(String tag) {
			if (tag.equalsIgnoreCase("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String s) throws ValueException {
						if (s.equals("")) {
							throw new ValueException("Name missing");
						}
						name = s;
					}
				});
			}

			if (tag.equalsIgnoreCase("description")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String s) throws ValueException {
						description = s;
					}
				});
			}

			if (tag.equalsIgnoreCase("slaveid")) {
				return new Xml.IntegerLoader(0, 0xff,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer i) {
								slaveId = i;
							}
						});
			}

			if (tag.equalsIgnoreCase("address")) {
				return new Xml.IntegerLoader(0, 0xffff,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer i) {
								address = i;
							}
						});
			}

			if (tag.equalsIgnoreCase("type")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String s) throws ValueException {
						try {
							// "discrete" maps to int1; any other text must be the exact name of a
							// Numeric.Type constant, and a bad name is rethrown as ValueException.
							if (s.equals("discrete")) {
								type = Numeric.Type.int1;
							} else {
								type = Numeric.Type.valueOf(s);
							}
						} catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}
				});
			}

			if (tag.equalsIgnoreCase("radix")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String s) throws ValueException {
						// Any radix other than "10", including "10U", makes the type unsigned;
						// "10U" is then converted as base 10. The type tag must therefore come
						// first, or it overwrites the unsigned type.
						if (! s.equals("10")) {
							if (s.equals("10U")) {
								s = "10";
							}
							type = type.unsigned();
						}
						radix = RadixSelector.convertRadix(s);
					}
				});
			}
			
			if (tag.equalsIgnoreCase("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean b) throws ValueException {
						compareData = b;
					}
				});
			}

			if (tag.equalsIgnoreCase("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String result) {
						if (result.equalsIgnoreCase("data")) {
							// Values are parsed with the type current at this point, so the type
							// (and any unsigned switch from radix) must be loaded before the
							// result tag.
							return new Xml.NumericArrayLoader(type, 10, true,
									new Xml.Receiver<Numeric.Value[]>() {
								@Override
								public void receive(Numeric.Value[] d)
										throws ValueException {
									if (d.length > 65535) {
										throw new ValueException("Too many values (> 65535)");
									}
									data = d;
								}
							});
						}

						if (result.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
								@Override
								public void receive(ModbusException e) {
									exception = e;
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
		public void end(String s) throws ValueException {
			// The command element may contain only child tags, not text of its own.
			if (! s.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			if (isTester) {
				// With no data, an expected exception, or comparison turned off, the expected data
				// becomes one undefined value; the exception, possibly null, is kept unchanged.
				if (data == null || exception != null || ! compareData) {
					data = type.createUndefArray(1);
				}
				Command24 command = new Command24(name, description, slaveId, address, type, radix, exception, data);
				receiver.receive(command);
			}
			else {
				// When not loading for a tester, any loaded result, data or comparison flag is
				// ignored.
				Command24 command = new Command24(name, description, slaveId, address, type, radix);
				receiver.receive(command);
			}
		}
	}


}
