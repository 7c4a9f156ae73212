/*
 * Models the Modbus "read exception status" request (function 7) as a command that can be sent,
 * compared, saved and loaded. send() fills actualResult with either the status byte or the
 * ModbusException that stopped the transaction. A tester-built command also carries an
 * expectedResult, which Result.matches uses as the reference. save() writes the fields as XML, and
 * XmlLoader collects them back from child tags, building the command only when the enclosing
 * element ends. Whether an expected result exists depends on the isTester flag given to the loader
 * or panel that constructs the command.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

// read exception status

public class Command7 implements Command<Command7.Result> {

	/**
	 * Holds either a status value or the exception that replaced it, plus the measured response
	 * time; the time takes no part in matches or equals.
	 */
	public class Result implements Command.Result {
		private final Numeric.Value status;
		private final ModbusException exception;
		private final long responseTime;

		Result(Numeric.Value status, ModbusException exception,
			long responseTime) {
			this.status = status;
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

		public Numeric.Value getStatus() {
			return status;
		}

		@Override
		public boolean matches(Command.Result aResult) {
			// The argument is the reference side: if it holds an exception, only the exception
			// comparison decides; an unexpected exception here is a mismatch; otherwise the
			// statuses are compared with Numeric.Value.matches.
			Result other = (Result) aResult;
			if (other.exception != null)
				return other.exception.matches(exception);
			if (exception != null)
				return false;
			return other.status.matches(status);
		}

		@Override
		public boolean equals(Object object) {
			if (this == object)
				return true;
			if (object == null)
				return false;
			if (object.getClass() != getClass())
				return false;
			Result other = (Result) object;
			// The exception-first order follows matches, but values are compared with equals, and
			// responseTime is ignored.
			if (other.exception != null)
				return other.exception.equals(exception);
			if (exception != null)
				return false;
			if (!other.status.equals(status))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals whatever fields equals compares, at the
			// cost of every Result sharing one bucket.
			return 0;
		}
	}

	private final String name;
	private final String description;
	private final int slaveId;
	private final int radix;
	private Result actualResult;
	private final Result expectedResult;

	public static final String tag = "cmd_7";
	public static final String typeName = "7 Read Exception Status";

	Command7(String name, String description, int slaveId, int radix,
		ModbusException exception, Numeric.Value status) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.radix = radix;
		// The expected side is never timed, so its response time is fixed at 0.
		expectedResult = new Result(status, exception, 0);
		actualResult = null;
	}

	/**
	 * Used when no expected result is wanted, as in non-tester loading and panels;
	 * getExpectedResult then returns null.
	 */
	Command7(String name, String description, int slaveId, int radix) {
		this.name = name;
		this.description = description;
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

	public void setActualResult(Result aResult) {
		actualResult = aResult;
	}

	@Override
	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (object.getClass() != getClass())
			return false;
		Command7 command = (Command7) object;
		if (!command.name.equals(name))
			return false;
		if (!command.description.equals(description))
			return false;
		if (command.slaveId != slaveId)
			return false;
		if (command.radix != radix)
			return false;
		// A null expected result equals only another null expected result.
		if (expectedResult == null)
			return command.expectedResult == null;
		return expectedResult.equals(command.expectedResult);
	}

	/**
	 * Uses only fields that equals also compares, so equal commands get equal hashes even though
	 * expected results are left out.
	 */
	@Override
	public int hashCode() {
		int ret = 3;
		ret = 29 * ret + name.hashCode();
		ret = 29 * ret + description.hashCode();
		ret = 29 * ret + slaveId;
		ret = 29 * ret + radix;
		return ret;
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
	public void send(ModbusClient modbus, Settings settings)
		throws InterruptedException, IOException, ValueException {
		try {
			// Function code 7 takes no request data, hence the empty array.
			ModbusTransaction tr =
				modbus.createTransaction(slaveId, 7, new byte[0]);
			modbus.handleTransaction(tr);
			// handleTransaction is expected to return only when the transaction is finished; the
			// assertion reports the state if not.
			assert tr.isFinished() : tr.getState();
			Tracer tracer = modbus.getTracer();
			// The trace is closed before the exception check, so failed transactions are also
			// ended in the tracer.
			if (tracer != null)
				tracer.endTransaction();
			ModbusException exception = tr.getException();
			if (exception != null)
				throw exception;
			ModbusMessage response = tr.getResponse();
			// With strict checking the response data must be exactly one byte; otherwise longer
			// data is accepted and only byte 0 is read.
			if (settings.getGeneral().getStrictChecking().getValue())
				response.checkSize(1);
			else
				response.checkMinSize(1);
			actualResult = new Result(Numeric.Type.uint16.createValue(
				response.getByte(0)), null, tr.getResponseTime());
		}
		catch (ModbusException e) {
			// A failed command records an undefined status and a response time of 0.
			actualResult = new Result(Numeric.Type.uint16.undef, e, 0);
		}
	}

	@Override
	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		// The radix is written in RadixSelector's text form, which the loader turns back into an
		// int.
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		if (expectedResult != null) {
			saver.startTag("result");
			// The status is always written in decimal as "dstatus", so loading it does not depend
			// on the saved radix.
			saver.saveValue("dstatus", expectedResult.status, 10);
			if (expectedResult.exception != null)
				CommandResult.saveException(saver, expectedResult.exception);
			saver.endTag("result");
		}
	}

	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> r,
		boolean isTester) {
		return new XmlLoader(r, isTester);
	}

	/**
	 * Stores each child tag's value in its fields, starting from defaults, and builds the command
	 * in end().
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private String description;
		private int slaveId;
		private int radix;
		private boolean compareData;
		private Numeric.Value status;
		private ModbusException exception;

		XmlLoader(Xml.Receiver<Command> r, boolean aIsTester) {
			receiver = r;
			isTester = aIsTester;
			name = "";
			description = "";
			// Defaults apply when a tag is absent: slave 1, decimal radix, comparison on,
			// undefined status.
			slaveId = 1;
			radix = 10;
			compareData = true;
			status = Numeric.Type.uint16.undef;
			exception = null;
		}

		@Override
		public Xml.Loader startChild(String aTag) {
			if (aTag.equalsIgnoreCase("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				});
			}
			else if (aTag.equalsIgnoreCase("description")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						description = value;
					}
				});
			}
			else if (aTag.equalsIgnoreCase("slaveid")) {
				return new Xml.IntegerLoader(1, 255,
					new Xml.Receiver<Integer>() {
						@Override
						public void receive(Integer value) {
							slaveId = value;
						}
					});
			}
			else if (aTag.equalsIgnoreCase("radix")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						// "10U" is accepted as another spelling of radix 10.
						if (value.equals("10U"))
							value = "10";
						radix = RadixSelector.convertRadix(value);
					}
				});
			}
			else if (aTag.equalsIgnoreCase("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) throws ValueException {
						compareData = value;
					}
				});
			}
			else if (aTag.equalsIgnoreCase("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String rTag) {
						// "dstatus" is always parsed in base 10, matching what save() writes.
						if (rTag.equalsIgnoreCase("dstatus")) {
							return new Xml.NumericLoader(
								Numeric.Type.uint16, 10, true,
							new Xml.Receiver<Numeric.Value>() {
								@Override
								public void receive(Numeric.Value value) {
									status = value;
								}
							});
						}
						else if (rTag.equalsIgnoreCase("status")) {
							// "status" is parsed in the radix known when this tag starts, so a
							// <radix> tag must come before <result> to take effect.
							return new Xml.NumericLoader(
								Numeric.Type.uint16, radix, true,
							new Xml.Receiver<Numeric.Value>() {
								@Override
								public void receive(Numeric.Value value) {
									status = value;
								}
							});
						}
						else if (rTag.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(
								new Xml.Receiver<ModbusException>() {
								@Override
								public void receive(ModbusException value) {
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

		@Override
		public void end(String text) throws ValueException {
			// The element itself may contain only child tags, not text.
			if (!text.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (isTester) {
				// An expected exception or comparevalues=false leaves the status undefined, so
				// only the exception, or nothing, is compared.
				if (exception != null || !compareData)
					status = Numeric.Type.uint16.undef;
				Command7 command = new Command7(
					name, description, slaveId, radix, exception, status);
				receiver.receive(command);
			}
			else {
				// Outside tester mode any loaded result data is discarded and the command has no
				// expected result.
				Command7 command = new Command7(
					name, description, slaveId, radix);
				receiver.receive(command);
			}
		}
	}
}
