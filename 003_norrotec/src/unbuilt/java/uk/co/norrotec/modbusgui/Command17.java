/*
 * Sends a Modbus function 0x11 request with an empty body to one slave. It stores either the
 * byte-counted payload of the response or the ModbusException raised as the command's actual
 * Result. Result.matches then compares an expected Result with an actual one. Commands are built
 * by the nested XmlLoader, which collects the name, slaveid, comparevalues and result children and
 * creates the command in end(). save writes the name, slaveid and result tags back, but not
 * comparevalues.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.NumericArrayLoader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

// Report slave ID

public class Command17 implements Command<Command17.Result> {

	/**
	 * Pairs a byte payload with an optional Modbus exception; the payload is never null and is
	 * empty when an exception was recorded.
	 */
	public class Result implements Command.Result {
		private final Numeric.Value[] data;
		private final ModbusException exception;

		Result(Numeric.Value[] data, ModbusException exception) {
			assert data != null;
			// The array is cloned here and again in getData, so neither the caller's array nor the
			// returned copy can change the stored payload.
			this.data = data.clone();
			this.exception = exception;
		}

		@Override
		public ModbusException getException() {
			return exception;
		}

		public Numeric.Value[] getData() {
			return data.clone();
		}

		@Override
		public boolean matches(Command.Result result) {
			// The argument must be a Command17.Result, or the cast throws ClassCastException. If
			// the argument carries an exception, only the exceptions are compared and the data is
			// ignored. If only this one carries an exception, the result is false; otherwise the
			// payloads are compared with Numeric.matches.
			Result r = (Result) result;
			if (r.exception != null)
				return r.exception.matches(exception);
			else if (exception != null)
				return false;
			else
				return Numeric.matches(r.data, data);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != getClass())
				return false;
			Result r = (Result) obj;
			// Follows the same exception-first order as matches, but the payloads must be exactly
			// equal element by element.
			if (r.exception != null)
				return r.exception.equals(exception);
			else if (exception != null)
				return false;
			else if (!Arrays.equals(r.data, data))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			// A constant hash is consistent with equals, because any two equal Results get the
			// same value.
			return 0;
		}

	}

	// ---------------------------------------------------------------------

	public static final String typeName = "17 Report Slave ID";
	public static final String tag = "cmd_17";

	// ---------------------------------------------------------------------

	private final String name;
	private final int slaveId;
	private final Result expectedResult;
	private Result actualResult;

	// ---------------------------------------------------------------------

	Command17(String name, int slaveId, ModbusException exception,
			Numeric.Value[] expectedData) {
		this.name = name;
		this.slaveId = slaveId;
		expectedResult = new Result(expectedData, exception);
		actualResult = null;
	}

	// ---------------------------------------------------------------------

	Command17(String name, int slaveId) {
		this.name = name;
		this.slaveId = slaveId;
		expectedResult = null;
		actualResult = null;
	}

	// ---------------------------------------------------------------------

	public int getSlaveId() {
		return slaveId;
	}

	// ---------------------------------------------------------------------

	@Override
	public Result getActualResult() {
		return actualResult;
	}

	// ---------------------------------------------------------------------

	@Override
	public Result getExpectedResult() {
		return expectedResult;
	}

	// ---------------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj.getClass() != getClass())
			return false;
		Command17 other = (Command17) obj;
		if (!other.name.equals(name))
			return false;
		if (other.slaveId != slaveId)
			return false;
		// Only the expected result takes part in equality; actualResult, which changes after send,
		// is ignored.
		if (expectedResult == null)
			return other.expectedResult == null;
		return expectedResult.equals(other.expectedResult);
	}

	// ---------------------------------------------------------------------

	@Override
	public int hashCode() {
		// Uses only name and slaveId, which equal commands always share, so the hash stays
		// consistent with equals.
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + slaveId;
		return hash;
	}

	// ---------------------------------------------------------------------

	@Override
	public String toString() {
		return name;
	}

	// ---------------------------------------------------------------------

	@Override
	public String getTypeName() {
		return typeName;
	}

	// ---------------------------------------------------------------------

	@Override
	public String getTag() {
		return tag;
	}

	// ---------------------------------------------------------------------

	private boolean isAscii(byte[] data) {
		// Accepts only bytes from 32 to 126. Java bytes are signed, so values from 128 to 255 read
		// as negative and fail the first test.
		for (int i = 0; i < data.length; i++)
			if (data[i] < 32 || data[i] >= 127)
				return false;
		return true;
	}

	// ---------------------------------------------------------------------

	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		try {
			ModbusResponse response;
			int count;
			// 0x11 is decimal 17, the function number in typeName.
			int funcCode = 0x11;
			response = client.handleRequest(new ModbusRequest(slaveId,
					funcCode, client.genTransId(), new byte[0]));
			// Makes sure byte 0 exists before it is read as the count.
			response.checkMinSize(1);
			// First byte of the response is the byte count
			count = response.getByte(0);
			// With long messages allowed, the count byte is overridden by everything after it; for
			// example, a 10-byte response gives a count of 9 whatever byte 0 says. Otherwise,
			// strict checking tests the size against 1 + count. With neither setting, the declared
			// count is used unchecked here.
			GeneralSettings general = settings.getGeneral();
			if (((Boolean) general.getAllowLongMessages().getValue()))
				count = response.size() - 1;
			else if (((Boolean) general.getStrictChecking().getValue()))
				response.checkSize(1 + count);
			byte[] data = response.getData(1, count);
			// The Numeric values are rebuilt from the raw payload bytes and stored with no
			// exception.
			actualResult = new Result(Numeric.fromByteArray(data), null);
		} catch (ModbusException e) {
			// A Modbus error becomes a Result with empty data, so it can be compared against an
			// expected exception. IOException and InterruptedException still propagate to the
			// caller.
			actualResult = new Result(new Numeric.Value[0], e);
		}
	}

	// ---------------------------------------------------------------------

	@Override
	public void save(Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("slaveid", slaveId);
		// Commands built without an expected result write no result tag. The data is saved with
		// the same 16 argument that the loader's NumericArrayLoader is given.
		if (expectedResult != null) {
			saver.startTag("result");
			saver.saveValue("data", expectedResult.data, 16);
			if (expectedResult.exception != null)
				CommandResult.saveException(saver, expectedResult.exception);
			saver.endTag("result");
		}
	}

	// ---------------------------------------------------------------------

	public static Loader getXmlLoader(Receiver<Command> receiver,
			boolean isTester) {
		// Each call returns a fresh loader with its own default fields, so separate command
		// elements do not share state.
		return new XmlLoader(receiver, isTester);
	}

	// ---------------------------------------------------------------------
	// XML loader for this type of command
	// ---------------------------------------------------------------------

	private static class XmlLoader extends AbstractLoader {

		private final Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private int slaveId;
		private boolean compareData;
		private Numeric.Value[] data;
		private ModbusException exception;

		// -----------------------------------------------------------------

		XmlLoader(Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			// These defaults apply when a tag is absent: slave 1 and data comparison on. The empty
			// name is rejected in end() unless a name tag replaces it.
			name = "";
			slaveId = 1;
			compareData = true;
			data = null;
			exception = null;
		}

		// -----------------------------------------------------------------

		@Override
		public Loader startChild(String tag) {
			// Returns one child loader per known tag and null for any other tag. Each receiver
			// writes straight into this loader's fields.
			if (tag.equals("name")) {
				Receiver<String> r = new Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}
				};
				return new StringLoader(r);
			} else if (tag.equals("slaveid")) {
				Receiver<Integer> r = new Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						slaveId = value;
					}
				};
				// The slave ID is limited to 0 through 255.
				return new IntegerLoader(0, 255, r);
			} else if (tag.equals("comparevalues")) {
				Receiver<Boolean> r = new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) throws ValueException {
						compareData = value;
					}
				};
				return new BooleanLoader(r);
			} else if (tag.equals("result")) {
				// Loads the nested data and exception tags, storing them in the enclosing loader's
				// data and exception fields.
				return new AbstractLoader() {
					@Override
					public Loader startChild(String childTag) {
						if (childTag.equals("data")) {
							Receiver<Numeric.Value[]> r;
							r = new Receiver<Numeric.Value[]>() {
								@Override
								public void receive(Numeric.Value[] value) {
									data = value;
								}
							};
							return new NumericArrayLoader(Numeric.Type.int8, 16,
									true, r);
						} else if (childTag.equals("exception")) {
							Receiver<ModbusException> r;
							r = new Receiver<ModbusException>() {
								@Override
								public void receive(ModbusException value) {
									exception = value;
								}
							};
							return CommandResult.getExceptionLoader(r);
						} else {
							return null;
						}
					}
				};
			} else {
				return null;
			}
		}

		// -----------------------------------------------------------------

		@Override
		public void end(String value) throws ValueException {
			// end() runs after the children are loaded. The command element itself must hold no
			// text, and it must have had a non-empty name.
			if (!value.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (isTester) {
				// The expected data is cleared when no data tag was given, when an exception is
				// expected, or when comparevalues is false. For example, result data with
				// comparevalues false yields an empty expected array.
				if (data == null || exception != null || (!compareData))
					data = new Numeric.Value[0];
				Command17 command = new Command17(name, slaveId, exception,
						data);
				receiver.receive(command);
			} else {
				// Outside tester mode, any loaded result is dropped and the command has no
				// expected result, so save writes no result tag for it.
				Command17 command = new Command17(name, slaveId);
				receiver.receive(command);
			}
		}

	}

}
