/*
 * Holds one Modbus function 16 write request (slave, start address, value type, radix and values)
 * as a fixed set of fields, sends it through a ModbusMaster built from the current settings, and
 * saves or loads it as XML. `send` records the outcome in `actualResult`, which stays null until a
 * send finishes or fails with a ModbusException. `expectedResult` is filled only by the
 * constructor that takes an exception, which is the tester path. The nested loader gathers child
 * elements into defaults and builds the command only when `end` is called. It reads `type` (and
 * `radix` for `data`) at the moment a data element starts, so those elements must come before the
 * values in the XML.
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

public class Command16 implements Command<CommandResult>
{
    /**
     * Shared with Command16Panel.getTag, so the command and its editing panel report the same tag.
     */
    public static final String tag = "cmd_16";

    public static final String typeName = "16 Write Multiple Holding Registers";

    // Command attributes
	private final String name;
	private final int slaveId;
	private final int address;
	private final Numeric.Type type;
	private final int radix;
	/**
	 * Cloned on the way in and on the way out, so callers never hold this array itself; the clone
	 * is shallow, so the Numeric.Value elements are shared.
	 */
	private final Numeric.Value[] data;

	/**
	 * Null until `send` runs to completion or catches a ModbusException; left out of equals and
	 * hashCode, so a command that has been sent still equals an unsent copy.
	 */
	private CommandResult actualResult;

    /**
     * Null for commands built by the constructor without an exception; compared in equals but not
     * hashed.
     */
    private final CommandResult expectedResult;

    Command16 (
			String name,
			int slaveId,
			int address,
			Numeric.Type type,
			int radix,
			Numeric.Value[] data,
			ModbusException exception)
    {
	    this.name = name;
	    this.slaveId = slaveId;
	    this.address = address;
	    this.type = type;
	    this.radix = radix;
	    this.data = data.clone ();
	    // The expected outcome comes from the exception passed in by the tester path, so two
	    // commands can differ only in what they expect to happen.
	    this.expectedResult = CommandResult.create (exception);

	    actualResult = null;
    }

    Command16 (
			String name,
			int slaveId,
			int address,
			Numeric.Type type,
			int radix,
			Numeric.Value[] data)
    {
	    this.name = name;
	    this.slaveId = slaveId;
	    this.address = address;
	    this.type = type;
	    this.radix = radix;
	    this.data = data.clone ();
	    // Null here marks a command with no expectation; equals treats two nulls as equal and null
	    // against non-null as unequal.
	    this.expectedResult = null;

	    actualResult = null;
    }

    public int getSlaveId ()
    {
        return slaveId;
    }

    public int getAddress ()
    {
        return address;
    }

    public Numeric.Type getType ()
    {
        return type;
    }

    public int getRadix ()
    {
        return radix;
    }

    public Numeric.Value[] getData ()
    {
        // A fresh array each call, so callers can reorder or replace entries without changing the
        // command.
        return data.clone ();
    }

    public CommandResult getActualResult ()
    {
        return actualResult;
    }

    public CommandResult getExpectedResult ()
    {
        return expectedResult;
    }

    @Override
	public boolean equals (Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass () != this.getClass ()) {
            return false;
        }
        
        final Command16 other = (Command16) obj;

        // `name` must be non-null on the other object, or this call throws before any other field
        // is compared.
        if (!other.name.equals (this.name)) {
            return false;
        }

        if (other.slaveId != this.slaveId) {
            return false;
        }

        if (other.address != this.address) {
            return false;
        }

        if (other.type != this.type) {
            return false;
        }

        if (other.radix != this.radix) {
            return false;
        }

        // Compares element by element using each value's own equals, so arrays of the same length
        // with equal values match.
        if (!Arrays.equals (other.data, this.data)) {
            return false;
        }

        if (this.expectedResult == null) {
            return other.expectedResult == null;
        }

        return this.expectedResult.equals (other.expectedResult);
    }

    @Override
	public int hashCode ()
    {
        // Each step multiplies by 29 and adds the next field, so order matters; for example, from
        // 3 a name hash of 0 gives 87, then slave id 1 gives 87*29+1 = 2524. `expectedResult` is
        // omitted, which keeps equal objects' hashes equal, since they must agree on every field
        // used here.
        int hash = 3;
        hash = 29 * hash + this.name.hashCode ();
        hash = 29 * hash + this.slaveId;
        hash = 29 * hash + this.address;
        hash = 29 * hash + this.type.hashCode ();
        hash = 29 * hash + this.radix;
        hash = 29 * hash + Arrays.hashCode (this.data);
        return hash;
    }

    @Override
	public String toString ()
    {
    	return name;
    }

    public String getTypeName ()
    {
    	return typeName;
    }

    public String getTag ()
    {
    	return Command16.tag;
    }

    /**
     * Builds a register model from the big-value flags, type, address and values, wraps it in a
     * ModbusMaster configured from the general settings, then writes with `data.length` as the
     * count. Only ModbusException is turned into a result; interruption, I/O and value errors
     * propagate and leave `actualResult` as it was before the call.
     */
    public void send (ModbusClient client, Settings settings)
    throws InterruptedException, IOException, ValueException
    {
        try {
    BigValueFlags big_value = settings.getBigValue ().getValue ();
    CommandRegisterModbusModel model = new CommandRegisterModbusModel (
			big_value,
			type,
			address,
			data);
    GeneralSettings general_settings = settings.getGeneral ();
    int max_pdu = general_settings.getMaxPdu ().getValue ();
    boolean enforce_count_limits =
		general_settings.getEnforceCountLimits ().getValue ();
    boolean strict_checking = general_settings.getStrictChecking ().getValue ();
    boolean allow_long_messages =
		general_settings.getAllowLongMessages ().getValue ();
    ModbusMaster modbus = new ModbusMaster (
			model,
			client,
			slaveId,
			max_pdu,
			enforce_count_limits,
			strict_checking,
			allow_long_messages);
    modbus.writeMultipleRegisters (address, data.length);
    // Reached only if the write returns normally, so NO_ERROR is never recorded for a failed
    // request.
    actualResult = CommandResult.NO_ERROR;
        } catch (ModbusException ex) {
    actualResult = CommandResult.create (ex);
        }
    }

    public void save (Xml.Saver saver)
    throws IOException
    {
        saver.saveValue ("name", name);
        saver.saveValue ("slaveid", slaveId);
        saver.saveValue ("address", address);
        saver.saveValue ("type", type.toString ());
        saver.saveValue ("radix", RadixSelector.convertRadix (radix));
        // Values are always written in base 16, whatever the display radix, and the loader's
        // `xdata` branch reads them back with the same base.
        saver.saveValue ("xdata", data, 16);
        // The `result` element is written only for tester commands, so non-tester files carry no
        // expectation.
        if (expectedResult != null) {
            saver.saveValue ("result", expectedResult);
        }
    }

    public static Xml.Loader getXmlLoader (
			Xml.Receiver<Command> receiver,
			boolean testerFlag)
    {
        return new XmlLoader (receiver, testerFlag);
    }

    /**
     * Stateful receiver for one `cmd_16` element: each child handler stores into a field, and
     * `end` checks the required fields and hands a finished command to the receiver.
     */
    private static class XmlLoader
    extends Xml.AbstractLoader
    {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;

        private String name;
        private int slaveId;
        private int address;
        private Numeric.Type type;
        private int radix;
        private Numeric.Value[] data;
        private ModbusException exception;

        /**
         * Slave 1, address 0, int16 and radix 10 are used when those elements are absent; an empty
         * name and null data mean missing and are rejected in `end`.
         */
        XmlLoader (Xml.Receiver<Command> receiver, boolean testerFlag)
        {
            this.receiver = receiver;
            this.isTester = testerFlag;
            name = "";
            slaveId = 1;
            address = 0;
            type = Numeric.Type.int16;
            radix = 10;
            data = null;
            exception = null;
        }

        @Override
		public Xml.Loader startChild (String tag)
        {
            if (tag.equals ("name")) {
        Xml.Loader loader = new Xml.StringLoader (new Xml.Receiver<String> () {
                        @Override
						public void receive (String name)
                        throws ValueException
                        {
                    // An empty name is refused here as well as in `end`, so an explicit empty
                    // `<name>` fails with a more specific message.
                    if (name.equals ("")) {
                                throw new ValueException ("Name missing");
                    }
                    XmlLoader.this.name = name;
                        }
                    });
                  return loader;
            }
            else if (tag.equals ("slaveid")) {
        Xml.Loader subLoader = new Xml.IntegerLoader (0, 255,
                        new Xml.Receiver<Integer> () {
                        @Override
						public void receive (Integer slaveId)
                        {
                    XmlLoader.this.slaveId = slaveId;
                        }
                    });
                return subLoader;
            }
            else if (tag.equals ("address")) {
        Xml.Loader subLoader = new Xml.IntegerLoader (0, 65535,
                        new Xml.Receiver<Integer> () {
                        @Override
						public void receive (Integer address)
                        {
                    XmlLoader.this.address = address;
                        }
                    });
                return subLoader;
            }
            else if (tag.equals ("type")) {
                Xml.Loader loader = new Xml.StringLoader (new Xml.Receiver<String> () {
                        @Override
						public void receive (String type)
                        throws ValueException
                        {
                    try {
                    // "discrete" is accepted as an alias for int1; any other text must match a
                    // Numeric.Type constant name exactly, and valueOf's IllegalArgumentException
                    // is rethrown as a ValueException.
                    if (type.equals ("discrete")) {
                                XmlLoader.this.type = Numeric.Type.int1;
                    }
                    else {
                                XmlLoader.this.type = Numeric.Type.valueOf (type);
                    }
        } catch (IllegalArgumentException ex) {
            throw new ValueException (ex.getMessage ());
        }
                        }
                    });
                return loader;
            }
            else if (tag.equals ("radix")) {
                Xml.Loader loader = new Xml.StringLoader (new Xml.Receiver<String> ()
                {
                        @Override
						public void receive (String sRadix)
                        throws ValueException
                        {
                    // This only takes effect for a `data` element that starts after it, because
                    // that loader captures `radix` when it is created.
                    radix = RadixSelector.convertRadix (sRadix);
                        }
                    });
                return loader;
            }
            else if (tag.equals ("xdata")) {
        // Uses a fixed base of 16 to match `save`; `type` is read now, so a `<type>` placed after
        // `<xdata>` parses the values as the default int16.
        Xml.Loader subLoader = new Xml.NumericArrayLoader (
                        type, 16, false,
                        new Xml.Receiver<Numeric.Value[]> () {
                        @Override
						public void receive (Numeric.Value[] data)
                        throws ValueException
                        {
                    // Between 1 and 255 values are accepted; 0 or 256 and more fail the load.
                    if (data.length == 0) {
                        throw new ValueException ("Values missing");
                    }
                    if (data.length > 255) {
                        throw new ValueException ("Too many values (> 255)");
                    }
                    XmlLoader.this.data = data;
                        }
                    });
                return subLoader;
            }
            else if (tag.equals ("data")) {
        // Same checks as `xdata`, but the text is parsed in whatever radix has been loaded so far,
        // defaulting to 10.
        Xml.Loader subLoader = new Xml.NumericArrayLoader (
                        type, radix, false,
                        new Xml.Receiver<Numeric.Value[]> () {
                        @Override
						public void receive (Numeric.Value[] data)
                        throws ValueException
                        {
                    if (data.length == 0) {
                        throw new ValueException ("Values missing");
                    }
                    if (data.length > 255) {
                        throw new ValueException ("Too many values (> 255)");
                    }
                    XmlLoader.this.data = data;
                        }
                    });
                return subLoader;
        }
            else if (tag.equals ("result")) {
                // Only an `exception` child is handled; any other child gets a null loader.
                // Without an `exception` child the exception stays null.
                Xml.Loader loader = new Xml.AbstractLoader ()
                {
                        @Override
						public Xml.Loader startChild (String tag)
                        {
                        if (tag.equals ("exception")) {
                                    return CommandResult.getExceptionLoader (
                                        new Xml.Receiver<ModbusException> ()
                            {
                                            @Override
											public void receive (ModbusException ex)
                                            {
                                        XmlLoader.this.exception = ex;
                            }
                                        }
                                );
                        }
                        else {
                                    return null;
                        }
                        }
                };
                return loader;
            }
            return null;
        }

        public void end (String endData)
        throws ValueException
        {
    // The element itself must carry no text, only child elements.
    if (!endData.equals ("")) {
        throw new ValueException ("Value not allowed");
    }
    if (name.equals ("")) {
        throw new ValueException ("<name> missing");
    }
    if (data == null) {
        throw new ValueException ("<data> missing");
    }
        // A non-tester load drops any exception read from `result`, so the command it builds has a
        // null expectation.
        if (isTester) {
    Command16 command =
                    new Command16 (name, slaveId, address, type, radix, data, exception);
            receiver.receive (command);
        }
        else {
            Command16 command = new Command16 (name, slaveId, address, type,
    radix, data);
            receiver.receive (command);
        }
        }
    }
}
