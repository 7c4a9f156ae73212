/*
 * Models one Modbus "Read Coils" request, function 1, to a given slave for a run of coils starting
 * at an address. It also holds an optional expected result and the actual result from the latest
 * send. send builds a ModbusMaster from the general settings and reads the coils into an array of
 * undefined bits. It then records that array, or the caught ModbusException, as the actual Result.
 * save writes the command's fields and any expected result as XML. The nested XmlLoader reads them
 * back, applying defaults and ranges, and keeps the expected result only in tester mode.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command1 implements Command<Command1.Result> {
	public static final String tag = "cmd_1";
	public static final String typeName = "1 Read Coils";
	private final String name;
	private final String description;
	private final int slaveId;
	private final int address;
	private final int count;
	/**
	 * Null until send or setActualResult runs, and replaced by each later send.
	 */
	private Result actualResult;
	/**
	 * Null when built by the five-argument constructor, which the loader uses outside tester mode.
	 */
	private final Result expectedResult;

	/**
	 * Either an exception or data carries the outcome. The data array is cloned on the way in and
	 * out, so callers cannot change a stored result.
	 */
	public class Result implements Command.Result {

		private final Value[] data;
		private final ModbusException exception;
		private final long responseTime;

		Result(Value[] values, ModbusException exception, long responseTime) {
			// values must be non-null. The tester loader guarantees this by substituting an
			// undefined array when no data was loaded.
			this.data = values.clone();
			this.exception = exception;
			this.responseTime = responseTime;
		}

		@Override
		public ModbusException getException() {
			return exception;
		}

		@Override
		public long getResponseTime() {
			return responseTime;
		}

		public Value[] getData() {
			return data.clone();
		}

		/**
		 * If the argument carries an exception, only the two exceptions are compared and the data
		 * is ignored. If only this result has one, they never match. Otherwise the bit arrays are
		 * compared element by element with Numeric.matches. An argument of another Result type
		 * throws ClassCastException at the cast.
		 */
		@Override
		public boolean matches(Command.Result result) {

			Result r = (Result) result;

			if (r.exception != null) {
				return r.exception.matches(exception);
			}
			if (exception != null) {
				return false;
			}
			if (!Numeric.matches(r.data, data)) {
				return false;
			}

			return true;
		}

		/**
		 * Unlike matches, the data must be exactly equal under Arrays.equals. Response time is not
		 * compared in either method.
		 */
		@Override
		public boolean equals(Object other) {

			if (this == other) {
				return true;
			}
			if (other == null) {
				return false;
			}
			if (other.getClass() != getClass()) {
				return false;
			}
			Result result = (Command1.Result) other;

			if (result.exception != null) {
				return result.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (!Arrays.equals(result.data, data)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int hash = 0;
			return hash;
		}
	}

	/**
	 * Tester constructor. The expected result gets a response time of 0 because only its data and
	 * exception are ever compared.
	 */
	Command1(String name, String description, int slaveId, int address,
			int count, ModbusException exception, Value[] values) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.count = count;
		this.expectedResult = new Result(values, exception, 0L);
		actualResult = null;
	}

	Command1(String name, String description, int slaveId, int address, int count) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.address = address;
		this.count = count;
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

	@Override
	public Result getActualResult() {
		return actualResult;
	}

	public void setActualResult(Result actualResult) {
		this.actualResult = actualResult;
	}

	@Override
	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (other.getClass() != getClass()) {
			return false;
		}
		Command1 command = (Command1) other;
		if (!command.name.equals(name)) {
			return false;
		}
		if (!command.description.equals(description)) {
			return false;
		}
		if (command.slaveId != slaveId) {
			return false;
		}
		if (command.address != address) {
			return false;
		}
		if (command.count != count) {
			return false;
		}
		if (expectedResult == null) {
			if (command.expectedResult != null) {
				return false;
			}
		} else if (!expectedResult.equals(command.expectedResult)) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same fields as equals except expectedResult, so commands that differ only in their
	 * expectation share a hash, which stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		/** For equal items, the hash code values must be equal */
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + address;
		hash = 29 * hash + count;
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

	/**
	 * The same array handed to the model is stored in the Result, so the result holds whatever the
	 * model has put into it. If a ModbusException is thrown, the result keeps that array as it
	 * stands, with response time 0.
	 */
	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		Value[] data = Numeric.Type.int1.createUndefArray(count);
		try {
			CommandDiscreteModbusModel model = new CommandDiscreteModbusModel(
					address, data);
			GeneralSettings general = settings.getGeneral();
			// Settings values come back as Object and are unboxed by cast; a value of another type
			// throws ClassCastException.
			int maxPdu = ((Integer) general.getMaxPdu().getValue()).intValue();
			boolean enforceCountLimits = ((Boolean) general
					.getEnforceCountLimits().getValue()).booleanValue();
			boolean strictChecking = ((Boolean) general.getStrictChecking()
					.getValue()).booleanValue();
			boolean allowLongMessages = ((Boolean) general
					.getAllowLongMessages().getValue()).booleanValue();
			ModbusMaster master = new ModbusMaster(model, client, slaveId,
					maxPdu, enforceCountLimits, strictChecking,
					allowLongMessages, false);
			master.readCoils(address, count);
			actualResult = new Result(data, null, master.getResponseTime());
		} catch (ModbusException e) {
			actualResult = new Result(data, e, 0);
		}
	}

	/**
	 * The result element is written only for commands with an expectation. Its data is always
	 * saved as a bit array, and the exception is nested only when one is expected.
	 */
	@Override
	public void save(Xml.Saver saver) throws IOException {

		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
		if (expectedResult != null) {
			saver.startTag("result");
			saver.saveBitArrayValue("data", expectedResult.data);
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

	/**
	 * Child elements fill the fields below as they are parsed, and end turns them into a Command1.
	 * Missing elements keep the defaults set in the constructor: slave 1, address 0, count 1,
	 * compareData true.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {

		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private String description;
		private int slaveId;
		private int address;
		private int count;
		private boolean compareData;
		private Value[] data;
		private ModbusException exception;

		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			description = "";
			slaveId = 1;
			address = 0;
			count = 1;
			compareData = true;
			data = null;
			exception = null;
		}

		@Override
		public Xml.Loader startChild(String tag) {

			// Tag names are matched ignoring case, and an unrecognised tag returns null.
			if (tag.equalsIgnoreCase("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {

					@Override
					public void receive(String n) throws ValueException {
						if (n.equals("")) {
							throw new ValueException("Name missing");
						}
						name = n;
					}
				});
			}
			if (tag.equalsIgnoreCase("description")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {

					@Override
					public void receive(String d) throws ValueException {
						description = d;
					}
				});
			}
			if (tag.equalsIgnoreCase("slaveid")) {
				// The bounds 1 and 255 are passed to the IntegerLoader together with the receiver;
				// address and count below are handled the same way.
				return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>() {

					@Override
					public void receive(Integer i) {
						slaveId = i.intValue();
					}
				});
			}
			if (tag.equalsIgnoreCase("address")) {
				return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {

					@Override
					public void receive(Integer i) {
						address = i.intValue();
					}
				});
			}
			if (tag.equalsIgnoreCase("count")) {
				return new Xml.IntegerLoader(1, 2040, new Xml.Receiver<Integer>() {

					@Override
					public void receive(Integer i) {
						count = i.intValue();
					}
				});
			}
			if (tag.equalsIgnoreCase("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {

					@Override
					public void receive(Boolean b) throws ValueException {
						compareData = b.booleanValue();
					}
				});
			}
			if (tag.equalsIgnoreCase("result")) {
				return new Xml.AbstractLoader() {

					@Override
					public Xml.Loader startChild(String t) {
						if (t.equalsIgnoreCase("data")) {
							return new Xml.BitArrayLoader(
									new Xml.Receiver<Value[]>() {

										@Override
										public void receive(Value[] v)
												throws ValueException {
											// The number of loaded bits is limited to 1..2040, the
											// same upper bound as count.
											if (v.length == 0) {
												throw new ValueException(
														"Values missing");
											}
											if (v.length > 2040) {
												throw new ValueException(
														"Too many values (> 2040)");
											}
											data = v;
										}
									});
						}
						if (t.equalsIgnoreCase("exception")) {
							return CommandResult
									.getExceptionLoader(new Xml.Receiver<ModbusException>() {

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

		/**
		 * The element itself must have no text, and a name is required. In tester mode the data
		 * becomes count undefined bits when no data was loaded, an exception is expected, or
		 * comparevalues was false. For example, count 8 with an expected exception gives 8
		 * undefined values. Outside tester mode the loaded expectation is dropped.
		 */
		@Override
		public void end(String v) throws ValueException {
			if (!v.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			Command1 command;
			if (isTester) {
				/* Expect undefined values when there is no data to compare */
				if (data == null || exception != null || !compareData) {
					data = Numeric.Type.int1.createUndefArray(count);
				}
				command = new Command1(name, description, slaveId, address,
						count, exception, data);
			} else {
				command = new Command1(name, description, slaveId, address,
						count);
			}
			receiver.receive(command);
		}
	}
}
