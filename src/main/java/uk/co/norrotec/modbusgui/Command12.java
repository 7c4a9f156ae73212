package uk.co.norrotec.modbusgui;

import static uk.co.norrotec.util.Numeric.Type.uint16;
import static uk.co.norrotec.util.Numeric.Type.uint8;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A 12 Get Comm Event Log command. It holds the slave ID, an expected result (tester only) and the
 * result of the last send.
 */
public class Command12 implements Command<Command12.Result>
{
    /** The command name. */
    private final String name;
    /** The command description. */
    private final String description;
    /** The slave ID the command is sent to. */
    private final int slaveId;
    /** The actual result received from a real slave. */
    private Result actualResult;
    /** The expected result. */
    private final Result expectedResult;

    /**
     * The result of a 12 Get Comm Event Log command.
     * 
     */

    public class Result implements Command.Result
    {
        /** The status returned. */
        private final Value status;
        /** The event count returned. */
        private final Value eventCount;
        /** The message count returned. */
        private final Value msgCount;
        /** The events log returned. */
        private final Value[] events;
        /** The exception that occurred. Null if no exception occurred. */
        private final ModbusException exception;
        /** The response time. Zero if no response received. */
        private final long responseTime;

        /**
         * Construct a new result.
         * 
         * @param status
         *            the status returned in the response.
         * @param eventCount
         *            the event count returned.
         * @param msgCount
         *            the message count returned.
         * @param events
         *            the event log returned (copied).
         * @param exception
         *            the exception that occurred, or null.
         * @param responseTime
         *            the response time.
         */

        Result(Value status, Value eventCount, Value msgCount, Value[] events, ModbusException exception,
                long responseTime)
        {
            this.status = status;
            this.eventCount = eventCount;
            this.msgCount = msgCount;
            // The events array is cloned here and in getEvents, so neither the caller's array nor
            // the returned array can change this result.
            this.events = events.clone();
            this.exception = exception;
            this.responseTime = responseTime;
        }

        @Override
        public ModbusException getException()
        {
            return exception;
        }

        @Override
        public long getResponseTime()
        {
            return responseTime;
        }

        /**
         * Get the status.
         * 
         * @return the status.
         */

        public Value getStatus()
        {
            return status;
        }

        /**
         * Get the event count.
         * 
         * @return the event count.
         */

        public Value getEventCount()
        {
            return eventCount;
        }

        /**
         * Get the message count.
         * 
         * @return the message count.
         */

        public Value getMsgCount()
        {
            return msgCount;
        }

        /**
         * Get the event log.
         * 
         * @return the event log.
         */

        public Value[] getEvents()
        {
            return events.clone();
        }

        /**
         * Check whether this result matches the given result. Events beyond the end of the given
         * result's event log must be undefined.
         * 
         * @param expected
         *            the result to compare with.
         * @return {@code true} if the results match, {@code false} if the
         *         values and exceptions do not match.
         */

        @Override
        public boolean matches(Command.Result expected)
        {
            // An expected exception takes precedence. When one is expected, only the exceptions
            // are compared and the data values are ignored.
            Result e = (Result) expected;
            if (e.exception != null)
                return e.exception.matches(this.exception);

            // An actual exception where none was expected is always a mismatch.
            if (this.exception != null)
                return false;

            if (!status.matches(e.status))
                return false;

            if (!eventCount.matches(e.eventCount))
                return false;

            if (!msgCount.matches(e.msgCount))
                return false;

            // Only the actual events are iterated. Any actual event beyond the expected log must
            // be undefined, and any extra expected events are ignored. Example: with 3 actual
            // events and 2 expected, event 2 must be undefined.
            for (int i = 0; i < this.events.length; ++i)
            {
                if (i < e.events.length)
                {
                    if (!events[i].matches(e.events[i]))
                        return false;
                } else
                {
                    if (events[i].isDefined())
                        return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (o.getClass() != getClass())
                return false;

            Command12.Result s = (Command12.Result) o;

            // If the other result has an exception, only the exceptions are compared. This mirrors
            // matches().
            if (s.exception != null)
                return s.exception.equals(this.exception);

            if (this.exception != null)
                return false;

            if (!s.status.equals(this.status))
                return false;

            if (!s.eventCount.equals(this.eventCount))
                return false;

            if (!s.msgCount.equals(this.msgCount))
                return false;

            if (!Arrays.equals(s.events, this.events))
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // The constant hash is consistent with equals for every pair of results, but it puts
            // all results in a single hash bucket.
            return 0;
        }
    }

    /** Tag used for this command when saved or loaded. */
    public static final String tag = "cmd_12";

    /** The type name of this command to display in the GUI. */
    public static final String typeName = "12 Get Comm Event Log";

    /**
     * Construct a new 12 Get Comm Event Log command for a tester.
     * 
     * @param name
     *            The name of the new command.
     * @param description
     *            the description of the new command.
     * @param slaveId
     *            The slave ID the command will be sent to.
     * @param exception
     *            the expected exception, or null.
     * @param status
     *            the expected status.
     * @param eventCount
     *            the expected event count.
     * @param msgCount
     *            the expected message count.
     * @param events
     *            the expected event log.
     */

    Command12(String name, String description, int slaveId,
            ModbusException exception, Value status, Value eventCount, Value msgCount, Value[] events)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;

        // An expected result has no response time, so zero is stored.
        expectedResult = new Result(status, eventCount, msgCount, events, exception, 0);
        actualResult = null;
    }

    /**
     * Construct a new 12 Get Comm Event Log command.
     * 
     * @param name
     *            The name of the new command.
     * @param description
     *            the description of the new command.
     * @param slaveId
     *            The slave ID the command will be sent to.
     */

    Command12(String name, String description, int slaveId)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;

        // A non-tester command has no expected result. Both save() and equals() handle this null.
        expectedResult = null;
        actualResult = null;
    }

    /**
     * Get the slave ID the command will be sent to.
     * 
     * @return the slave ID.
     */

    public int getSlaveId()
    {
        return slaveId;
    }

    /**
     * Get the actual result received during the last test.
     * 
     * @return the actual result, or null if no result received.
     */

    @Override
    public Result getActualResult()
    {
        return actualResult;
    }

    /**
     * Set the actual result of running this command.
     * 
     * @param result
     *            the result of running this command.
     */

    public void setActualResult(Result result)
    {
        actualResult = result;
    }

    /**
     * Get the expected result to be received during testing.
     * 
     * @return the expected result, or null if no result expected.
     */

    @Override
    public Result getExpectedResult()
    {
        return expectedResult;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;

        Command12 s = (Command12) o;

        // Command names must match.
        if (!s.name.equals(this.name))
            return false;

        // Command descriptions must match.
        if (!s.description.equals(this.description))
            return false;

        // Slave IDs must match.
        if (s.slaveId != this.slaveId)
            return false;

        // Expected results must be equal.
        if (this.expectedResult == null)
            return s.expectedResult == null;
        // The actual result is not part of equality, so two commands that differ only in their
        // last run are still equal.
        return this.expectedResult.equals(s.expectedResult);
    }

    @Override
    public int hashCode()
    {
        // The hash uses only the name, description and slave ID. Equal commands share these, so it
        // stays consistent with equals. Both strings must be non-null.
        int hash = 3;
        hash = 29 * hash + this.name.hashCode();
        hash = 29 * hash + this.description.hashCode();
        hash = 29 * hash + this.slaveId;
        return hash;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getTypeName()
    {
        return Command12.typeName;
    }

    @Override
    public String getTag()
    {
        return Command12.tag;
    }

    /**
     * Send this command to a real or simulated slave. After completion, {@link #getActualResult}
     * will reflect the result returned.
     * 
     * @param client
     *            the client to send the command through.
     * @param settings
     *            used to retrieve application settings.
     * @throws InterruptedException
     *             if interrupted while sending the command.
     * @throws IOException
     *             if an I/O error occurred.
     * @throws ValueException
     *             if a value error occurred.
     */

    @Override
    public void send(ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException
    {
        try
        {
            // Function code 12 has no request data, so an empty payload is sent.
            ModbusTransaction transaction = client.createTransaction(slaveId, 12, new byte[0]);
            client.handleTransaction(transaction);
            assert transaction.isFinished() : transaction.getState();
            Tracer tracer = client.getTracer();
            // The trace is ended before the exception is inspected, so it is closed whether or not
            // the transaction failed.
            if (tracer != null)
                tracer.endTransaction();

            // A transaction exception is rethrown so the catch below records it as the actual
            // result.
            ModbusException exception = transaction.getException();
            if (exception != null)
                throw exception;

            ModbusMessage message = transaction.getResponse();
            // At least 7 bytes are needed: the byte count plus three 16-bit fields (status, event
            // count and message count).
            message.checkMinSize(7);
            int count = message.getByte(0);
            // The byte count must cover the 6 bytes of the three counters. The limit of 70 allows
            // at most 64 event bytes.
            if (count < 6)
                Modbus.dataError("M120", "Byte count too small: " + count + " when expecting at least 6");
            if (count > 70)
                Modbus.dataError("M121", "Byte count too big: " + count + " when expecting at most 70");
            // Strict checking requires the message to be exactly byte count + 1 bytes long.
            // Otherwise trailing bytes are allowed and ignored.
            if (settings.getGeneral().getStrictChecking().getValue())
                message.checkSize(count + 1);
            else
                message.checkMinSize(count + 1);

            // These are 16-bit fields at offsets 1, 3 and 5; the byte-count check above guarantees
            // they are present.
            int statusInt = message.getInt(1);
            int eventCountInt = message.getInt(3);
            int msgCountInt = message.getInt(5);

            // The event bytes follow the counters. Example: a byte count of 10 gives 4 event bytes
            // at offsets 7 to 10.
            byte[] eventData = message.getData(7, count - 6);
            Value[] events = Numeric.fromByteArray(eventData);
            
            actualResult = new Result(uint16.createValue(statusInt), uint16.createValue(eventCountInt),
                    uint16.createValue(msgCountInt), events, null, transaction.getResponseTime());

        } catch (ModbusException e)
        {
            // On failure, every value is undefined, the event log is empty and the response time
            // is zero; only the exception carries information.
            actualResult = new Result(uint16.undef, uint16.undef, uint16.undef, uint8.createUndefArray(0), e, 0);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException
    {
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);

        if (expectedResult != null)
        {
            saver.startTag("result");
            // These format arguments match the ones the XML loader uses for the same elements, so
            // saved files load back unchanged.
            saver.saveValue("status", expectedResult.status, 10);
            saver.saveValue("eventCount", expectedResult.eventCount, 10);
            saver.saveValue("msgCount", expectedResult.msgCount, 10);
            saver.saveValue("events", expectedResult.events, 2);

            // The exception is written inside the result element, which is where the loader's
            // result child looks for it.
            if (expectedResult.exception != null)
                CommandResult.saveException(saver, expectedResult.exception);

            saver.endTag("result");
        }
    }

    /**
     * Get the XML loader for this type of command.
     * 
     * @param receiver
     *            the object to receive the returned command.
     * @param isTester
     *            true if the command is to include the expected result.
     * @return the new XML loader.
     */

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean isTester)
    {
        return new XmlLoader(receiver, isTester);
    }

    /**
     * XmlLoader for 12 Get Comm Event Log commands. Returns a new Command12 object.
     * 
     */

    private static class XmlLoader extends Xml.AbstractLoader
    {
        /** The receiver for the loaded command. */
        private final Xml.Receiver<Command> receiver;
        /** True if the command is to include the expected result. */
        private final boolean isTester;
        /** The loaded command name. */
        private String name;
        /** The loaded command description. */
        private String description;
        /** The loaded slave ID. */
        private int slaveId;
        /** True to compare data fields. False means do not compare data. */
        private boolean compareData;
        /** The loaded status. */
        private Value status;
        /** The loaded event count. */
        private Value eventCount;
        /** The loaded message count. */
        private Value msgCount;
        /** The loaded event log. */
        private Value[] events;
        /** The loaded exception. Null if none loaded. */
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver, boolean isTester)
        {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            // Defaults used when an element is absent: slave ID 1, data comparison on, and
            // undefined counters.
            slaveId = 1;
            compareData = true;
            status = uint16.undef;
            eventCount = uint16.undef;
            msgCount = uint16.undef;
            // A null event log means no events element was read; end() replaces it with an empty
            // array.
            events = null;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String name)
        {
            // Element names are matched case-insensitively. Unknown children get a null loader.
            if (name.equalsIgnoreCase("name"))
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String value) throws ValueException
                    {
                        // An empty name element is rejected here. An absent one is caught in
                        // end().
                        if (value.equals(""))
                            throw new ValueException("Name missing");
                        XmlLoader.this.name = value;
                    }
                });

            if (name.equalsIgnoreCase("description"))
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String value) throws ValueException
                    {
                        XmlLoader.this.description = value;
                    }
                });

            if (name.equalsIgnoreCase("slaveid"))
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer value)
                    {
                        XmlLoader.this.slaveId = value;
                    }
                });

            if (name.equalsIgnoreCase("comparevalues"))
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
                {
                    @Override
                    public void receive(Boolean value) throws ValueException
                    {
                        XmlLoader.this.compareData = value;
                    }
                });

            if (name.equalsIgnoreCase("result"))
                return new Xml.AbstractLoader()
                {
                    @Override
                    public Xml.Loader startChild(String name)
                    {
                        if (name.equalsIgnoreCase("status"))
                            return new Xml.NumericLoader(uint16, 10, true, new Xml.Receiver<Numeric.Value>()
                            {
                                @Override
                                public void receive(Numeric.Value value)
                                {
                                    XmlLoader.this.status = value;
                                }
                            });

                        if (name.equalsIgnoreCase("eventCount"))
                            return new Xml.NumericLoader(uint16, 10, true, new Xml.Receiver<Numeric.Value>()
                            {
                                @Override
                                public void receive(Numeric.Value value)
                                {
                                    XmlLoader.this.eventCount = value;
                                }
                            });
                        
                        if (name.equalsIgnoreCase("msgCount"))
                            return new Xml.NumericLoader(uint16, 10, true, new Xml.Receiver<Numeric.Value>()
                            {
                                @Override
                                public void receive(Numeric.Value value)
                                {
                                    XmlLoader.this.msgCount = value;
                                }
                            });

                        if (name.equalsIgnoreCase("events"))
                            return new Xml.NumericArrayLoader(uint8, 2, true,
                                    new Xml.Receiver<Numeric.Value[]>()
                                    {
                                        @Override
                                        public void receive(Numeric.Value[] value) throws ValueException
                                        {
                                            // Logs with more than 65535 values are rejected.
                                            if (value.length > 0xFFFF)
                                                throw new ValueException("Too many values (> 65535)");
                                            XmlLoader.this.events = value;
                                        }
                                    });

                        if (name.equalsIgnoreCase("exception"))
                            return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>()
                            {
                                @Override
                                public void receive(ModbusException value)
                                {
                                    XmlLoader.this.exception = value;
                                }
                            });
                        return null;
                    }
                };

            return null;
        }

        @Override
        public void end(String value) throws ValueException
        {
            // The command element itself may contain only child elements, not text.
            if (!value.equals(""))
                throw new ValueException("Value not allowed");

            if (name.equals(""))
                throw new ValueException("<name> missing");

            if (isTester)
            {
                // When an exception is expected or comparevalues is false, any loaded counter
                // values are replaced by undefined ones.
                if ((exception != null) || !compareData)
                {
                    status = uint16.undef;
                    eventCount = uint16.undef;
                    msgCount = uint16.undef;
                }

                // The event log becomes an empty undefined array if none was loaded, if an
                // exception is expected, or if comparison is off.
                if ((events == null) || (exception != null) || !compareData)
                    events = uint8.createUndefArray(0);

                Command12 s = new Command12(name, description, slaveId, exception, status,
                        eventCount, msgCount, events);
                receiver.receive(s);

            } else
            {
                // Outside the tester, any loaded result, exception or comparevalues setting is
                // discarded.
                Command12 s = new Command12(name, description, slaveId);
                receiver.receive(s);
            }
        }
    }

}
