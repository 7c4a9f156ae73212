/*
 * Performs Modbus function 43 with MEI type 14, Read Device Identification, for one slave,
 * starting from a configured object id and read-code. `send` repeats requests while the device
 * reports "More Follows". Each round uses the Next Object ID from the previous response and
 * decodes the header and object list into one shared `DeviceId`. When strict checking is enabled
 * it flags malformed header fields. The decoded objects, or the `ModbusException` that stopped
 * reading, become the actual result. `save` and `XmlLoader` carry the parameters, expected
 * objects, conformity level and expected exception to and from XML.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.MessageBuilder;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** Holds the data for a Modbus "Read Device ID" message. */
public class Command43 implements Command<Command43.Result> {
	public static final String tag = "cmd_43";
	public static final String typeName = "43/14 Read Device Identification";

	/**
	 * Pairs a `DeviceId` with an optional exception. The `DeviceId` reference is kept as given,
	 * not copied.
	 */
	public class Result implements Command.Result {
		private final DeviceId deviceId;
		private final ModbusException exception;

		Result(DeviceId deviceId, ModbusException exception) {
			this.deviceId = deviceId;
			this.exception = exception;
		}

		public ModbusException getException() {
			return exception;
		}

		public DeviceId getDeviceId() {
			return deviceId;
		}

		/**
		 * Same priority rule as for register results: an exception in `res` alone decides the
		 * outcome. Otherwise device ids are compared with `DeviceId.matches`.
		 */
		public boolean matches(Command.Result res) {
			Result result = (Result) res;

			if (result.exception != null)
				return result.exception.matches(exception);
			if (exception != null)
				return false;
			return result.deviceId.matches(deviceId);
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
			if (r.exception != null)
				return r.exception.equals(exception);
			if (exception != null)
				return false;
			if (!r.deviceId.equals(deviceId))
				return false;
			return true;
		}

		/**
		 * A constant hash stays consistent with `equals`, which can ignore `deviceId` when
		 * exceptions are present.
		 */
		@Override
		public int hashCode() {
			return 0;
		}
	}

	private final String name;
	private final int slaveId;
	private final int code;
	private final int objectId;
	/**
	 * Null until `send` runs, then replaced on each call.
	 */
	private Result actualResult;
	private final Result expectedResult;

	Command43(String name, int slaveId, int code, int objectId,
			ModbusException exception, DeviceId deviceId) {
		this.name = name;
		this.slaveId = slaveId;
		this.code = code;
		this.objectId = objectId;
		expectedResult = new Result(deviceId, exception);
		actualResult = null;
	}

	Command43(String name, int slaveId, int code, int objectId) {
		this.name = name;
		this.slaveId = slaveId;
		this.code = code;
		this.objectId = objectId;
		expectedResult = null;
		actualResult = null;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public int getCode() {
		return code;
	}

	public int getObjectId() {
		return objectId;
	}

	public Result getActualResult() {
		return actualResult;
	}

	public Result getExpectedResult() {
		return expectedResult;
	}

	/**
	 * Ignores `actualResult`. The expected results must both be null or be equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (o.getClass() != getClass())
			return false;
		Command43 c = (Command43) o;
		if (!c.name.equals(name))
			return false;
		if (c.slaveId != slaveId)
			return false;
		if (c.code != code)
			return false;
		if (c.objectId != objectId)
			return false;
		if (expectedResult == null)
			return c.expectedResult == null;
		return expectedResult.equals(c.expectedResult);
	}

	/**
	 * Excludes the expected result, which still satisfies the contract because `equals` also
	 * checks every field hashed here.
	 */
	@Override
	public int hashCode() {
		int hc = 3;
		hc = 29 * hc + name.hashCode();
		hc = 29 * hc + slaveId;
		hc = 29 * hc + code;
		hc = 29 * hc + objectId;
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

	/** Sends requests, following 'More Follows', until all objects are read. */
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		boolean strictChecking;
		DeviceId deviceId;

		// One `DeviceId` collects objects from every response round. It is also stored on failure,
		// so objects read before the error are kept.
		deviceId = new DeviceId();
		strictChecking = settings.getGeneral().getStrictChecking().getValue();
		try {
			int offset;
			// The first request starts at the configured object id. Later rounds continue from the
			// Next Object ID the device returned.
			int nextObjectId = objectId;

			for (;;) {
				MessageBuilder b;
				ModbusResponse response;
				int meiType;
				int readDeviceIdCode;
				int conformityLevel;
				int moreFollows;
				int objectCount;

				// The request data is MEI type 14, the read-code, then the object id to start
				// from.
				b = new MessageBuilder();
				b.addByte(14);
				b.addByte(code);
				b.addByte(nextObjectId);
				response = client.handleRequest(new ModbusRequest(slaveId, 43,
						client.genTransId(), b.getData()));
				// Response layout: byte 0 MEI type, 1 read-code, 2 conformity level, 3 More
				// Follows, 4 Next Object ID, 5 object count, with objects from byte 6.
				meiType = response.getByte(0);
				if (strictChecking && (meiType != 14)) {
					Modbus.dataError("C102", "Wrong 'MEI Type' in response: "
							+ meiType + " instead of " + 14);
				}
				readDeviceIdCode = response.getByte(1);
				if (strictChecking && (readDeviceIdCode != code)) {
					Modbus.dataError("C103",
							"Wrong 'Read Device ID Code' in response: "
							+ readDeviceIdCode + " instead of "
							+ code);
				}
				conformityLevel = response.getByte(2);
				// Only conformity levels 0x01-0x03 and 0x81-0x83 pass the strict check. The value
				// is recorded either way.
				if (strictChecking 
						&& (conformityLevel != 0x01)
						&& (conformityLevel != 0x02)
						&& (conformityLevel != 0x03)
						&& (conformityLevel != 0x81)
						&& (conformityLevel != 0x82)
						&& (conformityLevel != 0x83)) {
					Modbus.dataError("C104", "Invalid 'Conformity Level' in response: "
							+ String.format("%02x", conformityLevel));
				}
				deviceId.setConformityLevel(conformityLevel);
				moreFollows = response.getByte(3);
				// Flags More Follows when it is neither 0x00 nor 0xff, or when it is nonzero for
				// read-code 4. For example, code 4 with 0xff is flagged, while code 1 with 0xff
				// passes and the loop continues.
				if (strictChecking && ((moreFollows != 0x00) && (moreFollows != 0xff)
						| ((code == 0x04) && (moreFollows != 0x00)))) {
					Modbus.dataError("C105", "Invalid 'More Follows' in response: "
							+ String.format("%02x", moreFollows));
				}
				nextObjectId = response.getByte(4);
				// When no more objects follow, the Next Object ID must be 0.
				if (strictChecking && (moreFollows == 0x00) && (nextObjectId != 0x00)) {
					Modbus.dataError("C106", "Invalid 'Next Object ID' in response: "
							+ String.format("%02x", nextObjectId) + " instead of 0");
				}
				objectCount = response.getByte(5);
				// Checked even without strict checking: read-code 4 asks for a single object, so
				// exactly one is expected.
				if ((code == 0x04) && (objectCount != 1)) {
					Modbus.dataError("C107",
							"Invalid 'Number of Objects' in response: "
							+ objectCount + " instead of 1");
				}
				// Each object is an id byte, a length byte and then that many data bytes. For
				// example, id 0x01 with length 5 at offset 6 needs 13 bytes, takes data from bytes
				// 8..12, and moves the offset to 13.
				offset = 6;
				for (int i = 0; i < objectCount; i++) {
					int id;
					int length;

					// The size is checked before each read, so a short response raises an error
					// instead of reading past the end.
					response.checkMinSize(offset + 2);
					id = response.getByte(offset);
					length = response.getByte(offset + 1);
					response.checkMinSize(offset + 2 + length);
					deviceId.putBytes(id, response.getData(offset + 2, length));
					offset += length + 2;
				}
				// With strict checking, trailing bytes after the last object are rejected.
				if (strictChecking) {
					response.checkSize(offset);
				}
				// Read-code 4 always stops after one round. Otherwise the loop runs until More
				// Follows is 0x00. Without strict checking, any other value keeps requesting from
				// `nextObjectId`.
				if ((code == 0x04) || (moreFollows == 0x00))
					break;
			}
			actualResult = new Result(deviceId, null);
		} catch (ModbusException e) {
			actualResult = new Result(deviceId, e);
		}
	}

	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("code", code);
		saver.saveValue("objectid", objectId);
		if (expectedResult != null) {
			saver.startTag("result");
			saver.startTag("objects");
			DeviceIdXml.save(saver, expectedResult.deviceId);
			saver.endTag("objects");
			// The conformity level is saved separately because the loader reads it as its own tag
			// and applies it after the objects.
			saver.saveValue("conformity", expectedResult.deviceId.getConformityLevel());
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

	/** Loads {@link Command43} from XML. */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private final boolean isTester;
		private String name;
		private int slaveId;
		private int code;
		private int objectId;
		private boolean compareData;
		private DeviceId deviceId;
		private ModbusException exception;
		private int conformity;

		/**
		 * Defaults used for absent tags. A name is still required in `end`.
		 */
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
			this.receiver = receiver;
			this.isTester = isTester;
			name = "";
			slaveId = 1;
			code = 1;
			objectId = 0;
			compareData = true;
			deviceId = null;
			exception = null;
			conformity = 0;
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
				// Slave id may be 0..255 and object id 0..255. The read-code is limited to 1..4.
				return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
					public void receive(Integer value) {
						XmlLoader.this.slaveId = value;
					}
				});
			} else if (tag.equals("code")) {
				return new Xml.IntegerLoader(1, 4, new Xml.Receiver<Integer>() {
					public void receive(Integer value) {
						XmlLoader.this.code = value;
					}
				});
			} else if (tag.equals("objectid")) {
				return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
					public void receive(Integer value) {
						XmlLoader.this.objectId = value;
					}
				});
			} else if (tag.equals("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					public void receive(Boolean value) throws ValueException {
						XmlLoader.this.compareData = value;
					}
				});
			} else if (tag.equals("result")) {
				// Nested loader for the expected result's objects, exception and conformity level.
				// Any other child tag yields null.
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String tag) {
						if (tag.equals("objects")) {
							return DeviceIdXml.getXmlLoader(new Xml.Receiver<DeviceId>() {
								public void receive(DeviceId result) {
									XmlLoader.this.deviceId = result;
								}
							});
						} else if (tag.equals("exception")) {
							return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
								public void receive(ModbusException result) {
									XmlLoader.this.exception = result;
								}
							});
						} else if (tag.equals("conformity")) {
							return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
								public void receive(Integer value) {
									XmlLoader.this.conformity = value;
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
		public void end(String text) throws ValueException {
			// The element may contain only child tags. A non-empty name is required.
			if (!text.equals(""))
				throw new ValueException("Value not allowed");
			if (name.equals(""))
				throw new ValueException("<name> missing");
			if (isTester) {
				// An empty `DeviceId` replaces the loaded one when none was given, when an
				// exception is expected, or when comparevalues is false. The conformity level is
				// set afterwards, so it is kept even then.
				if ((deviceId == null) || (exception != null) || !compareData)
					deviceId = new DeviceId();
				deviceId.setConformityLevel(conformity);
				Command43 command = new Command43(name, slaveId, code, objectId,
						exception, deviceId);
				receiver.receive(command);
			} else {
				// Outside tester mode no expected result is kept.
				Command43 command = new Command43(name, slaveId, code, objectId);
				receiver.receive(command);
			}
		}
	}
}
