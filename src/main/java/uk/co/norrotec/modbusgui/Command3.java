/*
 * Describes a Modbus function 3 read of holding registers: slave, start address, register count,
 * numeric type and display radix, plus an optional expected result and the latest actual result.
 * send builds a register model over a fresh array of undefined values and runs the read through a
 * ModbusMaster configured from the general settings. It then stores what came back as the actual
 * result. save writes the command to XML, and XmlLoader reads it back, building a command with an
 * expected result in tester mode or without one otherwise. The nested Result compares an expected
 * pattern set against an actual value set.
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
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.NumericArrayLoader;
import uk.co.norrotec.xml.Xml.NumericPatternArrayLoader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command3 implements Command<Command3.Result> {
	public final static String tag = "cmd_3";
	public final static String typeName = "3 Read Holding Registers";
	
	/**
	 * The array holds the values of an actual result or the patterns of an expected one. It is
	 * copied on construction and on every get, so holders of a Result cannot change it. A null
	 * array throws.
	 */
	public class Result implements Command.Result {
		private final Numeric.PatVal[] data;
		private final ModbusException exception;
		private final long responseTime;
		
		Result(Numeric.PatVal[] data, ModbusException exception,
				long responseTime) {
			this.data = data.clone();
			this.exception = exception;
			this.responseTime = responseTime;
		}
		
		public ModbusException getException() {
			return exception;
		}
		
		public long getResponseTime() {
			return responseTime;
		}
		
		public Numeric.Value[] getActualData() {
			return (Numeric.Value[]) data.clone();
		}
		
		public Numeric.Pattern[] getExpectedData() {
			return (Numeric.Pattern[]) data.clone();
		}
		
		/**
		 * This is called on an expected result with an actual one: this result's data are read as
		 * patterns and the other's as values. When an exception is expected, only the exceptions
		 * are matched, and an exception that was not expected fails the match.
		 */
		public boolean matches(Command.Result other) {
			Command3.Result result = (Command3.Result) other;
			
			if (exception != null)
				return exception.matches(result.exception);
			else if (result.exception != null)
				return false;
			
			return Numeric.matches((Numeric.Pattern[]) data, (Numeric.Value[]) result.data);
		}
		
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != getClass())
				return false;
			Command3.Result other = (Command3.Result) obj;
			// If either side has an exception, the exceptions alone decide the result and the data
			// are not compared. Data arrays are compared element by element only when neither side
			// has one.
			if (other.exception != null)
				return other.exception.equals(exception);
			else if (exception != null)
				return false;
			if (!Arrays.equals(other.data, data))
				return false;
			return true;
		}
		
		public int hashCode() {
			// Constant hash, consistent with equals().
			return 0;
		}
	}
	
	private final String name;
	private final String description;
	private final int slaveId;
	private final int address;
	private final int count;
	private final Numeric.Type type;
	private final int radix;
	/**
	 * This field is not final because send and setActualResult replace it, while every other field
	 * is fixed at construction.
	 */
	private Result actualResult;
	/**
	 * Null for commands built without expected data, which is the non-tester case.
	 */
	private final Result expectedResult;
	
	Command3(String name, String description, int slaveId,
			int address, int count, Numeric.Type type, int radix,
			ModbusException exception, Numeric.Pattern[] data) {
		this.name = name;
		this.description = description;
		
		this.slaveId = slaveId;
		this.address = address;
		this.count = count;
		this.type = type;
		this.radix = radix;
		// Expected results are built with a response time of 0.
		expectedResult = new Result(data, exception, 0);
		actualResult = null;
	}
	
	Command3(String name, String description, int slaveId,
			int address, int count, Numeric.Type type, int radix) {
		this.name = name;
		this.description = description;
		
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
	
	public void setActualResult(Result actualResult) {
		this.actualResult = actualResult;
	}
	
	public Result getExpectedResult() {
		return expectedResult;
	}
	
	/**
	 * actualResult is left out, so two commands with the same definition but different read
	 * outcomes are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj.getClass() != getClass())
			return false;
		Command3 other = (Command3) obj;
		if (!other.name.equals(name))
			return false;
		if (!other.description.equals(description))
			return false;
		if (other.slaveId != slaveId)
			return false;
		if (other.address != address)
			return false;
		if (other.count != count)
			return false;
		if (other.type != type)
			return false;
		if (other.radix != radix)
			return false;
		if (expectedResult == null)
			return other.expectedResult == null;
		return expectedResult.equals(other.expectedResult);
	}
	
	/**
	 * The hash covers only fields that equals compares directly. Leaving out expectedResult keeps
	 * equal commands with equal hashes.
	 */
	public int hashCode() {
		int result = 3;
		result = 29 * result + name.hashCode();
		result = 29 * result + description.hashCode();
		result = 29 * result + slaveId;
		result = 29 * result + address;
		result = 29 * result + count;
		result = 29 * result + type.hashCode();
		result = 29 * result + radix;
		return result;
	}
	
	public String toString() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	public String getTag() {
		return Command3.tag;
	}
	
	public void send(ModbusClient client, Settings settings)
		throws InterruptedException, IOException, ValueException {
		// There is one undefined slot per register. The same array is handed to the model and then
		// wrapped in the result, so the result holds whatever the read left in it.
		Numeric.Value[] data = type.createUndefArray(count);
		try {
			BigValueFlags bigValue = settings.getBigValue().getValue();
			CommandRegisterModbusModel model = new CommandRegisterModbusModel(bigValue,
				type, radix, address, data);
			GeneralSettings general = settings.getGeneral();
			int maxPdu = general.getMaxPdu().getValue();
			boolean checkCountLimits =
				general.getCheckCountLimits().getValue();
			boolean strictChecking =
				general.getStrictChecking().getValue();
			boolean allowLongMessages =
				general.getAllowLongMessages().getValue();
			ModbusMaster master = new ModbusMaster(model, client, slaveId,
				maxPdu, checkCountLimits, strictChecking,
				allowLongMessages, false);
			master.readHoldingRegisters(address, count);
			actualResult = new Result(data, null, master.getResponseTime());
		} catch (ModbusException e) {
			actualResult = new Result(data, e, 0);
		}
	}
	
	public void save(Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("description", description);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
		saver.saveValue("type", type.toString());
		saver.saveValue("radix", RadixSelector.convertRadix(radix));
		// Only an expected result is saved, and the actual result is never written. Patterns go
		// out as pdata in radix 10, which the loader reads back in the same radix.
		if (expectedResult != null) {
			saver.startTag("result");
			saver.saveValue("pdata", (Numeric.Pattern[]) expectedResult.data, 10);
			if (expectedResult.exception != null)
				CommandResult.saveException(saver, expectedResult.exception);
			saver.endTag("result");
		}
	}
	
	public static Loader getXmlLoader(
			final Xml.Receiver<Command> receiver, final boolean isTester) {
		return new XmlLoader(receiver, isTester);
	}
	
	private static class XmlLoader extends AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private String description;
		private int slaveId;
		private int address;
		private int count;
		private Numeric.Type type;
		private int radix;
		private boolean compareData;
		private Numeric.Pattern[] data;
		private ModbusException exception;
		
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			// These defaults apply to tags absent from the file: slave 1, address 0, count 1, type
			// int16 and radix 10. The name has no usable default, and end rejects a command
			// without one.
			name = "";
			description = "";
			slaveId = 1;
			address = 0;
			count = 1;
			type = Numeric.Type.int16;
			radix = 10;
			compareData = true;
			data = null;
			exception = null;
		}
		
		public Loader startChild(String tag) {
			if (tag.equalsIgnoreCase("name")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value)
							throws ValueException {
						if (value.equals(""))
							throw new ValueException("Name missing");
						name = value;
					}});
			} else if (tag.equalsIgnoreCase("description")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value)
							throws ValueException {
						description = value;
					}});
			} else if (tag.equalsIgnoreCase("slaveid")) {
				return new IntegerLoader(0, 255, new Receiver<Integer>() {
					public void receive(Integer value) {
						slaveId = value;
					}});
			} else if (tag.equalsIgnoreCase("address")) {
				return new IntegerLoader(0, 65535, new Receiver<Integer>() {
					public void receive(Integer value) {
						address = value;
					}});
			} else if (tag.equalsIgnoreCase("count")) {
				return new IntegerLoader(0, 65535, new Receiver<Integer>() {
					public void receive(Integer value) {
						count = value;
					}});
			} else if (tag.equalsIgnoreCase("type")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value)
							throws ValueException {
						try {
							// The name discrete is read as int1. Any other name must match a
							// Numeric.Type constant, and an unknown one becomes a ValueException.
							if (value.equals("discrete"))
								type = Numeric.Type.int1;
							else
								type = Numeric.Type.valueOf(value);
						} catch (IllegalArgumentException e) {
							throw new ValueException(e.getMessage());
						}
					}});
			} else if (tag.equalsIgnoreCase("radix")) {
				return new StringLoader(new Receiver<String>() {
					public void receive(String value)
							throws ValueException {
						// Any radix other than plain 10 switches the current type to unsigned, and
						// 10U is then read as radix 10. For example, type int16 followed by radix
						// 16 gives the unsigned form of int16 with radix 16. A type tag after
						// radix would undo that change.
						if (!value.equals("10")) {
							if (value.equals("10U"))
								value = "10";
							type = type.unsigned();
						}
						radix = RadixSelector.convertRadix(value);
					}});
			} else if (tag.equalsIgnoreCase("comparevalues")) {
				return new BooleanLoader(new Receiver<Boolean>() {
					public void receive(Boolean value)
							throws ValueException {
						compareData = value;
					}});
			} else if (tag.equalsIgnoreCase("result")) {
				return new AbstractLoader() {
					public Loader startChild(String tag) {
						// Each data tag replaces data from an earlier one. pdata and ddata are
						// read in radix 10 and xdata in 16, while data uses the radix read so far.
						// All four use the type read so far, so they rely on those tags coming
						// first.
						if (tag.equalsIgnoreCase("pdata")) {
							return new NumericPatternArrayLoader(
									type, 10,
									new Receiver<Numeric.Pattern[]>() {
								public void receive(Numeric.Pattern[] values)
										throws ValueException{
									// This limit matches the largest count the count tag accepts.
									if (values.length > 65535)
										throw new ValueException(
												"Too many values (> 65535)");
									data = values;
								}});
						} else if (tag.equalsIgnoreCase("ddata")) {
							return new NumericArrayLoader(
									type, 10, true,
									new Receiver<Numeric.Value[]>() {
								public void receive(Numeric.Value[] values)
										throws ValueException{
									if (values.length > 65535)
										throw new ValueException(
												"Too many values (> 65535)");
									data = Numeric.createPatternArray(values);
								}});
						} else if (tag.equalsIgnoreCase("xdata")) {
							return new NumericArrayLoader(
									type, 16, true,
									new Receiver<Numeric.Value[]>() {
								public void receive(Numeric.Value[] values)
										throws ValueException{
									if (values.length > 65535)
										throw new ValueException(
												"Too many values (> 65535)");
									data = Numeric.createPatternArray(values);
								}});
						} else if (tag.equalsIgnoreCase("data")) {
							return new NumericArrayLoader(
									type, radix, true,
									new Receiver<Numeric.Value[]>() {
								public void receive(Numeric.Value[] values)
										throws ValueException{
									if (values.length > 65535)
										throw new ValueException(
												"Too many values (> 65535)");
									data = Numeric.createPatternArray(values);
								}});
						} else if (tag.equalsIgnoreCase("exception")) {
							return CommandResult.getExceptionLoader(
									new Receiver<ModbusException>() {
								public void receive(ModbusException value) {
									exception= value;
								}});
						} else {
							// Unknown tags inside result return null, as do unknown top-level tags
							// below.
							return null;
						}
					}};
			} else {
				return null;
			}
		}

		public void end(String value) throws ValueException {
			// The command element itself may hold no text, only child tags.
			if (!value.equals(""))
				throw new ValueException("Value not allowed");
			
			if (name.equals(""))
				throw new ValueException("<name> missing");
			
			if (isTester) {
				// Stored data are kept only when they can be compared. Missing data, an expected
				// exception or comparevalues set to false give count empty patterns instead.
				// Otherwise the length must equal count, so count 4 with 3 values is rejected.
				if (data == null || exception != null || !compareData) {
					data = type.createEmptyPatternArray(count);
				} else if (data.length != count) {
					throw new ValueException(
						"Number of data values does match count");
				}
				Command3 command = new Command3(name, description, slaveId,
					address, count, type, radix, exception, data);
				receiver.receive(command);
			} else {
				Command3 command = new Command3(name, description, slaveId,
					address, count, type, radix);
				receiver.receive(command);
			}
		}
	}
}
