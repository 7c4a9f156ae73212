/*
 * Models a Modbus function 4 read of input registers as a test command. It keeps the slave id,
 * start address, value count, value type and radix, an optional expected result and the most
 * recent actual result. send wraps a fresh array of undefined values in a register model, runs the
 * read through ModbusMaster, and records that array as the actual result, with either the response
 * time or the ModbusException. save writes the parameters and expected patterns as XML. XmlLoader
 * reads them back, gathering child elements into its fields and building the command only when the
 * element ends.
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

public class Command4 implements Command<Command4.Result>
{
    /**
     * Holds one outcome of the read: the data array, the Modbus exception if one was raised, and
     * the response time, which is 0 for expected results. Declaring the array as PatVal lets the
     * same class hold patterns for an expected result and values for an actual one.
     */
    public class Result implements Command.Result
    {
        private final Numeric.PatVal[] data;
        private final ModbusException   exception;
        private final long             responseTime;

        Result(Numeric.PatVal[] data, ModbusException exception, long responseTime)
        {
            // Only the array is cloned, so later writes to the caller's array do not reach this
            // result; the elements themselves are shared, and a null array throws
            // NullPointerException here.
            this.data = data.clone();
            this.exception = exception;
            this.responseTime = responseTime;
        } // constructor

        @Override
        public ModbusException getException()
        {
            return exception;
        } // getException

        @Override
        public long getResponseTime()
        {
            return responseTime;
        } // getResponseTime

        /**
         * An actual result holds values and an expected one holds patterns; each getter returns
         * a copy of its own kind.
         */
        public Numeric.Value[] getActualData()
        {
            // The cast is checked against the cloned array's runtime type, which clone keeps. It
            // therefore succeeds only for a result whose array was created as values, such as the
            // one built in send; getExpectedData has the same rule for patterns.
            return (Numeric.Value[]) data.clone();
        } // getActualData

        public Numeric.Pattern[] getExpectedData()
        {
            return (Numeric.Pattern[]) data.clone();
        } // getExpectedData

        /**
         * Treats this result as the expected one and r as the actual one; r must be a
         * Command4.Result or the cast throws ClassCastException. If an exception is expected, only
         * that exception's matches against r's exception (possibly null) decides. An expected
         * clean read fails against any actual exception. Otherwise each expected pattern is
         * checked against r's values by Numeric.matches.
         */
        @Override
        public boolean matches(Command.Result r)
        {
            Command4.Result res = (Command4.Result)r;
            if (exception != null)
                return exception.matches(res.exception);
            if (res.exception != null)
                return false;
            return Numeric.matches((Numeric.Pattern[]) data, (Numeric.Value[]) res.data);
        } // matches
        /**
         * When the other result holds an exception, only the two exceptions are compared and the
         * arrays are ignored; when only this one holds an exception, the results differ. Without
         * exceptions the arrays must be equal element by element. Response time never takes part,
         * so a read timed at 5 ms equals one timed at 9 ms with the same data.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            if (o == null)
                return false;
            if (o.getClass() != getClass())
                return false;
            Command4.Result r = (Command4.Result)o;
            if (r.exception != null)
                return r.exception.equals(exception);
            if (exception != null)
                return false;
            if (!Arrays.equals(r.data, data))
                return false;
            return true;
        } // equals
        /**
         * A constant hash stays consistent with equals, which may ignore the data, but it puts
         * every result in the same hash bucket.
         */
        @Override
        public int hashCode()
        {
            return 0;
        } // hashCode
    } // class Result
    /**
     * tag is what getTag returns and typeName is what getTypeName returns; both are shared by
     * every instance.
     */
    public static final String tag = "cmd_4";
    public static final String typeName = "4 Read Input Registers";
    private final String               name;
    private final String               description;
    private final int                  slaveId;
    private final int                  address;
    private final int                  count;
    private final Numeric.Type         type;
    private final int                  radix;
    /**
     * Null until send runs or setActualResult is called. send replaces it after each read that
     * either completes or fails with ModbusException.
     */
    private Command4.Result actualResult;
    /**
     * Null when the command was built without an expected result, as the loader does when not
     * recording test results; equals and save both check for this.
     */
    private final Command4.Result expectedResult;

    /**
     * Builds a command that carries an expected result made of the expected exception e (or null)
     * and the patterns in data, with response time 0. data must not be null, since Result clones
     * it.
     */
    Command4(String name, String description, int slaveId, int address, int count,
            Numeric.Type type, int radix, ModbusException e, Numeric.Pattern[] data)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        this.type = type;
        this.radix = radix;
        expectedResult = new Result(data, e, 0);
        actualResult = null;
    } // constructor

    /**
     * Builds a command with no expected result: getExpectedResult returns null and save writes no
     * result element.
     */
    Command4(String name, String description, int slaveId, int address, int count,
            Numeric.Type type, int radix)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        this.type = type;
        this.radix = radix;
        expectedResult = null;
        actualResult = null;
    } // constructor

    public int getSlaveId()
    {
        return slaveId;
    } // getSlaveId

    public int getAddress()
    {
        return address;
    } // getAddress

    public int getCount()
    {
        return count;
    } // getCount

    public Numeric.Type getType()
    {
        return type;
    } // getType

    public int getRadix()
    {
        return radix;
    } // getRadix

    @Override
    public Command4.Result getActualResult()
    {
        return actualResult;
    } // getActualResult

    public void setActualResult(Command4.Result result)
    {
        actualResult = result;
    } // setActualResult

    @Override
    public Command4.Result getExpectedResult()
    {
        return expectedResult;
    } // getExpectedResult

    /**
     * Two commands are equal when every request parameter and their expected results agree; both
     * expected results being absent counts as agreement. The actual result is left out, so sending
     * a command does not change its equality. name and description must be non-null here.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;
        Command4 c = (Command4)o;
        if (!c.name.equals(name))
            return false;
        if (!c.description.equals(description))
            return false;
        if (c.slaveId != slaveId)
            return false;
        if (c.address != address)
            return false;
        if (c.count != count)
            return false;
        if (c.type != type)
            return false;
        if (c.radix != radix)
            return false;
        if (expectedResult == null)
            return c.expectedResult == null;
        return expectedResult.equals(c.expectedResult);
    } // equals

    /**
     * Mixes the same request parameters that equals compares, but not the expected result, so
     * commands that are equal always hash alike. Each step multiplies by 29 and adds the next
     * field: the seed 3 becomes 87 plus the name's hash, and so on.
     */
    @Override
    public int hashCode()
    {
        int r = 3;
        r = 29 * r + name.hashCode();
        r = 29 * r + description.hashCode();
        r = 29 * r + slaveId;
        r = 29 * r + address;
        r = 29 * r + count;
        r = 29 * r + type.hashCode();
        r = 29 * r + radix;
        return r;
    } // hashCode

    @Override
    public String toString()
    {
        return name;
    } // toString

    @Override
    public String getDescription()
    {
        return description;
    } // getDescription

    @Override
    public String getTypeName()
    {
        return typeName;
    } // getTypeName

    @Override
    public String getTag()
    {
        return tag;
    } // getTag

    @Override
    public void send(ModbusClient client, Settings userSettings)
            throws InterruptedException, IOException, ValueException
    {
        ModbusMaster master;
        Numeric.Value[] data;
        boolean allow, check, strict, fix;
        int maxPdu;

        // count undefined values of the command's type. The model below is given this array, and
        // whatever it holds after the read, or after a failure, becomes the data of the actual
        // result.
        data = type.createUndefArray(count);
        try
        {
            BigValueFlags bigValue = userSettings.getBigValue().getValue();
            CommandRegisterModbusModel model = new CommandRegisterModbusModel(bigValue, type, radix,
                    address, data);
            GeneralSettings general = userSettings.getGeneral();
            // The limits and checking switches are read from the general user settings on every
            // send, so a settings change applies to the next read without rebuilding the command.
            maxPdu = general.getMaxPdu().getValue();
            check = general.getCheckCountLimits().getValue();
            strict = general.getStrictChecking().getValue();
            allow = general.getAllowLongMessages().getValue();
            fix = false;
            master = new ModbusMaster(model, client, slaveId, maxPdu, check, strict, allow, fix);
            master.readInputRegisters(address, count);
            // The response time is taken from the master only after a successful read; a
            // ModbusException skips this line.
            actualResult = new Result(data, null, master.getResponseTime());
        }
        catch (ModbusException e)
        {
            // A Modbus failure is stored as the actual result instead of being thrown, with time 0
            // and the array as it stood. Any other exception passes to the caller and leaves the
            // previous actual result unchanged.
            actualResult = new Result(data, e, 0);
        } // try
    } // send

    /***
     * Save this command to xml.
     * 
     * @param saver Object saver.
     * @throws IOException If some error occurred.
     */
    @Override
    public void save(Xml.Saver saver) throws IOException
    {
        // The radix is written in RadixSelector's string form, and the loader turns it back into a
        // number with the same convertRadix. Nothing of the actual result is written.
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("count", count);
        saver.saveValue("type", type.toString());
        saver.saveValue("radix", RadixSelector.convertRadix(radix));
        if (expectedResult != null)
        {
            saver.startTag("result");
            // Expected patterns are always written in base 10, whatever the command's radix, which
            // matches the base 10 the loader uses for pdata.
            saver.saveValue("pdata", (Numeric.Pattern[]) expectedResult.data, 10);
            if (expectedResult.exception != null)
                CommandResult.saveException(saver, expectedResult.exception);
            saver.endTag("result");
        } // if result
    } // save

    /***
     * Return object loader for a Command4
     * 
     * @param receiver Xml.Receiver that will receive the loaded object.
     * @param testResult Whether test result should be recorded or not.
     * @return Object loader for a Command4
     */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean testResult)
    {
        // The loader keeps no reference to an existing command; it builds a new one when its
        // element ends and passes it to receiver.
        return new XmlLoader(receiver, testResult);
    } // getXmlLoader

    // --- Private classes ---------------------------------------------------

    private static class XmlLoader extends Xml.AbstractLoader
    {
        private final Xml.Receiver<Command> receiver;
        /**
         * When true, the loaded command carries an expected result built from the result element;
         * when false, those values are read but dropped.
         */
        private final boolean                         isTester;
        private String                        name;
        private String                        description;
        private int                           slaveId;
        private int                           address;
        private int                           count;
        private Numeric.Type                  type;
        private int                           radix;
        /**
         * Set to false by comparevalues, which makes end replace any loaded data with empty
         * patterns.
         */
        private boolean                       compareData;
        /**
         * Expected patterns from the last data element seen under result; null if there was none.
         */
        private Numeric.Pattern[]             data;
        private ModbusException               exception;

        /**
         * These defaults apply when an element is absent: slave 1, address 0, one value, int16,
         * base 10, and data comparison on.
         */
        XmlLoader(Xml.Receiver<Command> receiver, boolean testResult)
        {
            this.receiver = receiver;
            isTester = testResult;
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
        } // constructor

        /**
         * Returns a loader for each known child tag, matched ignoring case, whose receiver writes
         * into this loader's fields; any other tag gets null. The fields are read again only in
         * end, so child order matters only where a receiver reads another field, as the radix and
         * result data receivers do.
         */
        @Override
        public Xml.Loader startChild(String tag)
        {
            if (tag.equalsIgnoreCase("name"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String name) throws ValueException
                    {
                        // An empty name is rejected here, and end also rejects a name that was
                        // never given.
                        if (name.equals(""))
                            throw new ValueException("Name missing");
                        XmlLoader.this.name = name;
                    } // receive
                });
            } // if name
            if (tag.equalsIgnoreCase("description"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String description) throws ValueException
                    {
                        XmlLoader.this.description = description;
                    } // receive
                });
            } // if description
            if (tag.equalsIgnoreCase("slaveid"))
            {
                // The slave id is given the bounds 0 to 255; address and count below are given 0
                // to 65535.
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer slaveId)
                    {
                        XmlLoader.this.slaveId = slaveId;
                    } // receive

                });
            } // if slaveId
            if (tag.equalsIgnoreCase("address"))
            {
                return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer address)
                    {
                        XmlLoader.this.address = address;
                    } // receive
                });
            } // if address
            if (tag.equalsIgnoreCase("count"))
            {
                return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer count)
                    {
                        XmlLoader.this.count = count;
                    } // receive
                });
            } // if count
            if (tag.equalsIgnoreCase("type"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String type) throws ValueException
                    {
                        try
                        {
                            // The old name discrete loads as int1. Any other string must exactly
                            // match a Numeric.Type constant name, and a mismatch becomes a
                            // ValueException carrying the enum's message.
                            if (type.equals("discrete"))
                                XmlLoader.this.type = Numeric.Type.int1;
                            else
                                XmlLoader.this.type = Numeric.Type.valueOf(type);
                        }
                        catch (IllegalArgumentException e)
                        {
                            throw new ValueException(e.getMessage());
                        }
                    } // receive
                });
            } // if type
            if (tag.equalsIgnoreCase("radix"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String radix) throws ValueException
                    {
                        // Any radix other than 10 turns the type loaded so far into its unsigned
                        // form, so type must come before radix in the XML, or a later type element
                        // overwrites the change. The old form 10U is first rewritten to 10, so
                        // with type int16 it yields the unsigned type with radix 10.
                        if (!radix.equals("10"))
                        {
                            if (radix.equals("10U"))
                                radix = "10"; // accept old style too
                            XmlLoader.this.type = XmlLoader.this.type.unsigned();
                        } // if
                        XmlLoader.this.radix = RadixSelector.convertRadix(radix);
                    } // receive
                });
            } // if radix
            if (tag.equalsIgnoreCase("comparevalues"))
            {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
                {
                    @Override
                    public void receive(Boolean compareData) throws ValueException
                    {
                        XmlLoader.this.compareData = compareData.booleanValue();
                    } // receive
                });
            } // if comparevalues
            if (tag.equalsIgnoreCase("result"))
            {
                // Children of result fill data and exception. Each data loader reads the type (and
                // data also the radix) as they stand when the child starts, so type and radix must
                // come before result.
                return new Xml.AbstractLoader()
                {
                    @Override
                    public Xml.Loader startChild(String tag)
                    {
                        // pdata is parsed as patterns of the current type in base 10, the form
                        // save writes.
                        if (tag.equalsIgnoreCase("pdata"))
                        {
                            // pattern values
                            return new Xml.NumericPatternArrayLoader(type, 10, new Xml.Receiver<Numeric.Pattern[]>()
                            {
                                @Override
                                public void receive(Numeric.Pattern[] data) throws ValueException
                                {
                                    // Arrays longer than 65535 values are rejected, the same upper
                                    // bound the loader allows for count; if several data elements
                                    // appear, the last one replaces the others.
                                    if (data.length > 65535)
                                        throw new ValueException("Too many values (> 65535)");
                                    XmlLoader.this.data = data;
                                } // receive
                            });
                        } // if pdata
                        // ddata reads plain values in base 10 and xdata in base 16; both are
                        // turned into patterns by Numeric.createPatternArray, so every form ends
                        // up as patterns.
                        if (tag.equalsIgnoreCase("ddata"))
                        {
                            // decimal values
                            return new Xml.NumericArrayLoader(type, 10, true, new Xml.Receiver<Numeric.Value[]>()
                            {
                                @Override
                                public void receive(Numeric.Value[] data) throws ValueException
                                {
                                    if (data.length > 65535)
                                        throw new ValueException("Too many values (> 65535)");
                                    XmlLoader.this.data = Numeric.createPatternArray(data);
                                } // receive
                            });
                        } // if ddata
                        if (tag.equalsIgnoreCase("xdata"))
                        {
                            // hexadecimal values
                            return new Xml.NumericArrayLoader(type, 16, true, new Xml.Receiver<Numeric.Value[]>()
                            {
                                @Override
                                public void receive(Numeric.Value[] data) throws ValueException
                                {
                                    if (data.length > 65535)
                                        throw new ValueException("Too many values (> 65535)");
                                    XmlLoader.this.data = Numeric.createPatternArray(data);
                                } // receive
                            });
                        } // if xdata
                        // data is read in the command's own radix as loaded so far.
                        if (tag.equalsIgnoreCase("data"))
                        {
                            return new Xml.NumericArrayLoader(type, radix, true, new Xml.Receiver<Numeric.Value[]>()
                            {
                                @Override
                                public void receive(Numeric.Value[] data) throws ValueException
                                {
                                    if (data.length > 65535)
                                        throw new ValueException("Too many values (> 65535)");
                                    XmlLoader.this.data = Numeric.createPatternArray(data);
                                } // receive
                            });
                        } // if data
                        // The expected exception is read through CommandResult, the same helper
                        // class save uses to write it.
                        if (tag.equalsIgnoreCase("exception"))
                        {
                            return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>()
                            {
                                @Override
                                public void receive(ModbusException exception)
                                {
                                    XmlLoader.this.exception = exception;
                                } // receive
                            });
                        } // if exception
                        return null;
                    } // startChild
                };
            } // if result
            return null;
        } // startChild

        @Override
        public void end(String data) throws ValueException
        {
            // Text directly inside the command element is rejected; only child elements are
            // allowed.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            if (isTester)
            {
                // Missing data, an expected exception or comparevalues false all give count empty
                // patterns, so no loaded values are compared. Otherwise the data length must equal
                // count, so count 3 with two values throws.
                if (this.data == null || exception != null || !compareData)
                    this.data = type.createEmptyPatternArray(count);
                else if (this.data.length != count)
                    throw new ValueException("Number of data values does not match count");
                Command4 cmd = new Command4(name, description, slaveId, address, count, type,
                        radix, exception, this.data);
                receiver.receive(cmd);
            }
            else
            {
                // Loaded data, exception and comparevalues are dropped, giving a command with no
                // expected result.
                Command4 cmd = new Command4(name, description, slaveId, address, count, type, radix);
                receiver.receive(cmd);
            } // if
        } // end
    } // inner class XmlLoader
} // class Command4
