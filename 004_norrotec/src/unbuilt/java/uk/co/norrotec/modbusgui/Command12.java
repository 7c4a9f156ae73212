/*
 * Sends a Modbus function 12 request with an empty body to one slave and parses the reply into a
 * status word, an event count, a message count and a byte log, which together form an actual
 * result. An expected result with the same fields is built from XML by the nested loader and
 * compared against the actual one through matches. If the transaction fails, send records the
 * exception in the actual result instead of throwing it. Save writes the name, description, slave
 * id and any expected result back out in the element layout that the loader reads.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.NumericArrayLoader;
import uk.co.norrotec.xml.Xml.NumericLoader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command12 implements Command<Command12.Result> {

	/**
	 * Holds one outcome: three uint16 values, the event bytes, an optional exception and a
	 * response time. The events array is cloned on the way in and again in getEvents, so callers
	 * cannot change a stored result.
	 */
	public class Result implements Command.Result {

		private final Numeric.Value status, eventCount, msgCount;
		private final Numeric.Value[] events;
		private final ModbusException exception;
		private final long responseTime;

		Result(
			Numeric.Value status,
			Numeric.Value eventCount,
			Numeric.Value msgCount,
			Numeric.Value[] events,
			ModbusException exception,
			long responseTime
		) {
			this.status = status;
			this.eventCount = eventCount;
			this.msgCount = msgCount;
			this.events = events.clone();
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

		public Numeric.Value getEventCount() {
			return eventCount;
		}
		
		public Numeric.Value getMsgCount() {
			return msgCount;
		}

		public Numeric.Value[] getEvents() {
			return events.clone();
		}

		/**
		 * This result is the expected one and res is the actual one, and the cast throws
		 * ClassCastException if res is another result type. When the actual result carries an
		 * exception, only the exception comparison decides the outcome and the fields are never
		 * read.
		 */
		@Override
		public boolean matches(Command.Result res) {
			Result expected, actual;
			expected = this;
			actual = (Result) res;

			if (actual.exception != null) {
				return actual.exception.matches(expected.exception);
			} else if (expected.exception != null) {
				return false;
			}

			if (!expected.status.matches(actual.status)) {
				return false;
			}
			if (!expected.eventCount.matches(actual.eventCount)) {
				return false;
			}
			if (!expected.msgCount.matches(actual.msgCount)) {
				return false;
			}

			// Expected events beyond the actual log must be undefined
			for (int i = 0; i < events.length; i++) {
				if (i < actual.events.length) {
					if (!events[i].matches(actual.events[i])) {
						return false;
					}
				} else if (events[i].isDefined()) {
					return false;
				}
			}

			return true;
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

			Result otherResult = (Result) other;

			// As in matches, an exception on the other result short-circuits the comparison, and
			// the numeric fields are compared only when neither result has an exception.
			if (otherResult.exception != null) {
				return otherResult.exception.equals(exception);
			} else if (exception != null) {
				return false;
			}

			if (!otherResult.status.equals(status)) {
				return false;
			}
			if (!otherResult.eventCount.equals(eventCount)) {
				return false;
			}
			if (!otherResult.msgCount.equals(msgCount)) {
				return false;
			}

			// Arrays.equals compares element by element with each Numeric.Value's equals, so both
			// arrays must have the same length.
			if (!Arrays.equals(otherResult.events, events)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// A constant hash is consistent with any equals, at the cost of putting every Result
			// in the same hash bucket.
			return 0;
		}
	}

	public static final String tag = "cmd_12";
	public static final String typeName = "12 Get Comm Event Log";
	
	private final String name;
	private final String description;
	private final int slaveId;
	/**
	 * Stays null until send runs or setActualResult is called, and it is the only field that
	 * changes after construction.
	 */
	private Result actualResult;
	/**
	 * Null when the three-argument constructor is used, and in that case save writes no result
	 * element.
	 */
	private final Result expectedResult;

	Command12(
			String name,
			String description,
			int slaveId,
			ModbusException exception,
			Numeric.Value status,
			Numeric.Value eventCount,
			Numeric.Value msgCount,
			Numeric.Value[] events
	) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		// An expected result has no real timing, so its response time is fixed at 0.
		this.expectedResult = new Result(status, eventCount, msgCount, events, exception, 0);
		this.actualResult = null;
	}

	Command12(String name, String description, int slaveId) {
		this.name = name;
		this.description = description;
		this.slaveId = slaveId;
		this.expectedResult = null;
		this.actualResult = null;
	}

	public int getSlaveId() {
		return slaveId;
	}

	@Override
	public Result getActualResult() {
		return actualResult;
	}

	public void setActualResult(Result result) {
		actualResult = result;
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

		Command12 otherCommand = (Command12) other;

		if (!otherCommand.name.equals(name)) {
			return false;
		}
		if (!otherCommand.description.equals(description)) {
			return false;
		}
		if (otherCommand.slaveId != slaveId) {
			return false;
		}
		// hashCode leaves out expectedResult, which is allowed because equal commands still get
		// equal hashes from name, description and slaveId.
		if (expectedResult == null) {
			return otherCommand.expectedResult == null;
		}
		return expectedResult.equals(otherCommand.expectedResult);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + description.hashCode();
		hash = 29 * hash + slaveId;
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
	public void send(ModbusClient modbus, Settings settings)
		throws InterruptedException, IOException, ValueException {

		try {
			// Function 12 takes no request data, hence the empty byte array.
			ModbusTransaction trans = modbus.createTransaction(
				slaveId, 12, new byte[0]);
			modbus.handleTransaction(trans);
			// Checked only when assertions are enabled at runtime.
			assert trans.isFinished() : trans.getState();

			Tracer tracer = modbus.getTracer();
			if (tracer != null) {
				tracer.endTransaction();
			}

			ModbusException exception = trans.getException();
			if (exception != null) {
				// This is caught by the catch below, so a protocol exception becomes part of
				// actualResult and is not passed to the caller.
				throw exception;
			}

			ModbusMessage response = trans.getResponse();
			// The seven bytes are the byte count plus the data at offsets 1, 3 and 5 that is read
			// below.
			response.checkMinSize(7);
			int byteCount = response.getByte(0);
			// byteCount covers the six bytes of the three words plus the log, so 6 to 70 allows
			// between 0 and 64 event bytes. For example, byteCount 10 gives 4 event bytes at
			// offsets 7 to 10 and an 11-byte message.
			if (byteCount < 6) {
				Modbus.dataError("M120", "Byte count too small: " + byteCount + " when expecting at least 6");
			}
			if (byteCount > 70) {
				Modbus.dataError("M121", "Byte count too big: " + byteCount + " when expecting at most 70");
			}
			// With strict checking the message length must equal 1 + byteCount exactly; otherwise
			// trailing bytes beyond that length are tolerated.
			if ((Boolean)settings.getGeneral().getStrictChecking().getValue()) {
				response.checkSize(1 + byteCount);
			}
			else {
				response.checkMinSize(1 + byteCount);
			}
			// The three values are read at offsets 1, 3 and 5 and wrapped as uint16 below.
			int status = response.getInt(1);
			int eventCount = response.getInt(3);
			int msgCount = response.getInt(5);
			byte[] log = response.getData(7, byteCount - 6);

			actualResult = new Result(
				Numeric.Type.uint16.createValue(status),
				Numeric.Type.uint16.createValue(eventCount),
				Numeric.Type.uint16.createValue(msgCount),
				Numeric.fromByteArray(log),
				null,
				trans.getResponseTime());
		} catch (ModbusException e) {
			// A failed transaction gets undefined numbers, an empty event array and response time
			// 0, so matches reaches only the exception comparison.
			actualResult = new Result(
				Numeric.Type.uint16.undef,
				Numeric.Type.uint16.undef,
				Numeric.Type.uint16.undef,
				Numeric.Type.uint8.createUndefArray(0),
				e,
				0);
		}
	}

	@Override
	public void save(Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		if (expectedResult != null) {
			saver.startTag("result");
			// Counts are written in radix 10 and events in radix 2, matching the radices that the
			// loader parses them with.
			saver.saveValue("status", expectedResult.status, 10);
			saver.saveValue("eventCount", expectedResult.eventCount, 10);
			saver.saveValue("msgCount", expectedResult.msgCount, 10);
			saver.saveValue("events", expectedResult.events, 2);
			if (expectedResult.exception != null) {
				CommandResult.saveException(saver, expectedResult.exception);
			}
			saver.endTag("result");
		}
	}

	public static Loader getXmlLoader(
			final Receiver<Command> receiver,
			final boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}

	/**
	 * Collects field values as child elements are parsed, then builds a single Command12 in end
	 * and hands it to the receiver.
	 */
	private static class XmlLoader extends AbstractLoader {

		private final Receiver<Command> receiver;
		private final boolean isTester;
		private String name, description;
		private int slaveId;
		private boolean compareData;
		private Numeric.Value status, eventCount, msgCount;
		private Numeric.Value[] events;
		private ModbusException exception;

		XmlLoader(Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			// Defaults used when an element is absent: slave 1, comparison on, and undefined
			// numbers. An empty name is rejected in end.
			name = "";
			description = "";
			slaveId = 1;
			compareData = true;
			status = Numeric.Type.uint16.undef;
			eventCount = Numeric.Type.uint16.undef;
			msgCount = Numeric.Type.uint16.undef;
			// Null marks that no events element was seen, and end turns this into an empty array.
			events = null;
			exception = null;
		}

		@Override
		public Loader startChild(String localName) {
			if (localName.equalsIgnoreCase("name")) {
				return new StringLoader(new Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						if (value.equals("")) {
							throw new ValueException("Name missing");
						}
						name = value;
					}
				});
			} else if (localName.equalsIgnoreCase("description")) {
				return new StringLoader(new Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						description = value;
					}
				});
			} else if (localName.equalsIgnoreCase("slaveid")) {
				// Slave ids outside 0 to 0xff are rejected by the loader.
				return new IntegerLoader(0, 0xff, new Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						slaveId = value;
					}
				});
			} else if (localName.equalsIgnoreCase("comparevalues")) {
				return new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) throws ValueException {
						compareData = value;
					}
				});
			} else if (localName.equalsIgnoreCase("result")) {
				return new AbstractLoader() {
					@Override
					public Loader startChild(String localName) {
						if (localName.equalsIgnoreCase("status")) {
							return new NumericLoader(
								Numeric.Type.uint16,
								10,
								true,
								new Receiver<Numeric.Value>() {
								@Override
								public void receive(Numeric.Value value) {
									status = value;
								}
							});
						} else if (localName.equalsIgnoreCase("eventCount")) {
							return new NumericLoader(
								Numeric.Type.uint16,
								10,
								true,
								new Receiver<Numeric.Value>() {
								@Override
								public void receive(Numeric.Value value) {
									eventCount = value;
								}
							});
						} else if (localName.equalsIgnoreCase("msgCount")) {
							return new NumericLoader(
								Numeric.Type.uint16,
								10,
								true,
								new Receiver<Numeric.Value>() {
								@Override
								public void receive(Numeric.Value value) {
									msgCount = value;
								}
							});
						} else if (localName.equalsIgnoreCase("events")) {
							return new NumericArrayLoader(
								Numeric.Type.uint8,
								2,
								true,
								new Receiver<Numeric.Value[]>() {
								@Override
								public void receive(Numeric.Value[] values) throws ValueException {
									// A present <events> element holds at most 255 values. An
									// absent one leaves events null, which end replaces.
									if (values.length > 0xff) {
										throw new ValueException("Too many values (> 255)");
									}
									events = values;
								}
							});
						} else if (localName.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(new Receiver<ModbusException>() {
								@Override
								public void receive(ModbusException value) {
									exception = value;
								}
							});
						} else {
							return null;
						}
					}
				};
			} else {
				return null;
			}
		}

		@Override
		public void end(String value) throws ValueException {
			// The command element itself may carry only child elements, not text.
			if (!value.equals("")) {
				throw new ValueException("Value not allowed");
			}

			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}

			if (isTester) {
				// Undefined values are stored in place of anything loaded whenever an exception is
				// expected or comparison is turned off.
				if (exception != null || !compareData) {
					status = Numeric.Type.uint16.undef;
					eventCount = Numeric.Type.uint16.undef;
					msgCount = Numeric.Type.uint16.undef;
				}

				// With an empty expected array, the loop in matches runs zero times, so no event
				// is checked.
				if (events == null || exception != null || !compareData) {
					events = Numeric.Type.uint8.createUndefArray(0);
				}
				Command12 cmd = new Command12(name, description, slaveId, exception, status, eventCount, msgCount, events);
				receiver.receive(cmd);
			} else {
				// Outside tester mode, the command is built without an expected result, so any
				// result element that was parsed is discarded.
				Command12 cmd = new Command12(name, description, slaveId);
				receiver.receive(cmd);
			}
		}
	}

}
