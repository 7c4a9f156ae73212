/*
 * Models a Modbus function 8 (Diagnostics) command made of a slave ID, a sub-function, a data word
 * to send and a display radix, optionally with an expected Result. send builds the request from
 * the sub-function and data, runs the transaction through the client, checks the response and
 * stores an actual Result. Any ModbusException raised during sending is captured in that Result
 * rather than thrown. save writes the settings and the expected result to XML, and XmlLoader reads
 * them back, building a Command8 with or without an expected result depending on tester mode.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.MessageBuilder;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command8 implements Command<Command8.Result> {
	public static final String tag = "cmd_8";
	public static final String typeName = "8 Diagnostics";

	private final String name; // command name
	private final String description; // user's description
	private final int slaveId; // slave identifier
	private final int subFunction; // sub-function code
	private final int radix; // numeric radix to display data in
	private final int sendData; // data to send with sub-function
	/**
	 * Null until send or setActualResult stores a response.
	 */
	private Result actualResult; // result received from server
	/**
	 * Null when the command was built with the constructor that takes no exception or pattern.
	 */
	private final Result expectedResult; // result to match against received
											// response

	/**
	 * In an expected result the returned data is a Pattern; in an actual one it is a Value.
	 */
	public class Result implements Command.Result {
		private final Numeric.PatVal rcvdData; // returned data
		private final ModbusException exception; // server exception, if any
		private final long responseTime; // milliseconds

		Result(final Numeric.PatVal rcvdData, final ModbusException exception,
				final long responseTime) {
			this.rcvdData = rcvdData;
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

		/**
		 * The cast assumes this is an actual result built from a received Value.
		 */
		public Numeric.Value getActualData() {
			return (Numeric.Value) rcvdData;
		}

		/**
		 * The cast assumes this is an expected result built from a Pattern.
		 */
		public Numeric.Pattern getExpectedData() {
			return (Numeric.Pattern) rcvdData;
		}

		/**
		 * Called on the expected result with the actual one. If it expects an exception, only the
		 * exceptions are compared and the data is ignored. If it expects none, the actual result
		 * must have none and its data must match.
		 */
		@Override
		public boolean matches(final Command.Result that) {
			final Result thatr = (Result) that;
			if (exception != null)
				return exception.matches(thatr.exception);
			if (thatr.exception != null)
				return false;
			if (!((Numeric.Pattern) rcvdData).matches((Numeric.Value) thatr.rcvdData))
				return false;

			return true;
		}

		@Override
		public boolean equals(final Object anObject) {
			if (this == anObject)
				return true;
			if (anObject == null)
				return false;
			if (!(anObject.getClass() == this.getClass()))
				return false;

			final Result thatr = (Result) anObject;
			if (thatr.exception != null)
				return thatr.exception.equals(exception);
			if (exception != null)
				return false;

			if (!thatr.rcvdData.equals(rcvdData))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return 0;
		}
	}

	/**
	 * Builds a command with an expected result whose response time is 0.
	 */
	Command8(final String name, final String description, final int slaveId, final int subFunction,
			final int radix, final int sendData, final ModbusException exception,
			final Numeric.Pattern value) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.subFunction = subFunction;
		this.radix = radix;
		this.sendData = sendData;
		expectedResult = new Result(value, exception, 0);
		actualResult = null;
	}

	Command8(final String name, final String description, final int slaveId, final int subFunction,
			final int radix, final int sendData) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.subFunction = subFunction;
		this.radix = radix;
		this.sendData = sendData;
		expectedResult = null;
		actualResult = null;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public int getSubFunction() {
		return subFunction;
	}

	public int getRadix() {
		return radix;
	}

	public int getSendData() {
		return sendData;
	}

	@Override
	public Result getActualResult() {
		return actualResult;
	}

	public void setActualResult(final Result actualResult) {
		this.actualResult = actualResult;
	}

	@Override
	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals(final Object anObject) {
		if (this == anObject)
			return true;
		if (anObject == null)
			return false;
		if (!(anObject.getClass() == this.getClass()))
			return false;

		final Command8 that = (Command8) anObject;
		if (!that.name.equals(name))
			// does not have same name
			return false;
		if (!that.description.equals(description))
			return false;
		if (that.slaveId != slaveId)
			return false;
		if (that.subFunction != subFunction)
			return false;
		if (that.radix != radix)
			return false;
		if (that.sendData != sendData)
			return false;
		if (expectedResult == null)
			return that.expectedResult == null;
		return expectedResult.equals(that.expectedResult);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + subFunction;
		hash = 29 * hash + radix;
		hash = 29 * hash + sendData;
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
	public void send(final ModbusClient client, final Settings settings)
			throws InterruptedException, IOException, ValueException {
		try {
			final MessageBuilder builder = new MessageBuilder();
			// The request data is the sub-function followed by the data word, in that order.
			builder.addInt(subFunction);
			builder.addInt(sendData);
			// 8 is the Modbus Diagnostics function code.
			final ModbusTransaction mt = client.createTransaction(slaveId, 8, builder.getData());
			client.handleTransaction(mt);
			final Tracer tracer = client.getTracer();
			// The tracer is ended before any exception is checked, so a failed transaction is
			// still closed in the trace.
			if (tracer != null)
				tracer.endTransaction();
			final ModbusException exception = mt.getException();
			if (exception != null)
				throw exception;
			final ModbusMessage response = mt.getResponse();
			// With strict checking, the response must be exactly 4 bytes and must echo the
			// sub-function in its first word; otherwise only at least 4 bytes are required and any
			// extra bytes are ignored.
			if (settings.getGeneral().getStrictChecking().getValue()) {
				// Check strictly
				response.checkSize(4);
				if (response.getInt(0) != subFunction)
					Modbus.dataError("C101",
							"Wrong subfunction in response: " + response.getInt(0) + " instead of " + subFunction);
			} else {
				// Only check the minimum size
				response.checkMinSize(4);
			}
			// The returned data is the word at offset 2, read as uint16, with the transaction's
			// response time.
			actualResult = new Result(Numeric.Type.uint16.createValue(response.getInt(2)), null,
					mt.getResponseTime());
		} catch (final ModbusException e) {
			actualResult = new Result(Numeric.Type.uint16.undef, e, 0);
		}
	}

	@Override
	public void save(final Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("subfunction", subFunction);
		// The radix is written through convertRadix and read back through convertRadix(String) in
		// XmlLoader.
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		saver.saveValue("senddata", sendData, radix);
		if (expectedResult != null) {
			saver.startTag("result");
			// The compareData flag is not written, so a reloaded command starts again from the
			// loader's default of true; the exception element is written only when one is
			// expected.
			saver.saveValue("rcvddata", (Numeric.Pattern) expectedResult.rcvdData, radix);
			if (expectedResult.exception != null)
				CommandResult.saveException(saver, expectedResult.exception);
			saver.endTag("result");
		}
	}

	public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver, final boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	/**
	 * Collects child element values into its fields, starting from the defaults set in the
	 * constructor, and builds the command in end once the closing tag is reached.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver; // who receives the loaded
														// command
		private final boolean isTester;
		private String name;
		private String description;
		private int slaveId;
		private int subFunction;
		private int radix;
		private int sendData;
		private boolean compareData;
		private Numeric.Pattern rcvdData;
		private ModbusException exception;

		XmlLoader(final Xml.Receiver<Command> receiver, final boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			// Set defaults in case we don't receive some fields
			name = "";
			description = "";
			slaveId = 1;
			subFunction = 1;
			radix = 10;
			sendData = 0;
			compareData = true;
			rcvdData = new Numeric.Pattern(Numeric.Type.uint16.zero);
			exception = null;
		}

		@Override
		public Xml.Loader startChild(final String name) {
			if (name.equals("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(final String newName) throws ValueException {
						if (newName.equals(""))
							throw new ValueException("Name missing");
						XmlLoader.this.name = newName;
					}
				});
			} else if (name.equals("description")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(final String newDescription) {
						XmlLoader.this.description = newDescription;
					}
				});
			} else if (name.equals("slaveid"))
				return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>() {
					@Override
					public void receive(final Integer newSlaveId) {
						XmlLoader.this.slaveId = newSlaveId;
					}
				});
			else if (name.equals("subfunction"))
				return new Xml.IntegerLoader(0, 20, new Xml.Receiver<Integer>() {
					@Override
					public void receive(final Integer newSubFunction) throws ValueException {
						// Within the loader's range 0 to 20, sub-function 3 and 5 to 9 are
						// rejected; e.g. 4 is accepted and 6 throws.
						if (newSubFunction == 3 || newSubFunction >= 5 && newSubFunction <= 9)
							throw new ValueException("Invalid sub-function");
						XmlLoader.this.subFunction = newSubFunction;
					}
				});
			else if (name.equals("radix"))
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(final String newRadix) throws ValueException {
						XmlLoader.this.radix = RadixSelector.convertRadix(newRadix);
						// convertRadix reports an unrecognised name with a negative value.
						if (XmlLoader.this.radix < 0)
							throw new ValueException("Unrecognized radix: " + newRadix);
					}
				});
			else if (name.equals("senddata"))
				return new Xml.IntegerLoader(0, 0xffff, radix, new Xml.Receiver<Integer>() {
					@Override
					public void receive(final Integer newSendData) {
						XmlLoader.this.sendData = newSendData;
					}
				});
			else if (name.equals("comparevalues"))
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(final Boolean compare) throws ValueException {
						XmlLoader.this.compareData = compare;
					}
				});
			else if (name.equals("result"))
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(final String name) {
						if (name.equals("rcvddata"))
							return new Xml.NumericPatternLoader(Numeric.Type.uint16, XmlLoader.this.radix,
									new Xml.Receiver<Numeric.Pattern>() {
										@Override
										public void receive(final Numeric.Pattern newRcvdData) {
											XmlLoader.this.rcvdData = newRcvdData;
										}
									});
						else if (name.equals("exception"))
							return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
								@Override
								public void receive(final ModbusException newException) {
									XmlLoader.this.exception = newException;
								}
							});
						else
							return null;
					}
				};
			else
				return null;
		}

		@Override
		public void end(final String data) throws ValueException {
			// The command element itself must have no text content; its data comes only from child
			// elements.
			if (!data.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (isTester) {
				// With an expected exception, or with comparevalues false, the expected data
				// becomes the empty pattern instead of the zero default.
				if (exception != null || !compareData) {
					rcvdData = Numeric.Type.uint16.emptyPattern;
				}
				final Command8 command8 = new Command8(name, description, slaveId, subFunction, radix,
						sendData, exception, rcvdData);
				receiver.receive(command8);
			} else {
				final Command8 command8 = new Command8(name, description, slaveId, subFunction, radix,
						sendData);
				receiver.receive(command8);
			}
		}
	}
}
