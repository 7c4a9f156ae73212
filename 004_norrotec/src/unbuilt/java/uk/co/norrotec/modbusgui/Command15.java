/*
 * Holds one Modbus write-multiple-coils request (slave ID, start address and coil values) with an
 * optional expected outcome, sends it, and round-trips it through XML. send wraps the coil values
 * in a discrete model, reads the general settings and hands both to a ModbusMaster, then records
 * either the response time or the Modbus exception as the actual result. save writes the fields as
 * XML elements. The nested loader collects the same elements back, checks them when the enclosing
 * element ends and passes a new command to a receiver. The coil array is cloned on the way in and
 * out, so replacing entries in a caller's array never reaches the stored one.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command 15 (Write Multiple Coils).
 */

public class Command15 implements Command<CommandResult>
{
    public static final String typeName = "15 Write Multiple Coils";
    public static final String tag = "cmd_15";

    private final String name;
    private final String description;
    private final int slaveId;
    private final int address;
    private final Numeric.Value[] data;
    /**
     * The only mutable field, set by send or setActualResult; it is left out of equals and
     * hashCode.
     */
    private CommandResult actualResult;
    private final CommandResult expectedResult;

    /**
     * Tester form: the expected result is built from the given exception, which is what save later
     * writes as the result element.
     */
    Command15 (String name, String description, int slaveId, int address,
    	    Numeric.Value[] data, ModbusException exception)
    {
	this.name = name;
	this.description = description;
	this.slaveId = slaveId;
	this.address = address;
	this.data = data.clone();
	expectedResult = CommandResult.create (exception);
	actualResult = null;
    }

    /**
     * Non-tester form: there is no expected result, so save writes no result element.
     */
    Command15 (String name, String description, int slaveId, int address,
    	    Numeric.Value[] data)
    {
	this.name = name;
	this.description = description;
	this.slaveId = slaveId;
	this.address = address;
	this.data = data.clone();
	expectedResult = null;
	actualResult = null;
    }

    public int getSlaveId ()
    {
	return (slaveId);
    }

    public int getAddress ()
    {
	return (address);
    }

    public Numeric.Value[] getData ()
    {
	return (data.clone ());
    }

    @Override
    public CommandResult getActualResult ()
    {
	return (actualResult);
    }

    public void setActualResult (CommandResult result)
    {
	actualResult = result;
    }

    @Override
    public CommandResult getExpectedResult ()
    {
	return (expectedResult);
    }

    /**
     * Compares name, description, slave ID, address, each coil value and the expected result;
     * because the actual result is ignored, a command that has been sent still equals an unsent
     * copy.
     */
    @Override
    public boolean equals (Object obj)
    {
	if (this == obj)
	    return (true);
	if (obj == null)
	    return (false);
	if (obj.getClass () != getClass ())
	    return (false);
	Command15 other = (Command15)obj;
	if (!other.name.equals (name))
	    return (false);
	if (!other.description.equals (description))
	    return (false);
	if (other.slaveId != slaveId)
	    return (false);
	if (other.address != address)
	    return (false);
	if (!Arrays.equals (other.data, data))
	    return (false);
	// Two null expected results count as equal; null on only one side does not.
	if (expectedResult == null)
	    return (other.expectedResult == null);
	return (expectedResult.equals (other.expectedResult));
    }

    @Override
    public int hashCode ()
    {
	// Folds the fields with multiplier 29 from seed 3; the expected result is left out, which
	// still gives equal objects equal hashes since equals checks a superset.
	return (((((((((3*29 + name.hashCode ())*29)
		+ description.hashCode ())*29)
		+ slaveId)*29)
		+ address)*29)
		+ Arrays.hashCode (data));
    }

    @Override
    public String toString ()
    {
	return name;
    }

    @Override
    public String getDescription ()
    {
	return description;
    }

    //
    // Command
    //

    @Override
    public String getTypeName ()
    {
	return (typeName);
    }

    @Override
    public String getTag ()
    {
	return (tag);
    }

    @Override
    public void send (ModbusClient client, Settings settings)
		throws InterruptedException, IOException, ValueException
    {
	try
	{
	    // The model starts at the command's address and holds the coil values that the master
	    // writes.
	    CommandDiscreteModbusModel model =
		new CommandDiscreteModbusModel (address, data);

    	    GeneralSettings ps = settings.getGeneral ();
    	    // The casts assume these settings hold Integer and Boolean values.
    	    int maxPdu = (Integer)ps.getMaxPdu ().getValue ();
    	    boolean enforceDataLimits =
    		(Boolean)ps.getEnforceCountLimits ().getValue ();
    	    boolean strictChecking =
    		(Boolean)ps.getStrictChecking ().getValue ();
    	    boolean allowLongMessages =
    		(Boolean)ps.getAllowLongMessages ().getValue ();

    	    ModbusMaster master = new ModbusMaster (model, client, slaveId,
    	    	    maxPdu, enforceDataLimits, strictChecking,
    	    	    allowLongMessages, false);

	    // The coil count is the data length. A ModbusException becomes the actual result below;
	    // IOException and InterruptedException propagate and leave the previous actual result in
	    // place.
	    master.writeCoils (address, data.length);
	    actualResult = CommandResult.create (master.getResponseTime ());
	}
	catch (ModbusException exception)
	{
	    actualResult = CommandResult.create (exception);
	}
    }

    @Override
    public void save (Xml.Saver saver)
		throws IOException
    {
	saver.saveValue ("name", name);
	saver.saveValue ("description", description);
	saver.saveValue ("slaveid", slaveId);
	saver.saveValue ("address", address);
	saver.saveBitArrayValue ("data", data);
	// Only tester-built commands have an expected result, so only they write a result element.
	if (expectedResult != null)
	    saver.saveValue ("result", expectedResult);
    }

    public static Xml.Loader getXmlLoader (Xml.Receiver<Command> receiver,
	    boolean isTester)
    {
	return (new XmlLoader (receiver, isTester));
    }

    // Inner class for loading Xml messages.
    private static class XmlLoader extends Xml.AbstractLoader
    {
	private final Xml.Receiver<Command> receiver;
	private final boolean isTester;
	private String name;
	private String description;
	private int slaveId;
	private int address;
	private Numeric.Value[] data;
	private ModbusException exception;

	/**
	 * Slave ID 1 and address 0 apply when those elements are absent; name and data have no usable
	 * default, and end rejects them if still unset.
	 */
	XmlLoader (Xml.Receiver<Command> receiver, boolean isTester)
	{
	    this.receiver = receiver;
	    this.isTester = isTester;
	    name = "";
	    description = "";
	    slaveId = 1;
	    address = 0;
	    data = null;
	    exception = null;
	}

	@Override
	public Xml.Loader startChild (String tag)
	{
	    if (tag.equalsIgnoreCase ("name"))
		return (new Xml.StringLoader (new Xml.Receiver<String> ()
		{
		    @Override
		    public void receive (String value)
			throws ValueException
		    {
			// An empty name is refused here, and end refuses a missing name element too.
			if (value.equals (""))
			    throw (new ValueException ("Name missing"));
			name = value;
		    }
		}));

	    if (tag.equalsIgnoreCase ("description"))
		return (new Xml.StringLoader (new Xml.Receiver<String> ()
		{
		    @Override
		    public void receive (String value)
			throws ValueException
		    {
			description = value;
		    }
		}));

	    if (tag.equalsIgnoreCase ("slaveid"))
		return (new Xml.IntegerLoader (0,
		    255, new Xml.Receiver<Integer> ()
		{
		    @Override
		    public void receive (Integer value)
		    {
			slaveId = value;
		    }
		}));

	    if (tag.equalsIgnoreCase ("address"))
		return (new Xml.IntegerLoader (0, 0xFFFF,
			new Xml.Receiver<Integer> ()
		{
		    @Override
		    public void receive (Integer value)
		    {
			address = value;
		    }
		}));

	    if (tag.equalsIgnoreCase ("data"))
		return (new Xml.BitArrayLoader (new Xml.Receiver<Numeric.Value[]> ()
		{
		    @Override
		    public void receive (Numeric.Value[] value)
			throws ValueException
		    {
			// A coil list must hold between 1 and 2040 values.
			if (value.length == 0)
			    throw (new ValueException ("Values missing"));
			if (value.length > 2040)
			    throw (new ValueException ("Too many values (> 2040)"));
			data = value;
		    }
		}));

	    // Inside result only an exception child is recognised; any other child gets null.
	    if (tag.equalsIgnoreCase ("result"))
		return (new Xml.AbstractLoader ()
		{
		    @Override
		    public Xml.Loader startChild (String tag)
		    {
			if (tag.equalsIgnoreCase ("exception"))
			    return (CommandResult.getExceptionLoader (
				    new Xml.Receiver<ModbusException> ()
			    {
				@Override
				public void receive (ModbusException value)
				{
				    exception = value;
				}
			    }));
			return (null);
		    }
		});
	    return (null);
	}

	@Override
	public void end (String text)
		throws ValueException
	{
	    // The command element itself may carry no text of its own, only child elements.
	    if (!text.equals (""))
		throw (new ValueException ("Value not allowed"));
	    if (name.equals (""))
		throw (new ValueException ("<name> missing"));
	    if (data == null)
		throw (new ValueException ("<data> missing"));
    	    // An exception read from a result element is kept only in tester mode; otherwise it is
    	    // dropped.
    	    if (isTester)
    	    {
    		Command15 command =
    		    new Command15 (name, description, slaveId, address,
    			    data, exception);
    		receiver.receive (command);
    	    }
    	    else
    	    {
    		Command15 command =
    		    new Command15 (name, description, slaveId, address, data);
    		receiver.receive (command);
    	    }
	}
    }
}
