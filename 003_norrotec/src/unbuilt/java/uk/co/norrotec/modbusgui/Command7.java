/*
 * Defines a saved Modbus command that sends function code 7 to a slave, takes the single status
 * byte from the reply, and can be saved to and loaded from XML. send records either the status or
 * the ModbusException in actualResult as a Result. A command built for testing also carries an
 * expectedResult of the same type, which matches compares with an actual result. The command's
 * radix decides how the expected status is written in save and read back by XmlLoader, so the
 * radix tag must come before the result tag.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command7 implements Command<Command7.Result> {
	public static final String tag = "cmd_7";
	public static final String typeName = "7 Read Exception Status";

	/**
	 * Inner, non-static class, so each Result is created from a Command7 instance. It holds the
	 * status, which is undefined after an exception, and the exception, which is null on success.
	 */
	public class Result implements Command.Result {
		private final Numeric.Value status;
		private final ModbusException exception;

		Result(Numeric.Value status, ModbusException exception) {
			this.status = status;
			this.exception = exception;
		}

		@Override
		public ModbusException getException() {
			return exception;
		}

		public Numeric.Value getStatus() {
			return status;
		}

		/**
		 * The argument is cast to Command7.Result, so other result types throw. If the other
		 * result has an exception, only the exceptions are compared. If only this one has an
		 * exception, the result is false. Otherwise the statuses are compared through
		 * other.status.matches(status).
		 */
		@Override
		public boolean matches(Command.Result result) {
			Command7.Result other = (Command7.Result) result;

			if (other.exception != null) {
				return other.exception.matches(exception);
			}
			if (exception != null) {
				return false;
			}

			return other.status.matches(status);
		}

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
			Command7.Result other = (Command7.Result) object;

			// Follows the same exception-first order as matches but uses exact equality. When the
			// other result has an exception, the statuses are not compared.
			if (other.exception != null) {
				return other.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (!other.status.equals(status)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Every Result gets the same hash, which stays consistent with equals whatever fields
			// equals compares.
			int hash = 0;

			return hash;
		}
	}

	private final String name;
	private final int slaveId;
	private final int radix;
	private Result actualResult;
	private final Result expectedResult;

	/**
	 * Used in tester mode: the expected result is built from the given status and exception.
	 */
	Command7(String name, int slaveId, int radix, ModbusException exception,
			Numeric.Value status) {
		this.name = name;
		this.slaveId = slaveId;
		this.radix = radix;
		expectedResult = new Result(status, exception);
		actualResult = null;
	}

	Command7(String name, int slaveId, int radix) {
		this.name = name;
		this.slaveId = slaveId;
		this.radix = radix;
		expectedResult = null;
		actualResult = null;
	}

	public int getSlaveId() {
		return slaveId;
	}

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

	/**
	 * Compares name, slave ID, radix and the expected results, and two null expected results count
	 * as equal. actualResult is ignored.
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
		Command7 other = (Command7) object;

		if (!other.name.equals(name)) {
			return false;
		}
		if (other.slaveId != slaveId) {
			return false;
		}
		if (other.radix != radix) {
			return false;
		}

		if (expectedResult == null) {
			return other.expectedResult == null;
		}
		return expectedResult.equals(other.expectedResult);
	}

	@Override
	public int hashCode() {
		int hash = 3;

		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + radix;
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
		try {
			// The payload is empty because function code 7 carries no request data. A new
			// transaction ID is taken from the client on each send.
			ModbusRequest request = new ModbusRequest(slaveId, 7,
					client.genTransId(), new byte[0]);
			ModbusResponse response = client.handleRequest(request);
			// With strict checking the reply must hold exactly one data byte; otherwise
			// checkMinSize requires at least one. Only byte 0 is read, so extra bytes are ignored
			// in the lenient case.
			if (((Boolean) settings.getGeneral().getStrictChecking().getValue())
					.booleanValue()) {
				response.checkSize(1);
			} else {
				response.checkMinSize(1);
			}
			Numeric.Value status = Numeric.Type.int16.createValue(response
					.getByte(0));
			actualResult = new Result(status, null);

		} catch (ModbusException me) {
			// On a ModbusException the status is left undefined and the exception is kept. Other
			// exceptions propagate and leave actualResult unchanged.
			Numeric.Value status = Numeric.Type.int16.undef;
			actualResult = new Result(status, me);
		}
	}

	@Override
	public void save(Xml.Saver out) throws IOException {
		out.saveValue("name", name);
		out.saveValue("slaveid", slaveId);
		out.saveValue("radix", RadixSelector.convertRadix(radix));

		if (expectedResult != null) {
			out.startTag("result");
			// The status is written in the command's radix. The loader parses it with the radix
			// tag already loaded, which this method writes first.
			out.saveValue("status", expectedResult.status, radix);
			if (expectedResult.exception != null) {
				CommandResult.saveException(out, expectedResult.exception);
			}
			out.endTag("result");
		}
	}

	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
			boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private int slaveId;
		private int radix;
		private boolean compareData;
		private Numeric.Value status;
		private ModbusException exception;

		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			slaveId = 1;
			radix = 10;
			compareData = true;
			status = Numeric.Type.int16.undef;
			exception = null;
		}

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
				// Passes the range 1 to 255 for the slave ID.
				return new Xml.IntegerLoader(1,
						255, new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer slaveId) {
								XmlLoader.this.slaveId = slaveId.intValue();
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
						// A negative return from convertRadix is taken as an unknown radix name
						// and fails the load.
						if (XmlLoader.this.radix < 0) {
							throw new ValueException("Unrecognized radix: "
									+ radixName);
						}
					}
				});
			}
			if (childTag.equals("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean compare) throws ValueException {
						// When comparevalues is false, end replaces the expected status with undef
						// in tester mode.
						XmlLoader.this.compareData = compare.booleanValue();
					}
				});
			}
			if (childTag.equals("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String tag1) {
						if (tag1.equals("status")) {
							// Parsed as int16 with the radix loaded so far, so a radix tag that
							// comes after result has no effect here.
							return new Xml.NumericLoader(Numeric.Type.int16,
									XmlLoader.this.radix, true,
									new Xml.Receiver<Numeric.Value>() {
										@Override
										public void receive(
												Numeric.Value status) {
											XmlLoader.this.status = status;
										}
									});
						}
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
			if (!charData.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}

			if (isTester) {
				// In tester mode, an expected exception or comparevalues false replaces the loaded
				// status with undef. Outside tester mode, both status and exception are dropped.
				if ((exception != null) || !compareData) {
					status = Numeric.Type.int16.undef;
				}
				Command7 command = new Command7(name, slaveId, radix, exception,
						status);
				receiver.receive(command);
			} else {
				Command7 command = new Command7(name, slaveId, radix);
				receiver.receive(command);
			}
		}
	}
}
