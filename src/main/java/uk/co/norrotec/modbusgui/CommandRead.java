/*
 * Holds a high-level read command made of a name, a start address and a count of values. send
 * builds a ModbusMaster from the current settings, reads count values from address, and keeps the
 * outcome as the actual result: the response time on success or the ModbusException raised. save
 * writes the three fields, and the nested loader rebuilds a command from the same child elements.
 * A read never has an expected result.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class CommandRead implements Command<CommandResult> {
	public static final String tag = "cmd_read";
	public static final String typeName = "High-level Read";

	private final String name;
	private final int address;
	private final int count;

	/**
	 * Null until send completes; replaced on each later send.
	 */
	private CommandResult actualResult;

	CommandRead(String name, int address, int count) {
		this.name = name;
		this.address = address;
		this.count = count;
		this.actualResult = null;
	}

	public int getAddress() {
		return address;
	}

	public int getCount() {
		return count;
	}

	@Override
	public CommandResult getActualResult() {
		return actualResult;
	}

	@Override
	public CommandResult getExpectedResult() {
		return null;
	}

	/**
	 * Equality uses name, address and count only; the last result is ignored, so a command that
	 * has been sent still equals an unsent copy.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (o.getClass() != this.getClass())
			return false;
		CommandRead r = (CommandRead) o;

		if (!r.name.equals(name))
			return false;
		if (r.address != address)
			return false;
		if (r.count != count)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal commands hash alike.
		int hc = 3;
		hc = 29 * hc + name.hashCode();
		hc = 29 * hc + address;
		hc = 29 * hc + count;
		return hc;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getDescription() {
		return "";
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
	 * A new ModbusMaster is made on every call, so settings changed between sends take effect. A
	 * ModbusException becomes the actual result instead of propagating; InterruptedException,
	 * IOException and ValueException pass to the caller and leave the previous result in place.
	 */
	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {

		try {
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			Registers reg = settings.getRegisters();
			GeneralSettings gs = settings.getGeneral();
			int maxPduSize = gs.getMaxPdu().getValue();
			boolean enforceCountLimits = gs.getCheckCountLimits().getValue();
			boolean strictChecking = gs.getStrictChecking().getValue();
			boolean allowLongMessages = gs.getAllowLongMessages().getValue();

			ModbusMaster master = new ModbusMaster(reg, client, slaveId,
					maxPduSize, enforceCountLimits, strictChecking,
					allowLongMessages, false);

			master.read(address, count);

			actualResult = CommandResult.create(master.getResponseTime());
		} catch (ModbusException ex) {
			actualResult = CommandResult.create(ex);
		}
	}

	@Override
	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
	}

	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver) {
		return new XmlLoader(receiver);
	}

	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;

		private String name;
		private int address;
		private int count;

		/**
		 * Defaults apply when a child element is absent: address 0 and count 1. The name starts
		 * empty, and end rejects the command unless a non-empty name was read.
		 */
		XmlLoader(Xml.Receiver<Command> receiver) {
			this.receiver = receiver;
			name = "";
			address = 0;
			count = 1;
		}

		/**
		 * Returns a child loader for name, address or count; any other element name yields null.
		 */
		@Override
		public Xml.Loader startChild(String elementName) {
			if (elementName.equals("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String v) throws ValueException {
						if (v.equals(""))
							throw new ValueException("Name missing");
						name = v;
					}
				});
			}

			if (elementName.equals("address")) {
				return new Xml.IntegerLoader(0, Integer.MAX_VALUE,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer v) {
								address = v.intValue();
							}
						});
			}

			if (elementName.equals("count")) {
				// A saved count must be 1 to 65535.
				return new Xml.IntegerLoader(1, 65535, new Xml.Receiver<Integer>() {
					@Override
					public void receive(Integer v) {
						count = v.intValue();
					}
				});
			}

			return null;
		}

		/**
		 * Runs after the children; text directly inside the command element is rejected. The
		 * command is built and delivered only if a name was read.
		 */
		@Override
		public void end(String content) throws ValueException {
			if (!content.equals(""))
				throw new ValueException("Value not allowed");

			if (name.equals(""))
				throw new ValueException("<name> missing");

			CommandRead value = new CommandRead(name, address, count);
			receiver.receive(value);
		}
	}
}
