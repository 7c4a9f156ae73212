/*
 * Represents one Read Device Identification command that can be sent to a slave, saved as XML and
 * loaded back from XML. A command holds fixed request parameters (slave, code, object) and an
 * optional expected result. send reads a DeviceId through the client, times the call, and stores
 * the outcome, or any caught ModbusException, as the actual result. The nested Result pairs a
 * DeviceId with an optional exception and a time, and matches checks an actual result against an
 * expected one. save writes the parameters and any expected result; the private loader gathers
 * child elements into its own fields and builds the command only when the element ends, attaching
 * an expected result only for a tester.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** Implementation of a Read Device Identification command. */
public class Command43 implements Command<Command43.Result>
{
    /** XML tag. */
    public static final String tag = "cmd_43";
    /** Name of this type of command. */
    public static final String typeName = "43/14 Read Device Identification";

    private final String name;
    private final String description;
    private final int slaveId;
    private final int code;
    private final int objectId;
    /**
     * Null until send runs or setActualResult is called; this is the only field that changes after
     * construction.
     */
    private Result actualResult;
    /**
     * Null when built by the five-argument constructor (non-tester load); equals and save both
     * check for this.
     */
    private final Result expectedResult;

    /** Result of a Read Device Identification command. */
    public class Result implements uk.co.norrotec.modbusgui.Command.Result
    {
        /**
         * Set by send even when an exception was caught, so it may hold a partly filled DeviceId.
         */
        private final DeviceId deviceId;
        private final ModbusException exception;
        /**
         * Nanoseconds taken from a System.nanoTime difference; zero for expected results and for
         * results that hold an exception.
         */
        private final long responseTime;

        Result(DeviceId deviceId, ModbusException exception,
            long responseTime)
        {
            this.deviceId = deviceId;
            this.exception = exception;
            this.responseTime = responseTime;
        }

        /** Retrieve <code>Exception</code> value; this will be <code>null</code>
          * if the response was not an exception.
          * @return Exception value
          */
        @Override
        public ModbusException getException()
        {
            return exception;
        }

        /** Retrieve response time.
          * @return response time in ns
          */
        @Override
        public long getResponseTime()
        {
            return responseTime;
        }

        /** Retrieve device ID.
          * @return device ID
          */
        public DeviceId getDeviceId()
        {
            return deviceId;
        }

        /** Check if result satisfies specification.
          * @return <code>true</code> if result satisfies specification
          */
        @Override
        public boolean matches(uk.co.norrotec.modbusgui.Command.Result result)
        {
            // The argument is the specification and this object is the actual result; passing
            // another command's Result throws ClassCastException.
            Result other = (Result) result;

            // When the specification expects an exception, the outcome rests only on that
            // exception's matches against this result's exception, which may be null, and device
            // data is ignored.
            if (other.exception != null)
                return other.exception.matches(exception);

            // The specification expects a normal reply, so any exception in the actual result
            // fails the match.
            if (exception != null)
                return false;

            // Delegated to the expected DeviceId's matches with the actual one as argument, so the
            // order of the two objects matters.
            return other.deviceId.matches(deviceId);
        }

        /** Test for equality. */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;

            if (o == null)
                return false;

            if (o.getClass() != getClass())
                return false;

            Result other = (Result) o;

            // Mirrors matches: if the other result holds an exception only the exceptions are
            // compared, and responseTime is never compared.
            if (other.exception != null)
                return other.exception.equals(exception);

            if (exception != null)
                return false;

            if (! other.deviceId.equals(deviceId))
                return false;

            return true;
        }

        /** Returns hash code. */
        @Override
        public int hashCode()
        {
            // A constant keeps hashCode consistent with equals, which sometimes ignores deviceId
            // and always ignores responseTime.
            return 0;
        }
    }

    /**
     * Tester form: the expected result gets response time 0 because timing is not part of the
     * expectation.
     */
    Command43(String name, String description, int slaveId, int code,
        int objectId, ModbusException e, DeviceId id)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.code = code;
        this.objectId = objectId;
        expectedResult = new Result(id, e, 0);
        actualResult = null;
    }

    /**
     * Form used when no expectation is loaded, so getExpectedResult returns null.
     */
    Command43(String name, String description, int slaveId, int code,
        int objectId)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.code = code;
        this.objectId = objectId;
        expectedResult = null;
        actualResult = null;
    }

    /** Get slave ID to be used by command. */
    public int getSlaveId()
    {
        return slaveId;
    }

    /** Get code to be used by command. */
    public int getCode()
    {
        return code;
    }

    /** Get object ID to be used by command. */
    public int getObjectId()
    {
        return objectId;
    }

    /** Get actual result. */
    @Override
    public Result getActualResult()
    {
        return actualResult;
    }

    /** Set actual result. */
    public void setActualResult(Result actualResult)
    {
        this.actualResult = actualResult;
    }

    /** Get expected result. */
    @Override
    public Result getExpectedResult()
    {
        return expectedResult;
    }

    /** Test for equality. */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null)
            return false;

        if (o.getClass() != getClass())
            return false;

        Command43 command = (Command43) o;

        if (! command.name.equals(name))
            return false;

        if (! command.description.equals(description))
            return false;

        if (command.slaveId != slaveId)
            return false;

        if (command.code != code)
            return false;

        if (command.objectId != objectId)
            return false;

        // Two commands without expectations are equal, one with and one without are not, and
        // actual results never take part.
        if (expectedResult == null)
            return command.expectedResult == null;

        return expectedResult.equals(command.expectedResult);
    }

    /** Returns hash code. */
    @Override
    public int hashCode()
    {
        // Uses only fields that equals compares and leaves out expectedResult, so equal commands
        // always hash alike.
        final int PRIME = 29;

        int hash = 3;
        hash = PRIME * hash + name.hashCode();
        hash = PRIME * hash + description.hashCode();
        hash = PRIME * hash + slaveId;
        hash = PRIME * hash + code;
        hash = PRIME * hash + objectId;
        return hash;
    }

    /** Returns String representation. */
    @Override
    public String toString()
    {
        return name;
    }

    /** Retrieve description
      * @return Description of command
      */
    @Override
    public String getDescription()
    {
        return description;
    }

    /** Retrieve name of command type.
     * @return Command type name
     */
    @Override
    public String getTypeName()
    {
        return typeName;
    }

    /** Retrieve XML tag for this command.
     * @return XML tag
     */
    @Override
    public String getTag()
    {
        return tag;
    }

    /** Send read device identification command to slave.
     * @param modbusClient Modbus client to be used
     * @param settings Settings to be used for Modbus transmission
     * @throws InterruptedException if interrupted
     * @throws IOException if I/O error
     * @throws ValueException if invalid value in parameter
     */
    @Override
    public void send(ModbusClient modbusClient, Settings settings)
        throws InterruptedException, IOException, ValueException
    {
        // Created outside the try so the catch can still store whatever was read before the
        // exception.
        DeviceId deviceId = new DeviceId();

        try
        {
            // Start is taken before the strict-checking lookup, so the measured time covers that
            // lookup as well as the exchange.
            long start = System.nanoTime();
            // Relies on the strict-checking setting holding a Boolean value.
            boolean strict = (Boolean)
                settings.getGeneral().getStrictChecking().getValue();
            deviceId.readDeviceId(modbusClient, slaveId, code, objectId,
                strict);
            actualResult = new Result(deviceId, null, System.nanoTime()-start);
        }
        catch (ModbusException e)
        {
            // Exception results record zero time; InterruptedException, IOException and
            // ValueException are not caught and leave actualResult unchanged.
            actualResult = new Result(deviceId, e, 0);
        }
    }

    /** Save fields in XML format.
     * @param saver XML Saver to be used
     * @throws IOException if I/O error
     */
    @Override
    public void save(Xml.Saver saver) throws IOException
    {
        // These element names must match the tags that XmlLoader.startChild accepts, which it
        // compares ignoring case.
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("code", code);
        saver.saveValue("objectid", objectId);

        // Only commands with an expectation write a result element; a loader created with isTester
        // false parses it but discards it in end.
        if (expectedResult != null)
        {
            saver.startTag("result");

            saver.startTag("objects");
            DeviceIdXml.save(saver, expectedResult.deviceId);
            saver.endTag("objects");

            // Conformity is written outside the objects element and restored through
            // setConformityLevel in the loader's end.
            saver.saveValue("conformity", expectedResult.deviceId.
                getConformityLevel());

            // Objects are written even when an exception is expected, but on load the exception
            // causes them to be replaced by an empty DeviceId.
            if (expectedResult.exception != null)
                CommandResult.saveException(saver, expectedResult.exception);

            saver.endTag("result");
        }
    }

    /** Return XML loader specific to this type of command. */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
        boolean isTester)
    {
        return new XmlLoader(receiver, isTester);
    }


    /** XML loader for read device identification command. */
    private static class XmlLoader extends Xml.AbstractLoader
    {
        /**
         * Collects values from child elements as they arrive; nothing is built until end, so
         * children may appear in any order.
         */
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private int code;
        private int objectId;
        /**
         * Read from a comparevalues element, which save never writes, so saved files always load
         * with the default true.
         */
        private boolean compareData;
        private DeviceId deviceId;
        private ModbusException exception;
        private int conformity;

        /** Constructor.
         * @param receiver Receiver of loaded command
         * @param isTester <code>true</code> if the command is to be loaded
         * with its expected result
         */
        XmlLoader(Xml.Receiver<Command> receiver, boolean isTester)
        {
            // Defaults apply when a tag is absent: slave 1, code 1, object 0, compare true,
            // conformity 0.
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
            code = 1;
            objectId = 0;
            compareData = true;
            deviceId = null;
            exception = null;
            conformity = 0;
        }

        /** Start a child object.
         * @param tag Tag specifying type of child
         * @return Loader for child object, <code>null</code> if tag not
         * recognised
         */
        @Override
        public Xml.Loader startChild(final String tag)
        {
            if (tag.equalsIgnoreCase("name"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String name) throws ValueException
                    {
                        // An empty name is rejected here, and end also rejects a command whose
                        // name was never set.
                        if (name.equals(""))
                            throw new ValueException("Name missing");
                        XmlLoader.this.name = name;
                    }
                });
            }

            if (tag.equalsIgnoreCase("description"))
            {
                return new Xml.StringLoader(new Xml.Receiver<String>()
                {
                    @Override
                    public void receive(String description)
                    {
                        XmlLoader.this.description = description;
                    }
                });
            }

            if (tag.equalsIgnoreCase("slaveid"))
            {
                // Bounds 0 to 255 go to the integer loader, while code below is limited to 1 to 4.
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer slaveId)
                    {
                        XmlLoader.this.slaveId = slaveId;
                    }
                });
            }

            if (tag.equalsIgnoreCase("code"))
            {
                return new Xml.IntegerLoader(1, 4, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer code)
                    {
                        XmlLoader.this.code = code;
                    }
                });
            }

            if (tag.equalsIgnoreCase("objectid"))
            {
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer objectId)
                    {
                        XmlLoader.this.objectId = objectId;
                    }
                });
            }

            // False makes end drop any loaded objects and expect an empty DeviceId instead.
            if (tag.equalsIgnoreCase("comparevalues"))
            {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
                {
                    @Override
                    public void receive(Boolean compareData) throws
                        ValueException
                    {
                        XmlLoader.this.compareData = compareData;
                    }
                });
            }

            if (tag.equalsIgnoreCase("result"))
            {
                // Loader for the result element; it stores objects, exception and conformity
                // straight into the outer loader's fields.
                return new Xml.AbstractLoader()
                {
                    @Override
                    public Xml.Loader startChild(String tag)
                    {
                        if (tag.equalsIgnoreCase("objects"))
                        {
                            return DeviceIdXml.getXmlLoader(new Xml.Receiver<DeviceId>()
                            {
                                @Override
                                public void receive(DeviceId deviceId)
                                {
                                    XmlLoader.this.deviceId = deviceId;
                                }
                            });
                        }

                        if (tag.equalsIgnoreCase("exception"))
                        {
                            return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>()
                            {
                                @Override
                                public void receive(ModbusException exception)
                                {
                                    XmlLoader.this.exception = exception;
                                }
                            });
                        }

                        if (tag.equalsIgnoreCase("conformity"))
                        {
                            return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                            {
                                @Override
                                public void receive(Integer conformity)
                                {
                                    XmlLoader.this.conformity = conformity;
                                }
                            });
                        }

                        // Null tells the caller that the tag inside result is not recognised.
                        return null;
                    }
                };
            }

            // Null marks any other top-level tag as not recognised, as documented above.
            return null;
        }

        /** End object.
         * @param value PCDATA of element just ended
         */
        @Override
        public void end(String value) throws ValueException
        {
                // The command element may hold only child elements, not text of its own.
                if (! value.equals(""))
                    throw new ValueException("Value not allowed");

                if (name.equals(""))
                    throw new ValueException("<name> missing");

                if (isTester)
                {
                    // For example, a result holding an exception and objects ends with a new empty
                    // DeviceId, so the expectation only checks the exception; with compareData
                    // false the objects are likewise replaced, and a missing objects element
                    // yields an empty DeviceId rather than null.
                    if ((deviceId == null) || (exception != null) ||
                        (! compareData))
                    {
                        deviceId = new DeviceId();
                    }

                    // Applied after any replacement so the loaded conformity level survives even
                    // when the objects were dropped.
                    deviceId.setConformityLevel(conformity);

                    Command43 command = new Command43(name, description,
                        slaveId, code, objectId, exception, deviceId);

                    receiver.receive(command);
                }
                else
                {
                    // Non-tester load: any result children that were parsed are ignored and the
                    // command has no expected result.
                    Command43 command = new Command43(name, description,
                        slaveId, code, objectId);

                    receiver.receive(command);
                }
        }
    }
}
