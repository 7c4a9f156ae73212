/*
 * Models a Modbus function 43 sub-function 14 read of device identification as a test command,
 * keeping the slave id, read code, object id, an optional expected result and the latest actual
 * result. send reads into a new DeviceId through readDeviceId and times the call with
 * System.nanoTime. It stores that DeviceId as the actual result, with either the elapsed
 * nanoseconds or the ModbusException. save writes the parameters, expected objects, conformity
 * level and exception under a result element. XmlLoader gathers these into fields and builds the
 * command when the element ends, setting the conformity level on the device id at that point.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command43 implements Command<Command43.Result>
{
    /**
     * One outcome: the device id read or expected, the Modbus exception if any, and the response
     * time, which is elapsed nanoseconds for a successful read and 0 otherwise.
     */
    public class Result implements Command.Result
    {
        private final DeviceId    deviceId;
        private final ModbusException exception;
        private final long            responseTime;

        Result(DeviceId deviceId, ModbusException exception, long responseTime)
        {
            // The DeviceId is kept by reference, so later changes to it show through this result
            // and through getDeviceId.
            this.deviceId = deviceId;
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

        public DeviceId getDeviceId()
        {
            return deviceId;
        } // getDeviceId

        /**
         * r must be a Command43.Result, or the cast throws ClassCastException. Here the other
         * result's exception or device id is the object whose matches is called, with this
         * result's value as the argument. If r holds an exception, that alone decides; if only
         * this one does, the results do not match; otherwise the device ids are compared.
         */
        @Override
        public boolean matches(Command.Result r)
        {
            Command43.Result res = (Command43.Result)r;
            if (res.exception != null)
                return res.exception.matches(exception);
            if (exception != null)
                return false;
            return res.deviceId.matches(deviceId);
        } // matches

        /**
         * An exception in the other result decides alone and the device ids are then ignored;
         * responseTime is never compared.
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
            Command43.Result r = (Command43.Result)o;
            if (r.exception != null)
                return r.exception.equals(this.exception);
            if (exception != null)
                return false;
            if (!r.deviceId.equals(deviceId))
                return false;
            return true;
        } // equals

        /**
         * A constant hash stays consistent with equals, which may ignore the device id, but it
         * puts every result in one hash bucket.
         */
        @Override
        public int hashCode()
        {
            return 0;
        } // hashCode
    } // class Result

    public static final String tag = "cmd_43";
    public static final String typeName = "43/14 Read Device Identification";
    private final String                name;
    private final String                description;
    private final int                   slaveId;
    private final int                   code;
    private final int                   objectId;
    /**
     * Null until send or setActualResult sets it.
     */
    private Command43.Result  actualResult;
    /**
     * Null for commands built without an expected result; equals and save check for this.
     */
    private final Command43.Result expectedResult;

    /**
     * expDevice is stored without copying, and the expected response time is 0.
     */
    Command43(String name, String description, int slaveId, int code, int objectId,
            ModbusException e, DeviceId expDevice)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.code = code;
        this.objectId = objectId;
        expectedResult = new Result(expDevice, e, 0);
        actualResult = null;
    } // constructor

    Command43(String name, String description, int slaveId, int code, int objectId)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.code = code;
        this.objectId = objectId;
        expectedResult = null;
        actualResult = null;
    } // constructor

    public int getSlaveId()
    {
        return slaveId;
    } // getSlaveId

    public int getCode()
    {
        return code;
    } // getCode

    public int getObjectId()
    {
        return objectId;
    } // getObjectId

    @Override
    public Result getActualResult()
    {
        return actualResult;
    } // getActualResult

    public void setActualResult(Result result)
    {
        actualResult = result;
    } // setActualResult

    @Override
    public Result getExpectedResult()
    {
        return expectedResult;
    } // getExpectedResult

    /**
     * Request parameters and the expected result decide equality, with both expected results
     * absent counting as equal; the actual result is ignored, so sending does not change equality.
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
        Command43 c = (Command43)o;
        if (!c.name.equals(name))
            return false;
        if (!c.description.equals(description))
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
    } // equals

    /**
     * Uses only the request parameters, so equal commands hash alike; after the first step the
     * seed 3 has become 87 plus the name's hash.
     */
    @Override
    public int hashCode()
    {
        int r = 3;
        r = 29 * r + name.hashCode();
        r = 29 * r + description.hashCode();
        r = 29 * r + slaveId;
        r = 29 * r + code;
        r = 29 * r + objectId;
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
        DeviceId result;
        boolean strict;
        long startTime, finishTime;

        // Created before the try so that a failed read can still store it, holding whatever
        // readDeviceId had filled in by then.
        result = new DeviceId();
        try
        {
            // The timer starts before the settings lookup, so the recorded nanoseconds cover that
            // lookup as well as the read.
            startTime = System.nanoTime();
            GeneralSettings general = userSettings.getGeneral();
            strict = general.getStrictChecking().getValue();
            result.readDeviceId(client, slaveId, code, objectId, strict);
            finishTime = System.nanoTime();
            actualResult = new Result(result, null, finishTime - startTime);
        }
        catch (ModbusException e)
        {
            // A failure records time 0; exceptions other than ModbusException pass to the caller
            // and leave the previous actual result in place.
            actualResult = new Result(result, e, 0);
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
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("code", code);
        saver.saveValue("objectid", objectId);
        if (expectedResult != null)
        {
            // The conformity level is written as its own value next to the objects, taken from the
            // expected device id, which must be non-null here; in tester mode the loader always
            // supplies one.
            saver.startTag("result");
            saver.startTag("objects");
            DeviceIdXml.save(saver, expectedResult.deviceId);
            saver.endTag("objects");
            saver.saveValue("conformity", expectedResult.deviceId.getConformityLevel());
            if (expectedResult.exception != null)
                CommandResult.saveException(saver, expectedResult.exception);
            saver.endTag("result");
        } // if result
    } // save

    /***
     * Returns object loader for a Command43
     * 
     * @param receiver Xml.Receiver that will receive the loaded object.
     * @param testResult Whether test result should be recorded or not.
     * @return Object loader for a Command43
     */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean testResult)
    {
        return new XmlLoader(receiver, testResult);
    } // getXmlLoader

    // --- Private classes ---------------------------------------------------

    private static class XmlLoader extends Xml.AbstractLoader
    {
        private final Xml.Receiver<Command> receiver;
        private final boolean                       isTester;
        private String                      name;
        private String                      description;
        private int                         slaveId;
        private int                         code;
        private int                         objectId;
        private boolean                     compareData;
        /**
         * Null until an objects element loads one.
         */
        private DeviceId                    deviceId;
        private ModbusException             exception;
        /**
         * Kept apart from deviceId because the objects element may be absent or may follow
         * conformity; end applies it.
         */
        private int                         conformity;

        /**
         * These defaults apply when an element is absent: slave 1, code 1, object 0, comparison
         * on, conformity 0.
         */
        XmlLoader(Xml.Receiver<Command> receiver, boolean testResult)
        {
            this.receiver = receiver;
            isTester = testResult;
            name = "";
            description = "";
            slaveId = 1;
            code = 1;
            objectId = 0;
            compareData = true;
            deviceId = null;
            exception = null;
            conformity = 0;
        } // constructor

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
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer slaveId)
                    {
                        XmlLoader.this.slaveId = slaveId;
                    } // receive

                });
            } // if slaveId
            // The code and the object id, like the slave id, are given the bounds 0 to 255.
            if (tag.equalsIgnoreCase("code"))
            {
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer code)
                    {
                        XmlLoader.this.code = code;
                    } // receive

                });
            } // if code
            if (tag.equalsIgnoreCase("objectid"))
            {
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                {
                    @Override
                    public void receive(Integer objectId)
                    {
                        XmlLoader.this.objectId = objectId;
                    } // receive

                });
            } // if objectId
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
            // Children of result fill deviceId, exception and conformity in any order, since none
            // of their receivers reads another field.
            if (tag.equalsIgnoreCase("result"))
            {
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
                                } // receive
                            });
                        } // if objects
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
                        if (tag.equalsIgnoreCase("conformity"))
                        {
                            return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>()
                            {
                                @Override
                                public void receive(Integer conformity)
                                {
                                    XmlLoader.this.conformity = conformity;
                                } // receive
                            });
                        } // if conformity
                        return null;
                    } // startChild
                };
            } // if result
            return null;
        } // startChild

        @Override
        public void end(String data) throws ValueException
        {
            // Text directly inside the element is rejected. A name is still required here because,
            // if the name element is absent, the name receiver never runs.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            if (isTester)
            {
                // A missing device id, an expected exception or comparevalues false all give a
                // fresh empty DeviceId, so no loaded objects are compared. The loaded conformity
                // level, 0 if absent, is still set on whichever id is used.
                if (deviceId == null || exception != null || !compareData)
                    deviceId = new DeviceId();
                deviceId.setConformityLevel(conformity);
                Command43 cmd = new Command43(name, description, slaveId, code,
                                            objectId, exception, deviceId);
                receiver.receive(cmd);
            }
            else
            {
                // Everything read under result is dropped, giving a command with no expected
                // result.
                Command43 cmd = new Command43(name, description, slaveId, code,
                        objectId);
                receiver.receive(cmd);
            } // if tester
        } // end
   } // inner class XmlLoader
} // class Command43
