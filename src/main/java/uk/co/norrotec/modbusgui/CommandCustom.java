package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Custom command.
 */
public class CommandCustom
implements Command <CommandCustom.Result>
{
    /**
     * Object tag for XML file.
     */
    public static final String tag = "cmd_custom";

    /**
     * Command type name.
     */
    public static final String typeName = "Custom Command";

    /**
     * Every field except actualResult is final. The fields used by equals() and hashCode() do not
     * change after construction.
     */
    private final String name;
    private final String description;
    private final int slaveId;
    private final int function;
    private final Numeric.Value [] sendData;
    /**
     * This is the only mutable state. It is set by send() or setActualResult() and is excluded
     * from equals() and hashCode().
     */
    private CommandCustom.Result actualResult;
    /**
     * Null for viewer/editor commands. Set for tester commands, including when loaded from XML.
     */
    private final CommandCustom.Result expectedResult;

    /**
     * Command result.
     */
    public class Result
    implements Command.Result
    {
        /**
         * Holds the array as passed; it is not copied here.
         */
        private final Numeric.Value [] receiveData;
        private final ModbusException exception;
        private final long responseTime;

        /**
         * Constructor.
         *
         * @param receiveData received data
         * @param exception   exception, if applicable
         * @param responseTime response time
         */
        Result (Numeric.Value [] receiveData,
                ModbusException exception,
                long responseTime)
        {
            this.receiveData = receiveData;
            this.exception = exception;
            this.responseTime = responseTime;
        }

        /**
         * Get exception.
         *
         * @return exception object, or null
         */
        @Override
        public ModbusException getException ()
        {
            return exception;
        }

        /**
         * Get response time.
         *
         * @return response time
         */
        @Override
        public long getResponseTime ()
        {
            return responseTime;
        }

        /**
         * Get received data.
         *
         * @return data
         */
        public Numeric.Value [] getReceiveData ()
        {
            return receiveData;
        }

        /**
         * Check if this result matches an expected result.
         *
         * @param other the expected result
         * @return true if results match otherwise false
         */
        @Override
        public boolean matches (Command.Result other)
        {
            // Here "this" is the actual result and "other" is the expected one. When an exception
            // is expected, only the exceptions are compared and the data is ignored. When none is
            // expected, any actual exception is a mismatch.
            CommandCustom.Result result = (CommandCustom.Result) other;
            if (result.exception != null)
            {
                return result.exception.matches (exception);
            }

            if (exception != null)
            {
                return false;
            }

            // The expected data goes first, as the pattern side.
            return Numeric.matches (result.receiveData, receiveData);
        }

        /**
         * Check equality.
         *
         * @param o another object
         * @return true if the objects are equal otherwise false
         */
        @Override
        public boolean equals (Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null)
            {
                return false;
            }
            if (o.getClass () != getClass ())
            {
                return false;
            }

            // When r has an exception, only the exceptions are compared and receiveData plays no
            // part.
            CommandCustom.Result r = (CommandCustom.Result) o;
            if (r.exception != null)
            {
                return r.exception.equals (exception);
            }

            if (exception != null)
            {
                return false;
            }

            if (!Arrays.equals (r.receiveData, receiveData))
            {
                return false;
            }

            return true;
        }

        /**
         * Get hash code.
         *
         * @return hash code
         */
        @Override
        public int hashCode ()
        {
            // A constant hash stays consistent with equals(), whose exception branch ignores
            // receiveData. The cost is that every Result hashes alike.
            return 0;
        }
    }

    /**
     * Constructor for tester.
     *
     * @param name            object name
     * @param description     unstructured text
     * @param slaveId         the slave id that receives the request
     * @param function        the function code
     * @param sendData        the data to send in the request
     * @param expectedException expected exception, if applicable
     * @param expectedData    the expected receive data
     */
    CommandCustom (String name,
                   String description,
                   int slaveId,
                   int function,
                   Numeric.Value [] sendData,
                   ModbusException expectedException,
                   Numeric.Value [] expectedData)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.function = function;
        // A copy, so later changes to the caller's array do not alter this command. The copy is
        // shallow and shares the value elements. A null array throws NullPointerException.
        this.sendData = sendData.clone ();
        this.expectedResult = new Result (expectedData,
                                          expectedException,
                                          0L);
        this.actualResult = null;
    }

    /**
     * Constructor for viewer/editor.
     *
     * @param name            object name
     * @param description     unstructured text
     * @param slaveId         the slave id that receives the request
     * @param function        the function code
     * @param sendData        the data to send in the request
     */
    CommandCustom (String name,
                   String description,
                   int slaveId,
                   int function,
                   Numeric.Value [] sendData)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.function = function;
        this.sendData = sendData.clone ();
        this.expectedResult = null;
        this.actualResult = null;
    }

    /**
     * Get the slave id.
     *
     * @return slave id
     */
    public int getSlaveId ()
    {
        return slaveId;
    }

    /**
     * Get the function code.
     *
     * @return function code
     */
    public int getFunction ()
    {
        return function;
    }

    /**
     * Get the data to send in the request.
     *
     * @return data value
     */
    public Numeric.Value [] getSendData ()
    {
        // Returns the internal array, so callers must not modify it.
        return sendData;
    }

    /**
     * Get the actual result.
     *
     * @return a Result object, or null if no actual result available
     */
    @Override
    public CommandCustom.Result getActualResult ()
    {
        return actualResult;
    }

    /**
     * Set the actual result.
     *
     * @param result the actual result
     */
    public void setActualResult (CommandCustom.Result result)
    {
        // The actual result can be replaced at any time. It does not affect equality.
        this.actualResult = result;
    }

    /**
     * Get the expected result.
     *
     * @return a Result object, or null if no expected result required
     */
    @Override
    public CommandCustom.Result getExpectedResult ()
    {
        return expectedResult;
    }

    /**
     * Check equality.
     *
     * @param other another CommandCustom object
     * @return true if the object have the same non-transient values,
     *         otherwise false
     */
    @Override
    public boolean equals (Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }
        if (other.getClass () != getClass ())
        {
            return false;
        }

        CommandCustom o = (CommandCustom) other;
        if (!o.name.equals (name))
        {
            return false;
        }
        if (!o.description.equals (description))
        {
            return false;
        }

        if (o.slaveId != slaveId)
        {
            return false;
        }

        if (o.function != function)
        {
            return false;
        }

        if (!Arrays.equals (o.sendData, sendData))
        {
            return false;
        }
        // A null expected result equals only another null. When only the other one is null,
        // Result.equals(null) returns false.
        if (expectedResult == null)
        {
            return o.expectedResult == null;
        }

        return expectedResult.equals (o.expectedResult);
    }

    /**
     * Get a hash code.
     *
     * @return hash code
     */
    @Override
    public int hashCode ()
    {
        // Leaves out expectedResult. This is still consistent with equals(), because equal
        // commands have equal values for every field hashed here.
        int hash = 3;
        hash = 29 * hash + name.hashCode ();
        hash = 29 * hash + description.hashCode ();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + function;
        hash = 29 * hash + Arrays.hashCode (sendData);
        return hash;
    }

    /**
     * Get string representation.
     *
     * @return name
     */
    @Override
    public String toString ()
    {
        return name;
    }

    /**
     * Get the description.
     *
     * @return description
     */
    @Override
    public String getDescription ()
    {
        return description;
    }

    /**
     * Get command type.
     *
     * @return the command type
     */
    @Override
    public String getTypeName ()
    {
        return typeName;
    }

    /**
     * Get the object tag for XML file.
     *
     * @return the tag
     */
    @Override
    public String getTag ()
    {
        return tag;
    }

    /**
     * Send the command.
     * Set actual result or exception.
     *
     * @param client   Modbus client
     * @param settings configuration
     *
     * @throws InterruptedException Java interrupt exception
     * @throws IOException          IO exception
     * @throws ValueException       unexpected or illegal response
     */
    @Override
    public void send (ModbusClient client, Settings settings)
    throws InterruptedException,
    IOException,
    ValueException
    {
        try
        {
            byte [] ba = Numeric.toByteArray (sendData);
            ModbusTransaction tx =
                client.createTransaction (slaveId, function, ba);
            client.handleTransaction (tx);
            // handleTransaction() is expected to return only when the transaction has finished.
            // This is checked only when assertions are enabled.
            assert tx.isFinished () : tx.getState ();
            Tracer tracer = client.getTracer ();
            if (tracer != null)
            {
                // The trace is ended before the exception check, so exception responses are traced
                // too.
                tracer.endTransaction ();
            }
            ModbusException exception = tx.getException ();

            if (exception != null)
            {
                // Rethrown into the catch below, so a Modbus exception becomes the actual result
                // instead of propagating. IOException, ValueException and InterruptedException
                // still propagate and leave actualResult unchanged.
                throw exception;
            }

            ModbusMessage response = tx.getResponse ();
            actualResult = new Result (
                Numeric.fromByteArray (response.getData ()),
                null, tx.getResponseTime ());
        }
        catch (ModbusException e)
        {
            // An exception result has no data and a response time of 0.
            actualResult = new Result (new Numeric.Value [0], e, 0L);
        }
    }

    /**
     * Save to XML file.
     *
     * @param saver receives the XML output
     *
     * @throws IOException on I/O error
     */
    @Override
    public void save (Xml.Saver saver)
    throws IOException
    {
        saver.saveValue ("name", name);
        saver.saveValue ("description", description);
        saver.saveValue ("slaveid", slaveId);
        saver.saveValue ("function", function);
        // Byte values are written in radix 16, which matches the radix the loader reads them with.
        saver.saveValue ("senddata", sendData, 16);
        // Only tester commands write a result element. The received data is written even when an
        // exception is expected.
        if (expectedResult != null)
        {
            saver.startTag ("result");
            saver.saveValue ("receivedata", expectedResult.receiveData, 16);
            if (expectedResult.exception != null)
            {
                CommandResult.saveException (saver, expectedResult.exception);
            }
            saver.endTag ("result");
        }
    }

    /**
     * Get the XML loader.
     *
     * @param receiver receiver of the loaded command
     * @param isTester true for tester, false for viewer/editor
     *
     * @return the loader
     */
    public static Xml.Loader getXmlLoader (Xml.Receiver <Command> receiver,
                                           boolean isTester)
    {
        return new XmlLoader (receiver, isTester);
    }

    /**
     * Collects child elements into fields and builds the command in end(). The defaults apply to
     * any element that is absent: slave ID 1, function 0, compare on.
     */
    private static class XmlLoader extends Xml.AbstractLoader
    {
        private final Xml.Receiver <Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private int function;
        private Numeric.Value [] sendData;
        private boolean compareData;
        private Numeric.Value [] receiveData;
        private ModbusException exception;

        XmlLoader (Xml.Receiver <Command> receiver, boolean isTester)
        {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
            function = 0;
            sendData = null;
            compareData = true;
            receiveData = null;
            exception = null;
        }

        @Override
        public Xml.Loader startChild (String name)
        {
            if (name.equalsIgnoreCase ("name"))
            {
                return new Xml.StringLoader (new Xml.Receiver <String> ()
                    {
                        public void receive (String value)
                        throws ValueException
                        {
                            // An explicitly empty name is rejected at once. A missing name is
                            // caught in end().
                            if (value.equals (""))
                            {
                                throw new ValueException ("Name missing");
                            }
                            XmlLoader.this.name = value;
                        }
                    });
            }

            if (name.equalsIgnoreCase ("description"))
            {
                return new Xml.StringLoader (new Xml.Receiver <String> ()
                    {
                        public void receive (String value)
                        throws ValueException
                        {
                            XmlLoader.this.description = value;
                        }
                    });
            }

            if (name.equalsIgnoreCase ("slaveid"))
            {
                // The slave ID and function code each occupy one byte, so both are limited to 0 to
                // 255.
                return new Xml.IntegerLoader (0, 255,
                    new Xml.Receiver <Integer> ()
                    {
                        @Override
                        public void receive (Integer integer)
                        {
                            XmlLoader.this.slaveId = integer;
                        }
                    });
            }

            if (name.equalsIgnoreCase ("function"))
            {
                return new Xml.IntegerLoader (0, 255,
                    new Xml.Receiver <Integer> ()
                    {
                        @Override
                        public void receive (Integer integer)
                        {
                            XmlLoader.this.function = integer;
                        }
                    });
            }

            if (name.equalsIgnoreCase ("senddata"))
            {
                return new Xml.NumericArrayLoader (Numeric.Type.uint8,
                    16, true, new Xml.Receiver <Numeric.Value []> ()
                    {
                        @Override
                        public void receive (Numeric.Value [] values)
                        {
                            XmlLoader.this.sendData = values;
                        }
                    });
            }

            // save() never writes this element. When it is false, a tester command keeps no
            // expected data.
            if (name.equalsIgnoreCase ("comparevalues"))
            {
                return new Xml.BooleanLoader (new Xml.Receiver <Boolean> ()
                    {
                        public void receive (Boolean b)
                        throws ValueException
                        {
                            XmlLoader.this.compareData = b;
                        }
                    });
            }

            if (name.equalsIgnoreCase ("result"))
            {
                // Nested loader for the result element, which has its own receivedata and
                // exception children.
                return new Xml.AbstractLoader ()
                {
                    @Override
                    public Xml.Loader startChild (String name)
                    {
                        if (name.equalsIgnoreCase ("receivedata"))
                        {
                            return new Xml.NumericArrayLoader (Numeric.Type.uint8,
                                16, true, new Xml.Receiver<Numeric.Value []> ()
                                {
                                    @Override
                                    public void receive (Numeric.Value [] values)
                                    {
                                        XmlLoader.this.receiveData = values;
                                    }
                                });
                        }

                        if (name.equalsIgnoreCase ("exception"))
                        {
                            return CommandResult.getExceptionLoader (
                                new Xml.Receiver<ModbusException> ()
                                {
                                    @Override
                                    public void receive (ModbusException e)
                                    {
                                        XmlLoader.this.exception = e;
                                    }
                                });
                        }

                        return null;
                    }
                };
            }

            return null;
        }

        @Override
        public void end (String value)
        throws ValueException
        {
            // The element itself may hold only child elements, not text.
            if (!value.equals (""))
            {
                throw new ValueException ("Value not allowed");
            }

            // The name defaults to "", so this also catches a missing <name> element.
            if (name.equals (""))
            {
                throw new ValueException ("<name> missing");
            }

            if (sendData == null)
            {
                throw new ValueException ("<senddata> missing");
            }

            if (isTester)
            {
                // The expected data becomes empty when none was given, when an exception is
                // expected, or when comparison is off. This keeps the array passed to the
                // constructor non-null.
                if (receiveData == null || exception != null || !compareData)
                {
                    receiveData = new Numeric.Value [0];
                }

                CommandCustom command = new
                    CommandCustom (name,
                                   description,
                                   slaveId,
                                   function,
                                   sendData,
                                   exception,
                                   receiveData);
                receiver.receive (command);
            }
            else
            {
                // Viewer/editor commands ignore any result element and the comparevalues flag.
                CommandCustom command = new
                    CommandCustom (name,
                                   description,
                                   slaveId,
                                   function,
                                   sendData);
                receiver.receive (command);
            }
        }
    }
}
