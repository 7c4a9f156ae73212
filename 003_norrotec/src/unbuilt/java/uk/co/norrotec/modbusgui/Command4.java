/*
 * Represents one Modbus request that reads input registers as a run of `count` values of a chosen
 * numeric type, starting at a register address on one slave. `send` builds a register model over a
 * fresh array of undefined values and hands it to a `ModbusMaster` together with the current
 * settings. It stores either that array or the Modbus failure as the actual result. `save` writes
 * the command's parameters and optional expected result as XML. `XmlLoader` reads them back into a
 * command, which has an expected result only when loaded for a tester.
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

/** Holds the data for a single Modbus "Read Input Register" message. */
public class Command4 implements Command<Command4.Result> {
	public static final String tag = "cmd_4";
	public static final String typeName = "4 Read Input Registers";

	/**
	 * Holds either read values or a Modbus exception. The constructor and `getData` both clone the
	 * array, so changing the array a caller passed in or got back does not change the stored one.
	 * The `Value` elements themselves are shared.
	 */
	public class Result implements Command.Result {
		private final Numeric.Value[] data;
		private final ModbusException exception;

		Result(Numeric.Value[] data, ModbusException exception) {
			this.data = data.clone();
			this.exception = exception;
		}

		public ModbusException getException() {
			return exception;
		}

		public Numeric.Value[] getData() {
			return data.clone();
		}

		/**
		 * The argument's exception takes priority. If `res` failed, the outcome is whatever its
		 * exception's `matches` says about this one. If only this result failed, there is no
		 * match. Otherwise the values are compared with `Numeric.matches`. A `res` of another
		 * `Result` class throws `ClassCastException`.
		 */
		public boolean matches(Command.Result res) {
			Result result = (Result) res;

			if (result.exception != null)
				return result.exception.matches(exception);
			if (exception != null)
				return false;
			return Numeric.matches(result.data, data);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (o.getClass() != getClass())
				return false;
			Result r = (Result) o;
			// As in `matches`, an exception in `r` decides the outcome alone and the data arrays
			// are never compared.
			if (r.exception != null)
				return r.exception.equals(exception);
			if (exception != null)
				return false;
			if (!Arrays.equals(r.data, data))
				return false;
			return true;
		}

		/**
		 * A constant hash keeps the equals/hashCode contract, because `equals` may ignore `data`
		 * when exceptions are present.
		 */
		@Override
		public int hashCode() {
			return 0;
		}
	}

	private final String name;
	private final int slaveId;
	private final int address;
	private final int count;
	private final Numeric.Type type;
	private final int radix;
	/**
	 * Null until `send` runs. Each `send` replaces it.
	 */
	private Result actualResult;
	/**
	 * Null when built by the six-argument constructor. `equals` and `save` both allow for that.
	 */
	private final Result expectedResult;

	Command4(String name, int slaveId, int address, int count,
			Numeric.Type type, int radix, ModbusException exception,
			Numeric.Value[] data) {
		this.name = name;
		this.slaveId = slaveId;
		this.address = address;
		this.count = count;
		this.type = type;
		this.radix = radix;
		expectedResult = new Result(data, exception);
		actualResult = null;
	}

	Command4(String name, int slaveId, int address, int count,
			Numeric.Type type, int radix) {
		this.name = name;
		this.slaveId = slaveId;
		this.address = address;
		this.count = count;
		this.type = type;
		this.radix = radix;
		expectedResult = null;
		actualResult = null;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public int getAddress() {
		return address;
	}

	public int getCount() {
		return count;
	}

	public Numeric.Type getType() {
		return type;
	}

	public int getRadix() {
		return radix;
	}

	public Result getActualResult() {
		return actualResult;
	}

	public Result getExpectedResult() {
		return expectedResult;
	}

	/**
	 * Compares the parameters and the expected result but not `actualResult`, so sending a command
	 * does not change its equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (o.getClass() != getClass())
			return false;
		Command4 c = (Command4) o;
		if (!c.name.equals(name))
			return false;
		if (c.slaveId != slaveId)
			return false;
		if (c.address != address)
			return false;
		if (c.count != count)
			return false;
		if (c.type != type)
			return false;
		if (c.radix != radix)
			return false;
		if (expectedResult == null)
			return c.expectedResult == null;
		return expectedResult.equals(c.expectedResult);
	}

	/**
	 * Leaves out the expected result. That stays consistent with `equals`, which compares every
	 * field used here. Starting from 3, each step multiplies by 29 and adds the next field. For
	 * example, slaveId 1 after a name hash h gives 29*(29*3+h)+1.
	 */
	@Override
	public int hashCode() {
		int hc = 3;
		hc = 29 * hc + name.hashCode();
		hc = 29 * hc + slaveId;
		hc = 29 * hc + address;
		hc = 29 * hc + count;
		hc = 29 * hc + type.hashCode();
		hc = 29 * hc + radix;
		return hc;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getTag() {
		return tag;
	}

	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		Numeric.Value[] data;

		// Created before the `try` so that the catch block can still store the same array
		// alongside the exception.
		data = type.createUndefArray(count);
		try {
			BigValueFlags flags;
			CommandRegisterModbusModel model;
			GeneralSettings gs;
			ModbusMaster master;
			int maxPdu;
			boolean enforceCountLimits;
			boolean strictChecking;
			boolean allowLongMessages;

			// The settings are read again on every send, so changes take effect on the next call.
			flags = settings.getBigValue().getValue();
			model = new CommandRegisterModbusModel(flags, type, address, data);
			gs = settings.getGeneral();
			maxPdu = gs.getMaxPdu().getValue();
			enforceCountLimits = gs.getEnforceCountLimits().getValue();
			strictChecking = gs.getStrictChecking().getValue();
			allowLongMessages = gs.getAllowLongMessages().getValue();
			master = new ModbusMaster(model, client, slaveId, maxPdu,
					enforceCountLimits, strictChecking, allowLongMessages);
			// A `ModbusException` from here or from model construction becomes the actual result.
			// Other exceptions propagate and leave `actualResult` as it was.
			master.readInputRegisters(address, count);
			actualResult = new Result(data, null);
		} catch (ModbusException e) {
			actualResult = new Result(data, e);
		}
	}

	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
		saver.saveValue("type", type.toString());
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		if (expectedResult != null) {
			saver.startTag("result");
			// Saved in base 16 under `xdata` whatever the display radix is. The loader also
			// accepts `data` written in the radix.
			saver.saveValue("xdata", expectedResult.data, 16);
			if (expectedResult.exception != null) {
				CommandResult.saveException(saver, expectedResult.exception);
			}
			saver.endTag("result");
		}
	}

	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
			boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	/** Loads {@link Command4} from XML. */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private int slaveId;
		private int address;
		private int count;
		private Numeric.Type type;
		private int radix;
		private boolean compareData;
		private Numeric.Value[] data;
		private ModbusException exception;

		/**
		 * These defaults apply to any tag absent from the XML. A missing name is rejected later in
		 * `end`.
		 */
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			slaveId = 1;
			address = 0;
			count = 1;
			type = Numeric.Type.int16;
			radix = 10;
			compareData = true;
			data = null;
			exception = null;
		}

		@Override
		public Xml.Loader startChild(String tag) {
			if (tag.equals("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String name) throws ValueException {
						if (name.equals(""))
							throw new ValueException("Name missing");
						XmlLoader.this.name = name;
					}
				});
			} else if (tag.equals("slaveid")) {
				// Slave id and count are limited to 1..255 and address to 0..65535. The
				// `IntegerLoader` bounds enforce these ranges.
				return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>() {
					public void receive(Integer value) {
						XmlLoader.this.slaveId = value;
					}
				});
			} else if (tag.equals("address")) {
				return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
					public void receive(Integer value) {
						XmlLoader.this.address = value;
					}
				});
			} else if (tag.equals("count")) {
				return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>() {
					public void receive(Integer value) {
						XmlLoader.this.count = value;
					}
				});
			} else if (tag.equals("type")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String text) throws ValueException {
						try {
							// The name `discrete` maps to `int1`. Any other text must be a
							// `Numeric.Type` constant name. An unknown name is rethrown as a
							// `ValueException`.
							if (text.equals("discrete"))
								XmlLoader.this.type = Numeric.Type.int1;
							else
								XmlLoader.this.type = Numeric.Type.valueOf(text);
						} catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}
				});
			} else if (tag.equals("radix")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					public void receive(String text) throws ValueException {
						XmlLoader.this.radix = RadixSelector.convertRadix(text);
					}
				});
			} else if (tag.equals("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					public void receive(Boolean value) throws ValueException {
						XmlLoader.this.compareData = value;
					}
				});
			} else if (tag.equals("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String tag) {
						if (tag.equals("xdata")) {
							// `type` is read when the `xdata` element starts, so a `type` tag only
							// affects the values if it appears before `result`.
							return new Xml.NumericArrayLoader(type, 16, true,
									new Xml.Receiver<Numeric.Value[]>() {
								public void receive(Numeric.Value[] data)
										throws ValueException {
									// The number of values must be 1..255. The same limit applies
									// to the `data` branch below.
									if (data.length == 0)
										throw new ValueException("Values missing");
									if (data.length > 255)
										throw new ValueException("Too many values (> 255)");
									XmlLoader.this.data = data;
								}
							});
						} else if (tag.equals("data")) {
							// Uses whatever radix has been read so far, so the same ordering rule
							// as for `type` applies.
							return new Xml.NumericArrayLoader(type, radix, true,
									new Xml.Receiver<Numeric.Value[]>() {
								public void receive(Numeric.Value[] data)
										throws ValueException {
									if (data.length == 0)
										throw new ValueException("Values missing");
									if (data.length > 255)
										throw new ValueException("Too many values (> 255)");
									XmlLoader.this.data = data;
								}
							});
						} else if (tag.equals("exception")) {
							return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
								public void receive(ModbusException result) {
									XmlLoader.this.exception = result;
								}
							});
						} else {
							// Returning null for an unrecognised child tag leaves its handling to
							// the XML framework. The outer `startChild` does the same.
							return null;
						}
					}
				};
			} else {
				return null;
			}
		}

		@Override
		public void end(String text) throws ValueException {
			// The element may hold only child tags, never its own text.
			if (!text.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (isTester) {
				// The expected values become `count` undefined values when no data was given, when
				// an exception is expected, or when comparevalues is false. For example, count 3
				// with an expected exception stores three undefined values.
				if ((data == null) || (exception != null) || !compareData)
					data = type.createUndefArray(count);
				Command4 command = new Command4(name, slaveId, address, count,
						type, radix, exception, data);
				receiver.receive(command);
			} else {
				// Outside tester mode the expected result is dropped and the command carries only
				// its parameters.
				Command4 command = new Command4(name, slaveId, address, count,
						type, radix);
				receiver.receive(command);
			}
		}
	}
}
