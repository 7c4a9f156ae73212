/*
 * Represents a Modbus function 3 (Read Holding Registers) request and its outcome. It holds the
 * request parameters and, optionally, an expected Result to compare against. send builds a
 * register model around an array of undefined values, has a ModbusMaster read into it, and stores
 * the array plus any ModbusException as the actual Result. save writes the parameters and expected
 * result as XML, and the nested XmlLoader rebuilds a command from that XML, attaching the expected
 * result only in tester mode. actualResult stays null until send has been called at least once.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * 3 Read Holding Registers.
 */
public class Command3 implements Command<Command3.Result>
{
    /* Members */
    
    private final String name;
    private final int slaveId;
    private final int address;
    private final int count;
    private final Type type;
    private final int radix;
    /**
     * Null until send runs; each send replaces it. It takes no part in equals or hashCode.
     */
    private Result actualResult;
    /**
     * Null when the command was built with the constructor that takes no expected data. Otherwise
     * it holds the expected data and the expected exception, which may itself be null.
     */
    private final Result expectedResult;
    
    /* Constants */
    
    public static final String tag = "cmd_3";
    public static final String typeName = "3 Read Holding Registers";
    
    
    /* Methods */
    
    Command3 (String name, int slaveId, int address, int count, Type type,
        int radix, ModbusException exception, Value[] expectedData)
    {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        this.type = type;
        this.radix = radix;
        // Result clones the array, so expectedData must not be null here or the clone call throws
        // NullPointerException.
        expectedResult = new Result (expectedData, exception);
        actualResult = null;
    }
    
    
    Command3 (String name, int slaveId, int address, int count, Type type, int radix)
    {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        this.type = type;
        this.radix = radix;
        // With no expected result, equals only considers two commands equal if both lack one.
        expectedResult = null;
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
    

    public int getCount ()
    {
        return count;
    }
    

    public Type getType ()
    {
        return type;
    }
    

    public int getRadix ()
    {
        return radix;
    }
    

    @Override
    public Result getActualResult ()
    {
        return actualResult;
    }
    

    @Override
    public Result getExpectedResult ()
    {
        return expectedResult;
    }
    
    
    /**
     * @param o the other object.
     * @return whether the given object is equal to this.
     */
    @Override
    public boolean equals (Object o)
    {
        // Two commands are equal when their name and all request parameters match and their
        // expected results are equal or both null. The actual result is ignored, so a sent and an
        // unsent copy compare equal.
        if (this == o)
            return true;

        if (o == null)
            return false;

        if (o.getClass () != getClass ())
            return false;

        Command3 command = (Command3) o;
        
        if (!command.name.equals (name))
            return false;
        
        if (command.slaveId != slaveId)
            return false;
        
        if (command.address != address)
            return false;
        
        if (command.count != count)
            return false;
        
        if (command.type != type)
            return false;
        
        if (command.radix != radix)
            return false;
        
        // Guards the call below, because expectedResult is null for commands made by the
        // non-tester constructor.
        if (expectedResult == null)
            return command.expectedResult == null;
        
        return expectedResult.equals (command.expectedResult);
    }
    
    
    @Override
    public int hashCode ()
    {
        // Hashes the same fields equals compares, except the expected result. Equal commands
        // therefore still hash alike. A null name would throw NullPointerException here.
        int hash = 3;
        hash = 29 * hash + name.hashCode ();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + count;
        hash = 29 * hash + type.hashCode ();
        hash = 29 * hash + radix;
        return hash;
    }
    
    
    @Override
    public String toString ()
    {
        return name;
    }
    
    
    @Override
    public String getTypeName ()
    {
        return typeName;
    }
    
    
    @Override
    public String getTag ()
    {
        return tag;
    }
    
    
    /**
     * Sends this command's message and waits for the response or an
     * exception.
     */
    @Override
    public void send (ModbusClient client, Settings settings)
        throws InterruptedException, IOException, ValueException
    {
        // The array is created before the try block so that the catch branch can still build a
        // Result from it. Its count entries start undefined, and the same array is handed to the
        // model and later copied into the Result.
        Value[] data = type.createUndefArray (count);
        
        try
        {
            // Settings are read on every send, so changes made since the command was created take
            // effect on the next send.
            BigValueFlags bigValueFlags = settings.getBigValue ().getValue ();
            CommandRegisterModbusModel model = new CommandRegisterModbusModel
            (
                bigValueFlags,
                type,
                address,
                data
            );

            GeneralSettings general = settings.getGeneral ();
            int maxPdu = general.getMaxPdu ().getValue ();
            boolean enforceCountLimits = general.getEnforceCountLimits ().getValue ();
            boolean strictChecking = general.getStrictChecking ().getValue ();
            boolean allowLongMessages = general.getAllowLongMessages ().getValue ();
            ModbusMaster master = new ModbusMaster
            (
                model,
                client,
                slaveId,
                maxPdu,
                enforceCountLimits,
                strictChecking,
                allowLongMessages
            );

            // A ModbusException is caught below and recorded in the result. An IOException,
            // InterruptedException or ValueException propagates instead and leaves actualResult as
            // it was before this call.
            master.readHoldingRegisters (address, count);
            actualResult = new Result (data, null);
        }
        catch (ModbusException e)
        {
            // The data is stored as it stands when the exception was thrown, alongside the
            // exception.
            actualResult = new Result (data, e);
        }
    }
    
    
    /**
     * XML saver.
     * 
     * @param saver the XML saver.
     */
    @Override
    public void save (Xml.Saver saver) throws IOException
    {
        // Each parameter becomes a child element, and the radix is written in its text form. The
        // actual result is not saved.
        saver.saveValue ("name", name);
        saver.saveValue ("slaveid", slaveId);
        saver.saveValue ("address", address);
        saver.saveValue ("count", count);
        saver.saveValue ("type", type.toString ());
        saver.saveValue ("radix", RadixSelector.convertRadix (radix));
        
        if (expectedResult != null)
        {
            saver.startTag ("result");
            // Expected data is always written in hexadecimal under "xdata", whatever the display
            // radix. The loader reads "xdata" back with radix 16.
            saver.saveValue ("xdata", expectedResult.data, 16);
            
            if (expectedResult.exception != null)
                CommandResult.saveException
                (
                    saver,
                    expectedResult.exception
                );
            
            saver.endTag ("result");
        }
    }
      
    
    /**
     * isTester decides whether the loaded command carries an expected result or has it dropped.
     */
    public static Xml.Loader getXmlLoader
        (Xml.Receiver<Command> receiver, boolean isTester)
    {
        return new XmlLoader (receiver, isTester);
    }
    
    
    /**
     * XML loader.
     */
    private static class XmlLoader extends Xml.AbstractLoader
    {
        /* Members */
        
        private final Xml.Receiver<Command> receiver;
        /**
         * The fields below collect child values as they arrive. The constructor's defaults apply
         * to any element that is absent.
         */
        private final boolean isTester;
        private String name;
        private int slaveId;
        private int address;
        private int count;
        private Type type;
        private int radix;
        private boolean compareData;
        private Value[] data;
        private ModbusException exception;
        
        
        /* Methods */
        
        XmlLoader (Xml.Receiver<Command> receiver, boolean isTester)
        {
            this.receiver = receiver;
            this.isTester = isTester;
            // Defaults: empty name (rejected in end unless a name element supplies one), slave 1,
            // address 0, count 1, int16, decimal radix, and data comparison on.
            name = "";
            slaveId = 1;
            address = 0;
            count = 1;
            type = Type.int16;
            radix = 10;
            compareData = true;
            data = null;
            exception = null;
        }
        
        
        @Override
        public Xml.Loader startChild (String tag)
        {
            // Returns a loader for each recognised child tag and null for any other. Slave IDs are
            // accepted from 1 to 255, addresses from 0 to 65535 and counts from 1 to 255.
            if (tag.equals ("name"))
                return new Xml.StringLoader
                (
                    new Xml.Receiver<String> ()
                    {
                        @Override
                        public void receive (String value) throws ValueException
                        {
                            // An empty name element is rejected immediately rather than falling
                            // back to the default.
                            if (value.equals (""))
                                throw new ValueException ("Name missing");

                            name = value;
                        }
                    }
                );
            else if (tag.equals ("slaveid"))
                return new Xml.IntegerLoader
                (
                    1,
                    255,
                    new Xml.Receiver<Integer> ()
                    {
                        @Override
                        public void receive (Integer value)
                        {
                            slaveId = value;
                        }
                    }
                );
            else if (tag.equals ("address"))
                return new Xml.IntegerLoader
                (
                    0,
                    65535,
                    new Xml.Receiver<Integer> ()
                    {
                        @Override
                        public void receive (Integer value)
                        {
                            address = value;
                        }
                    }
                );
            else if (tag.equals ("count"))
                return new Xml.IntegerLoader
                (
                    1,
                    255,
                    new Xml.Receiver<Integer> ()
                    {
                        @Override
                        public void receive (Integer value)
                        {
                            count = value;
                        }
                    }
                );
            else if (tag.equals ("type"))
                return new Xml.StringLoader
                (
                    new Xml.Receiver<String> ()
                    {
                        @Override
                        public void receive (String tag) throws ValueException
                        {
                            try
                            {
                                // "discrete" maps to int1. Any other text must exactly match a
                                // Type constant name, and a mismatch from valueOf is turned into a
                                // ValueException.
                                if (tag.equals ("discrete"))
                                    type = Type.int1;
                                else
                                    type = Type.valueOf (tag);
                            }
                            catch (IllegalArgumentException e)
                            {
                                throw new ValueException (e.getMessage ());
                            }
                        }
                    }
                );
            else if (tag.equals ("radix"))
                return new Xml.StringLoader
                (
                    new Xml.Receiver<String> ()
                    {
                        @Override
                        public void receive (String value) throws ValueException
                        {
                            // Turns the saved radix text back into a number, the reverse of the
                            // conversion done in save.
                            radix = RadixSelector.convertRadix (value);
                        }
                    }
                );
            else if (tag.equals ("comparevalues"))
                return new Xml.BooleanLoader
                (
                    new Xml.Receiver<Boolean> ()
                    {
                        @Override
                        public void receive (Boolean value) throws ValueException
                        {
                            // False makes end replace any loaded expected data with undefined
                            // values.
                            compareData = value;
                        }
                    }
                );
            else if (tag.equals ("result"))
                return new Xml.AbstractLoader ()
                {
                    @Override
                    public Xml.Loader startChild (String tag)
                    {
                        // Data loaders read the type and radix current when "result" is parsed, so
                        // "type" and "radix" must come before "result" in the XML; otherwise int16
                        // and radix 10 are used. "xdata" is parsed as hex, "data" in the loaded
                        // radix, and both accept 1 to 255 values.
                        if (tag.equals ("xdata"))
                            return new Xml.NumericArrayLoader
                            (
                                type,
                                16,
                                true,
                                new Xml.Receiver<Value[]> ()
                                {
                                    @Override
                                    public void receive (Value[] values) throws ValueException
                                    {
                                        if (values.length == 0)
                                            throw new ValueException ("Values missing");

                                        if (values.length > 255)
                                            throw new ValueException ("Too many values (> 255)");

                                        data = values;
                                    }
                                }
                            );
                        else if (tag.equals ("data"))
                            return new Xml.NumericArrayLoader
                            (
                                type,
                                radix,
                                true,
                                new Xml.Receiver<Value[]> ()
                                {
                                    @Override
                                    public void receive (Value[] values) throws ValueException
                                    {
                                        if (values.length == 0)
                                            throw new ValueException ("Values missing");

                                        if (values.length > 255)
                                            throw new ValueException ("Too many values (> 255)");

                                        data = values;
                                    }
                                }
                            );
                        else if (tag.equals ("exception"))
                            return CommandResult.getExceptionLoader
                            (
                                new Xml.Receiver<ModbusException> ()
                                {
                                    @Override
                                    public void receive (ModbusException exception)
                                    {
                                        // The qualified name is needed because the parameter
                                        // shadows the outer field.
                                        XmlLoader.this.exception = exception;
                                    }
                                }
                            );
                        else
                            return null;
                    }
                };
            else
                return null;
        }
        

        /**
         * Runs once the command element closes. It must have no text of its own and must have had
         * a non-empty name. Otherwise a command is built from the collected values and passed to
         * the receiver.
         */
        @Override
        public void end (String value) throws ValueException
        {
            if (!value.equals (""))
                throw new ValueException ("Value not allowed");
            
            if (name.equals (""))
                throw new ValueException ("<name> missing");

            if (isTester)
            {
                // The expected data becomes count undefined values when no data was loaded, when
                // an exception is expected, or when comparison is off. For example, count 4 with
                // an expected exception gives four undefined values, and matches then judges the
                // exception alone. Loaded data is not checked against count.
                if (data == null || exception != null || !compareData)
                    data = type.createUndefArray (count);
                
                Command3 command = new Command3
                (
                    name,
                    slaveId,
                    address,
                    count,
                    type,
                    radix,
                    exception,
                    data
                );
                receiver.receive (command);
            }
            else
            {
                // Outside tester mode any loaded data and exception are discarded, and the command
                // has no expected result.
                Command3 command = new Command3
                (
                    name,
                    slaveId,
                    address,
                    count,
                    type,
                    radix
                );
                receiver.receive (command);
            }
        }
    }
    
    
    /**
     * The result of a 3 Read Holding Registers request.
     */
    public class Result implements Command.Result
    {
        /* Members */
        
        private final Value[] data;
        /**
         * Null when the read completed without a Modbus exception.
         */
        private final ModbusException exception;
        
    
        /* Methods */
        
        Result (Value[] data, ModbusException e)
        {
            // Copies the array, not its elements, so later writes to the caller's array do not
            // change this result.
            this.data = data.clone ();
            exception = e;
        }
        
        
        @Override
        public ModbusException getException ()
        {
            return exception;
        }
        

        public Value[] getData ()
        {
            // Returns a fresh copy on each call, so callers cannot alter the stored data.
            return data.clone ();
        }
        

        /**
         * Returns whether our results match an expected result. Where
         * there is an expected exception the received exception must match
         * it. Where there is no expected exception there must be no
         * received exception and the data must match.
         *
         * @param result the expected result to match against.
         * @return whether this result matches.
         */
        @Override
        public boolean matches (Command.Result result)
        {
            // Throws ClassCastException when given another command's result. If an exception is
            // expected, only the exception comparison decides. For example, an expected exception
            // against a successful read is left to that exception's matches with null. With no
            // expected exception, any received exception fails and the data is compared through
            // Numeric.matches.
            Result expected = (Result) result;
            
            if (expected.exception != null)
                return expected.exception.matches (exception);
            
            if (exception != null)
                return false;
            
            return Numeric.matches (expected.data, data);
        }
        
        
        /**
         * @param o the other object.
         * @return whether the given object is equal to this.
         */
        @Override
        public boolean equals (Object o)
        {
            if (this == o)
                return true;

            if (o == null)
                return false;

            if (o.getClass () != getClass ())
                return false;

            Result result = (Result) o;

            // When either side holds an exception, the data is not compared. Otherwise the arrays
            // are compared element by element with equals.
            if (result.exception != null)
                return result.exception.equals (exception);

            if (exception != null)
                return false;
            
            return Arrays.equals (result.data, data);
        }
    
    
        @Override
        public int hashCode ()
        {
            // Returns a constant, so it stays consistent with equals whatever that compares.
            int hash = 0;
            return hash;
        }
    }
}
