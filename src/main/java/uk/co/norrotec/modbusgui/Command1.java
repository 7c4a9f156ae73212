/*
 * Models one Modbus read-coils request for a slave, start address and count, together with an
 * optional expected outcome and the outcome of the last run. send builds a ModbusMaster from the
 * current general settings, calls readCoils and stores in actualResult either the values read with
 * the response time, or the caught ModbusException. Result.matches then compares the expected
 * result with the actual one. save writes the command as XML children, and XmlLoader reads them
 * back, keeping an expected result only in tester mode.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BitArrayLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command1
    implements Command<Command1.Result>
{

    /**
     * Outcome of one read: the coil values, or the ModbusException that ended the read, plus the
     * response time. Because this is an inner class, each instance belongs to a Command1 object.
     * An expected result always records a response time of 0.
     */
    public class Result
        implements Command.Result
    {
        private final Value[] data;
        private final ModbusException exception;
        private final long responseTime;

        Result(Value[] data, ModbusException exception, long responseTime) {
            // Cloning means later writes to the caller's array, such as the buffer shared with the
            // model in send, do not change this result. A null data array throws
            // NullPointerException here.
            this.data = data.clone();
            this.exception = exception;
            this.responseTime = responseTime;
        }

        @Override
        public ModbusException getException() {
            return exception;
        }

        @Override
        public long getResponseTime() {
            return responseTime;
        }

        /**
         * Both accessors return a fresh copy, so callers cannot change the stored values.
         */
        public Value[] getActualData() {
            return data.clone();
        }

        public Value[] getExpectedData() {
            return data.clone();
        }

        /**
         * Meant to be called on the expected result, with the actual result as the argument. If an
         * exception is expected, only the two exceptions are compared and the data is ignored. If
         * none is expected, any actual exception fails the match; otherwise Numeric.matches
         * decides on the two value arrays.
         */
        @Override
        public boolean matches(final Command.Result r) {
            Result result = (Result) r;
            if (exception != null) {
                return exception.matches(result.exception);
            }
            if (result.exception != null) {
                return false;
            }
            if (!Numeric.matches(data, result.data)) {
                return false;
            }
            return true;
        }

        /**
         * Exact equality, used by Command1.equals. When the other result carries an exception,
         * only the exceptions are compared. Otherwise both results must lack one and their arrays
         * must be equal element by element.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            Result result = (Result) obj;
            if (result.exception != null) {
                return result.exception.equals(exception);
            }
            if (exception != null) {
                return false;
            }
            if (!Arrays.equals(result.data, data)) {
                return false;
            }
            return true;
        }

        /**
         * A constant hash stays consistent with equals, because equal results always get the same
         * code.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }

    /**
     * XML tag and display name for this command type, returned by getTag and getTypeName.
     */
    public static final String tag = "cmd_1";

    public static final String typeName = "1 Read Coils";

    private final String name;
    private final String description;
    private final int slaveId;
    private final int address;
    private final int count;
    /**
     * Set by send or setActualResult; null until the command has been run.
     */
    private Result actualResult;
    /**
     * Null for commands built without expectations; save and equals both handle that case.
     */
    private final Result expectedResult;

    /**
     * Tester constructor. data must be non-null, because Result clones it.
     */
    Command1(
        String name,
        String description,
        int slaveId,
        int address,
        int count,
        ModbusException exception,
        Value[] data)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        expectedResult = new Result(data, exception, 0);
        actualResult = null;
    }

    /**
     * Constructor for a command with no expected outcome.
     */
    Command1(String name, String description, int slaveId, int address, int count) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        expectedResult = null;
        actualResult = null;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public int getCount() {
        return count;
    }

    @Override
    public Result getActualResult() {
        return actualResult;
    }

    public void setActualResult(Result actualResult) {
        this.actualResult = actualResult;
    }

    @Override
    public Result getExpectedResult() {
        return expectedResult;
    }

    /**
     * Compares every configuration field and then the expected result. name and description must
     * be non-null, since equals is called on them; the loader defaults both to an empty string.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        Command1 command = (Command1) obj;
        if (!command.name.equals(name)) {
            return false;
        }
        if (!command.description.equals(description)) {
            return false;
        }
        if (command.slaveId != slaveId) {
            return false;
        }
        if (command.address != address) {
            return false;
        }
        if (command.count != count) {
            return false;
        }
        if (expectedResult == null) {
            return command.expectedResult == null;
        } else {
            return expectedResult.equals(command.expectedResult);
        }
    }

    /**
     * Leaves out expectedResult. Equal commands still hash alike, because equals compares the
     * expected result only after every hashed field has matched.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + description.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + count;
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void send(ModbusClient client, Settings settings)
        throws InterruptedException, IOException, ValueException
    {
        // Starts as count undefined int1 values, so count 8 gives 8 entries. The same array is
        // handed to the model below, and the Result constructor copies it once readCoils has
        // returned or failed.
        Value[] data = Numeric.Type.int1.createUndefArray(count);
        try {
            CommandDiscreteModbusModel model =
                new CommandDiscreteModbusModel(address, data);
            // The settings are read on each send, so changes made between runs take effect on the
            // next request.
            GeneralSettings generalSettings = settings.getGeneral();
            int maxPdu = generalSettings.getMaxPdu().getValue();
            boolean checkCountLimits = generalSettings.getCheckCountLimits().getValue();
            boolean strictChecking = generalSettings.getStrictChecking().getValue();
            boolean allowLongMessages =
                generalSettings.getAllowLongMessages().getValue();
            ModbusMaster master = new ModbusMaster(
                model,
                client,
                slaveId,
                maxPdu,
                checkCountLimits,
                strictChecking,
                allowLongMessages,
                false);
            master.readCoils(address, count);
            // Only a successful read takes its response time from the master. The failure path
            // below records 0 and keeps whatever the shared array holds at that moment.
            actualResult = new Result(data, null, master.getResponseTime());
        } catch (ModbusException e) {
            actualResult = new Result(data, e, 0);
        }
    }

    /**
     * Writes the configuration fields, then a result element only when an expected result exists;
     * XmlLoader reads the same child names. comparevalues is never written, so a reloaded command
     * uses the loader's default of true.
     */
    @Override
    public void save(final Xml.Saver saver)
        throws IOException
    {
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("count", count);
        if (expectedResult != null) {
            saver.startTag("result");
            saver.saveBitArrayValue("data", expectedResult.data);
            if (expectedResult.exception != null) {
                CommandResult.saveException(saver, expectedResult.exception);
            }
            saver.endTag("result");
        }
    }

    /**
     * Collects child values into fields while the XML is parsed, then builds the command in end.
     * The defaults (slave 1, address 0, count 1, comparison on) apply when a child is absent.
     */
    private static class XmlLoader
        extends AbstractLoader
    {

        private final Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private int address;
        private int count;
        private boolean compareData;
        private Value[] data;
        private ModbusException exception;

        XmlLoader(Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
            address = 0;
            count = 1;
            compareData = true;
            data = null;
            exception = null;
        }

        /**
         * Returns a loader for each recognised child tag, matched case-insensitively, and each
         * receiver stores the parsed value in this loader's fields. Integer children are bounded:
         * slave id 0..255, address and count 0..65535.
         */
        @Override
        public Loader startChild(final String tag) {
            if (tag.equalsIgnoreCase("name")) {
                return new StringLoader(
                    new Receiver<String>() {
                        @Override
                        public void receive(final String object)
                            throws ValueException
                        {
                            // An explicit empty name is rejected here; end catches a name tag that
                            // is missing altogether.
                            if (object.equals(""))
                            {
                                throw new ValueException("Name missing");
                            }
                            name = object;
                        }
                    });
            } else if (tag.equalsIgnoreCase("description")) {
                return new StringLoader(
                    new Receiver<String>() {
                        @Override
                        public void receive(final String object)
                            throws ValueException
                        {
                            description = object;
                        }
                        
                    });
            } else if (tag.equalsIgnoreCase("slaveid")) {
                return new Xml.IntegerLoader(
                    0,
                    255,
                    new Receiver<Integer>() {
                        @Override
                        public void receive(Integer i) {
                            slaveId = i;
                        }
                    });
            } else if (tag.equalsIgnoreCase("address")) {
                return new Xml.IntegerLoader(
                    0,
                    65535,
                    new Receiver<Integer>() {
                        @Override
                        public void receive(Integer i) {
                            address = i;
                        }
                    });
            } else if (tag.equalsIgnoreCase("count")) {
                return new Xml.IntegerLoader(
                    0,
                    65535,
                    new Receiver<Integer>() {
                        @Override
                        public void receive(Integer object) {
                            count = object;
                        }
                    });
            } else if (tag.equalsIgnoreCase("comparevalues")) {
                return new BooleanLoader(
                    new Receiver<Boolean>() {
                        @Override
                        public void receive(Boolean b)
                            throws ValueException
                        {
                            compareData = b;
                        }
                    });
            } else if (tag.equalsIgnoreCase("result")) {
                // Nested loader for the result element, which accepts data and exception children.
                return new AbstractLoader() {
                    @Override
                    public Loader startChild(String tag) {
                        if (tag.equalsIgnoreCase("data")) {
                            return new BitArrayLoader(
                                new Receiver<Value[]>() {
                                    @Override
                                    public void receive(
                                        Value[] object)
                                        throws ValueException
                                    {
                                        // Uses the same upper bound as count, so a valid data
                                        // array can match any accepted count.
                                        if (object.length > 65535) {
                                            throw new ValueException("Too many values (> 65535)");
                                        }
                                        data = object;
                                    }
                                });
                        } else if (tag.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(
                                new Xml.Receiver<ModbusException>() {
                                    @Override
                                    public void receive(ModbusException object) {
                                        exception = object;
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

        /**
         * Runs when the element closes: text content is refused, and a name is required.
         */
        @Override
        public void end(final String s)
            throws ValueException
        {
            if (!s.equals(""))
            {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            // In tester mode the loaded data is kept only when it is present, no exception is
            // expected and comparison is on. It must then have exactly count entries; for example,
            // count 8 with 7 values fails. In every other case data is replaced by count undefined
            // values, so the Result constructor always gets a non-null array.
            if (isTester) {
                if ((data != null) && (exception == null) && compareData) {
                    if (data.length != count) {
                        throw new ValueException("Number of data values does not match count");
                    }
                } else {
                    data = Numeric.Type.int1.createUndefArray(count);
                }
                Command command = new Command1(name, description, slaveId, address, count, exception, data);
                receiver.receive(command);
            } else {
                // Outside tester mode any result element is ignored, and the command has no
                // expected result.
                Command command = new Command1(name, description, slaveId, address, count);
                receiver.receive(command);
            }
        }
        
    }

    /**
     * Entry point for parsing a command element. isTester decides whether expectations from the
     * result element are kept.
     */
    public static Xml.Loader getXmlLoader(Receiver<Command> receiver, boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

}
