package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Encapsulate a Modbus function code 23 Read/Write Multiple Holding Registers transaction.
 */
public class Command23
implements Command<Command23.Result> {
    /**
     * The XML file tag for a command 23 transaction.
     */
    public static final String tag = "cmd_23";

    /**
     * An end-user readable name given to this command (for example, "Inverter Write").
     */
    private final String name;

    /**
     * An end-user readable description of this command (for example, the purpose of the test).
     */
    private final String description;

    /**
     * The slave ID that this command is sent to (0-255).
     */
    private final int slaveId;

    /**
     * The Modbus address for the first register in the read operation.
     */
    private final int readAddress;

    /**
     * The number of registers in the read operation.
     */
    private final int readCount;

    /**
     * The Modbus address for the first register in the write operation.
     */
    private final int writeAddress;

    /**
     * The values for the registers to be written.
     */
    private final Numeric.Value[] writeData;

    /**
     * The format in which values are represented when converted to/from Modbus
     */
    private final Numeric.Type type;

    /**
     * The radix (base) for displaying values (8, 10, or 16).
     */
    private final int radix;

    /**
     * The actual result of the command when run as a test.
     */
    private Result actualResult;

    /**
     * The expected (desired) result of the command when run as a test.
     */
    private final Result expectedResult;

    /**
     * Encapsulate the result of this command.
     */
    public class Result implements Command.Result {
        private final Numeric.PatVal[] readData;
        private final ModbusException exception;
        private final long responseTime;

        /**
         * Construct a result.
         *
         * @param readData The values read, or the expected value patterns.
         * @param exception The result of the command, or null for a successful command.
         * @param responseTime The command's response time, in ms.
         */
        Result(Numeric.PatVal[] readData, ModbusException exception, long responseTime) {
            // The array is cloned so the result keeps its own array. Cloning keeps the runtime
            // component type, so the Value or Pattern casts in the getters still apply to the
            // copy. The elements themselves are shared, and a null array throws
            // NullPointerException.
            this.readData = readData.clone();
            this.exception = exception;
            this.responseTime = responseTime;
        }

        /**
         * Get the exception thrown by this transaction.
         *
         * @return The exception thrown by this transaction, or null.
         */
        @Override
        public ModbusException getException() {
            return exception;
        }

        /**
         * Get the elapsed time of the command.
         *
         * @return The elapsed time in milliseconds.
         */
        @Override
        public long getResponseTime() {
            return responseTime;
        }

        /**
         * Get the read data as actual measured values.
         *
         * @return The read data, as actual measured values.
         */
        public Numeric.Value[] getActualReadData() {
            // The cast succeeds only when the array passed to the constructor was created as a
            // Numeric.Value array, as for results built by send. Otherwise it throws
            // ClassCastException.
            return (Numeric.Value[]) readData;
        }

        /**
         * Get the read data as patterns.
         *
         * @return The read data as patterns.
         */
        public Numeric.Pattern[] getExpectedReadData() {
            // The cast succeeds only for results built from a Numeric.Pattern array, as the
            // expected result is.
            return (Numeric.Pattern[]) readData;
        }

        /**
         * Check whether an actual result matches this expected result.
         *
         * @param actual The actual result.
         * @return true if all actual values match their expected pattern.
         */
        @Override
        public boolean matches(Command.Result actual) {
            Result ar = (Result) actual;
            // This is called on the expected result. An expected exception decides the outcome by
            // itself, and the read data is not checked. If no exception is expected, any actual
            // exception is a mismatch.
            if (exception != null)
                return exception.matches(ar.exception);
            else if (ar.exception != null)
                return false;
            else
                return Numeric.matches((Numeric.Pattern[]) readData, (Numeric.Value[]) ar.readData);
        }

        /**
         * Check whether this result is equal to another.
         *
         * @param o The other result to be compared with.
         * @return true if the results are equal, false otherwise.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (o.getClass() != getClass()) return false;

            Result other = (Result) o;
            // When the other result holds an exception, only the exceptions are compared and the
            // read data is ignored.
            if (other.exception != null)
                return other.exception.equals(exception);
            else if (exception != null)
                return false;

            if (! Arrays.equals(other.readData, readData)) return false;

            return true;
        }

        /**
         * Calculate a hash code for this object.
         * 
         * @return The hash code (always 0).
         */
        @Override
        public int hashCode() {
            // A constant hash is consistent with every pair that equals accepts, including pairs
            // whose read data differs because an exception was present.
            int result = 0;
            return result;
        }
    }

    /**
     * Construct a generic read/write test command.
     *
     * @param name The user readable name for this command.
     * @param description The user readable description for this command.
     * @param slaveId The slave ID.
     * @param readAddress The start address of the read field.
     * @param readCount The number of values to read.
     * @param writeAddress The start address of the write field.
     * @param values The values to write.
     * @param type The Modbus representation of the read/write data.
     * @param radix The radix (base) for displaying values (8, 10, or 16).
     * @param exception The expected exception.
     * @param readPatterns The expected value pattern array.
     */
    Command23(String name, String description, int slaveId, int readAddress, int readCount, int writeAddress, Numeric.Value[] values, Numeric.Type type, int radix, ModbusException exception, Numeric.Pattern[] readPatterns) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.readAddress = readAddress;
        this.readCount = readCount;
        this.writeAddress = writeAddress;
        // The array is cloned so later changes to the caller's array do not alter this command.
        // The values inside it are shared.
        writeData = values.clone();
        this.type = type;
        this.radix = radix;
        // The expected result's response time is 0 and is not used by matches.
        this.expectedResult = new Result(readPatterns, exception, 0);
        this.actualResult = null;
    }

    /**
     * Construct a generic read/write command.
     *
     * @param name The user readable name for this command.
     * @param description The user readable description for this command.
     * @param slaveId The slave ID.
     * @param readAddress The start address of the read field.
     * @param readCount The number of values to read.
     * @param writeAddress The start address of the write field.
     * @param values The values to write.
     * @param type The Modbus representation of the read/write data.
     * @param radix The radix (base) for displaying values (8, 10, or 16).
     */
    Command23(String name, String description, int slaveId, int readAddress, int readCount, int writeAddress, Numeric.Value[] values, Numeric.Type type, int radix) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.readAddress = readAddress;
        this.readCount = readCount;
        this.writeAddress = writeAddress;
        writeData = values.clone();
        this.type = type;
        this.radix = radix;
        // A null expected result marks this as a plain command rather than a test.
        this.expectedResult = null;
        this.actualResult = null;
    }

    /**
     * Get the slave id of this command.
     *
     * @return The slave ID (0-255).
     */
    public int getSlaveId() {
        return slaveId;
    }

    /**
     * Get the start address for the read field of this command.
     *
     * @return The Modbus address of the first value to be read by this command.
     */
    public int getReadAddress() {
        return readAddress;
    }

    /**
     * Get the number of values to be read by this command.
     *
     * @return The number of values to be read by this command.
     */
    public int getReadCount() {
        return readCount;
    }

    /**
     * Get the start address for the write field of this command.
     *
     * @return The Modbus address of the first value to be written by this command.
     */
    public int getWriteAddress() {
        return writeAddress;
    }

    /**
     * Get the data chunks to be written by this command.
     *
     * @return An array of consecutively addressed data chunks to be written.
     */
    public Numeric.Value[] getWriteData() {
        // This returns the internal array, so changes made by the caller alter this command.
        return writeData;
    }

    /**
     * Get the Modbus read format of this command, such as int16.
     *
     * @return The Modbus read format of this command.
     */
    public Numeric.Type getType() {
        return type;
    }

    /**
     * Get the radix (base) for displaying values (8, 10, or 16).
     *
     * @return The radix.
     */
    public int getRadix() {
        return radix;
    }

    /**
     * Get the actual result from sending this command as a test.
     *
     * @return The actual result from sending this command as a test.  Returns null if the command
     * has not been sent as a test.
     */
    @Override
    public Result getActualResult() {
        return actualResult;
    }

    /**
     * Set the actual result when running this command as a test.
     *
     * @param result The actual result.
     */
    public void setActualResult(Result result) {
        actualResult = result;
    }

    /**
     * Get the expected result when running this command as a test.
     *
     * @return The expected result, or null if this command is not a test.
     */
    @Override
    public Result getExpectedResult() {
        return expectedResult;
    }

    /**
     * Check whether this command is the same as another one.
     *
     * @param o The other command.
     * @return true if the contents, except for actual results, are the same, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o.getClass() != getClass()) return false;

        Command23 other = (Command23) o;
        if (! other.name.equals(name)) return false;
        if (! other.description.equals(description)) return false;
        if (other.slaveId != slaveId) return false;
        if (other.readAddress != readAddress) return false;
        if (other.readCount != readCount) return false;
        if (other.writeAddress != writeAddress) return false;
        if (other.type != type) return false;
        if (other.radix != radix) return false;
        if (! Arrays.equals(other.writeData, writeData)) return false;

        // Actual results are left out of equality, so running a command as a test does not change
        // whether it equals another.
        if (expectedResult == null)
            return other.expectedResult == null;
        else
            return expectedResult.equals(other.expectedResult);
    }

    /**
     * Calculate a hash code for this command.
     *
     * @return The hash code.
     */
    @Override
    public int hashCode() {
        // The hash uses a multiplier of 29 and wraps on overflow. It covers the fields compared in
        // equals except the expected result, so equal commands always hash equally.
        int result = 3;
        result = 29 * result + name.hashCode();
        result = 29 * result + description.hashCode();
        result = 29 * result + slaveId;
        result = 29 * result + readAddress;
        result = 29 * result + readCount;
        result = 29 * result + writeAddress;
        result = 29 * result + type.hashCode();
        result = 29 * result + radix;
        result = 29 * result + Arrays.hashCode(writeData);
        return result;
    }

    /**
     * Get the human readable name of this command.
     *
     * @return The user readable name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Get the human readable description of this command.
     *
     * @return The user readable description.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Get the type name of this command.
     * 
     * @return The type name of this command.
     */
    @Override
    public String getTypeName() {
        return typeName;
    }

    /**
     * The type name of a command 23 transaction.
     */
    public static final String typeName = "23 Read/Write Multiple Holding Registers";

    /**
     * Get the XML file tag for this transaction.
     *
     * @return The XML file tag for this transaction.
     */
    @Override
    public String getTag() {
        return tag;
    }

    /**
     * Send this command to a slave.
     *
     * @throws InterruptedException
     * @throws IOException
     * @throws ValueException
     */
    @Override
    public void send(ModbusClient client, Settings settings)
    throws InterruptedException, IOException, ValueException {
      // The buffer is created before the try so the catch block can still store it. Registers that
      // receive no value stay undefined.
      Numeric.Value[] readBuffer = type.createUndefArray(readCount);
      try {
        // Settings are read on every send, so changes take effect from the next transaction.
        BigValueFlags bvf = settings.getBigValue().getValue();
        GeneralSettings general = settings.getGeneral();
        int maxPdu = general.getMaxPdu().getValue();
        boolean check = general.getCheckCountLimits().getValue();
        boolean strict = general.getStrictChecking().getValue();
        boolean longMsg = general.getAllowLongMessages().getValue();
        // The model holds readBuffer itself, not a copy, so values the master stores through
        // setValue during the transaction land in readBuffer, and write values are fetched from
        // writeData through getLongValue and getDoubleValue.
        ModbusMaster master = new ModbusMaster(new Model(readAddress, readBuffer, writeAddress, writeData, bvf), client, slaveId, maxPdu, check, strict, longMsg, false);
        master.readWriteRegisters(readAddress, readCount, writeAddress, writeData.length);
        actualResult = new Result(readBuffer, null, master.getResponseTime());
      }
      catch (ModbusException exception) {
        // On a Modbus exception, the result keeps whatever values were stored before the failure
        // and records a response time of 0. IOException, InterruptedException and ValueException
        // propagate and leave actualResult unchanged.
        actualResult = new Result(readBuffer, exception, 0);
      }
    }

    /**
     * Save this command to an XML file.
     *
     * @param xmlOut The file to which this command is to be saved.
     * @throws IOException
     */
    @Override
    public void save(Xml.Saver xmlOut)
    throws IOException {
        xmlOut.saveValue("name", name);
        xmlOut.saveValue("description", description);
        xmlOut.saveValue("slaveid", slaveId);
        xmlOut.saveValue("readaddress", readAddress);
        xmlOut.saveValue("readcount", readCount);
        xmlOut.saveValue("writeaddress", writeAddress);
        xmlOut.saveValue("type", type.toString());
        xmlOut.saveValue("radix", RadixSelector.convertRadix(radix));
        // Write data is always saved in decimal under dwritedata, whatever the display radix, so
        // reloading does not depend on the radix element.
        xmlOut.saveValue("dwritedata", writeData, 10);
        
        if (expectedResult != null) {
            xmlOut.startTag("result");
            // Expected patterns are likewise saved in decimal. The cast holds because the expected
            // result is always built from a Pattern array.
            xmlOut.saveValue("preaddata", (Numeric.Pattern[]) expectedResult.readData, 10);
            if (expectedResult.exception != null)
                CommandResult.saveException(xmlOut, expectedResult.exception);
            xmlOut.endTag("result");
        }
    }

    /**
     * Return an XML parser object that constructs instances of this transaction class.
     *
     * @param receiver Invoked when an instance of the transaction has been loaded.
     * @param readResult In test mode, whether the nested result elements are loaded.
     * @return The XML loader object, for the top element "cmd_23".
     */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean readResult) {
        return new XmlLoader(receiver, readResult);
    }

    /**
     * Provide an XML parser for the class that encapsulates a command 23.
     */
    private static class XmlLoader
    extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private int readAddress;
        private int readCount;
        private int writeAddress;
        private Numeric.Value[] writeData;
        private Numeric.Type type;
        private int radix;

        private boolean compareData;
        private Numeric.Pattern[] readData;
        private ModbusException exception;

        /**
         * Construct a parser for this transaction.
         *
         * @param receiver Invoked when a command object has been constructed.
         * @param isTester true to construct a test command with an expected result.
         */
        XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            // An empty name counts as missing, so a name element is required. The other fields
            // default to slave 1, int16, decimal, one register read, and address 0 for both read
            // and write.
            name = "";
            description = "";
            slaveId = 1;
            type = Numeric.Type.int16;
            radix = 10;
            compareData = true;
            readAddress = 0;
            readCount = 1;
            writeAddress = 0;
            writeData = null;
            readData = null;
            exception = null;
        }

        /**
         * Implement Xml.Loader.startChild().
         */
        @Override
        public Xml.Loader startChild(String tag) {
            if (tag.equalsIgnoreCase("name")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                        throws ValueException {
                            // An empty name is rejected here as well as in end.
                            if (value.equals(""))
                                throw new ValueException("Name missing");
                            name = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("description")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                        throws ValueException {
                            description = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("slaveid")) {
                return new Xml.IntegerLoader(
                    0, 255,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            slaveId = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("readaddress")) {
                return new Xml.IntegerLoader(
                    0, 65535,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            readAddress = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("readcount")) {
                return new Xml.IntegerLoader(
                    0, 65535,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            readCount = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("writeaddress")) {
                return new Xml.IntegerLoader(
                    0, 65535,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            writeAddress = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("type")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                        throws ValueException {
                            try {
                                // "discrete" is accepted as int1. Any other value must match a
                                // Numeric.Type constant name exactly, and an unknown name becomes
                                // a ValueException.
                                if (value.equals("discrete"))
                                    type = Numeric.Type.int1;
                                else
                                    type = Numeric.Type.valueOf(value);
                            }
                            catch(IllegalArgumentException exception) {
                                throw new ValueException(exception.getMessage());
                            }
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("radix")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                        throws ValueException {
                            // Any radix other than plain "10" switches the type to unsigned, with
                            // "10U" meaning unsigned decimal. This relies on the type element
                            // coming before the radix element, because a later type element would
                            // overwrite the unsigned type.
                            if (! value.equals("10")) {
                                if (value.equals("10U"))
                                    value = "10";
                                type = type.unsigned();
                            }
                            radix = RadixSelector.convertRadix(value);
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("dwritedata")) {
                // The type and radix are read when this element starts, so the type and radix
                // elements must come before any write data. The dwritedata tag is always decimal,
                // xwritedata is always hexadecimal, and writedata uses the radix loaded so far.
                return new Xml.NumericArrayLoader(
                    type,
                    10, false,
                    new Xml.Receiver<Numeric.Value[]>() {
                        @Override
                        public void receive(Numeric.Value[] values)
                        throws ValueException {
                            // The limit of 65535 matches the largest count and address the other
                            // elements accept.
                            if (values.length > 65535)
                                throw new ValueException("Too many values (> 65535)");
                            writeData = values;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("xwritedata")) {
                return new Xml.NumericArrayLoader(
                    type,
                    16, false,
                    new Xml.Receiver<Numeric.Value[]>() {
                        @Override
                        public void receive(Numeric.Value[] values)
                        throws ValueException {
                            if (values.length > 65535)
                                throw new ValueException("Too many values (> 65535)");
                            writeData = values;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("writedata")) {
                return new Xml.NumericArrayLoader(
                    type,
                    radix, false,
                    new Xml.Receiver<Numeric.Value[]>() {
                        @Override
                        public void receive(Numeric.Value[] values)
                        throws ValueException {
                            if (values.length > 65535)
                                throw new ValueException("Too many values (> 65535)");
                            writeData = values;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("comparevalues")) {
                return new Xml.BooleanLoader(
                    new Xml.Receiver<Boolean>() {
                        @Override
                        public void receive(Boolean value)
                        throws ValueException {
                            compareData = value;
                        }
                    }
                );
            }

            else if (tag.equalsIgnoreCase("result")) {
                // The result element holds only child elements. Unknown children return null.
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String tag) {
                        if (tag.equalsIgnoreCase("preaddata")) {
                            return new Xml.NumericPatternArrayLoader(
                                type,
                                10,
                                new Xml.Receiver<Numeric.Pattern[]>() {
                                    @Override
                                    public void receive(Numeric.Pattern[] values)
                                    throws ValueException {
                                        if (values.length > 65535)
                                            throw new ValueException("Too many values (> 65535)");
                                        readData = values;
                                    }
                                }
                            );
                        }

                        else if (tag.equalsIgnoreCase("dreaddata")) {
                            return new Xml.NumericArrayLoader(
                                type,
                                10, true,
                                new Xml.Receiver<Numeric.Value[]>() {
                                    @Override
                                    public void receive(Numeric.Value[] values)
                                    throws ValueException {
                                        if (values.length > 65535)
                                            throw new ValueException("Too many values (> 65535)");
                                        // Exact values are turned into patterns so they are stored
                                        // the same way as preaddata.
                                        readData = Numeric.createPatternArray(values);
                                    }
                                }
                            );
                        }

                        else if (tag.equalsIgnoreCase("xreaddata")) {
                            return new Xml.NumericArrayLoader(
                                type,
                                16, true,
                                new Xml.Receiver<Numeric.Value[]>() {
                                    @Override
                                    public void receive(Numeric.Value[] values)
                                    throws ValueException {
                                        if (values.length > 65535)
                                            throw new ValueException("Too many values (> 65535)");
                                        readData = Numeric.createPatternArray(values);
                                    }
                                }
                            );
                        }

                        else if (tag.equalsIgnoreCase("readdata")) {
                            return new Xml.NumericArrayLoader(
                                type,
                                radix, true,
                                new Xml.Receiver<Numeric.Value[]>() {
                                    @Override
                                    public void receive(Numeric.Value[] values)
                                    throws ValueException {
                                        if (values.length > 65535)
                                            throw new ValueException("Too many values (> 65535)");
                                        readData = Numeric.createPatternArray(values);
                                    }
                                }
                            );
                        }

                        else if (tag.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(
                                    new Xml.Receiver<ModbusException>() {
                                @Override
                                public void receive(ModbusException value) {
                                    exception = value;
                                }
                            });
                        }

                        else
                            return null;
                    }
                };
            }

            else
                return null;
        }

        /**
         * Implement Xml.Loader.end().
         */
        @Override
        public void end(String tag)
        throws ValueException {
            // The cmd_23 element may hold only child elements, so any text content is rejected.
            if (! tag.equals(""))
                throw new ValueException("Value not allowed");

            if (name.equals(""))
                throw new ValueException("<name> missing");
            // There is no default for write data, so one of the writedata forms is required.
            if (writeData == null)
                throw new ValueException("<writedata> missing");

            if (isTester) {
                // With no loaded read data, an expected exception, or comparevalues false, the
                // patterns are replaced by readCount empty patterns. The loaded data then plays no
                // part in matching.
                if (readData == null || exception != null || ! compareData) {
                    readData = type.createEmptyPatternArray(readCount);
                }
                else if (readData.length != readCount)
                    throw new ValueException("Inconsistent read count and data length");

                Command23 command = new Command23(name, description, slaveId, readAddress, readCount, writeAddress, writeData, type, radix, exception, readData);
                receiver.receive(command);
            }
            else {
                // In non-test mode, any loaded result elements are ignored.
                Command23 command = new Command23(name, description, slaveId, readAddress, readCount, writeAddress, writeData, type, radix);
                receiver.receive(command);
            }
        }
    }

    /**
     * Provide a private ModbusModel for this class that stores values to read and write, and
     * incorporates the BigValueFlags settings.
     */
    private class Model
    extends ModbusModel {
        private Numeric.Value[] readData;
        private Numeric.Value[] writeData;
        private int readAddress;
        private int writeAddress;

        /**
         * Create and initialise the model.
         *
         * @param readAddress The address of the first register to be read.
         * @param readData The values for the registers to be read.
         * @param writeAddress The address of the first register to be written.
         * @param writeData The values for the registers to be written.
         * @param bvf The big value settings.
         */
        Model(int readAddress, Numeric.Value[] readData, int writeAddress, Numeric.Value[] writeData, BigValueFlags bvf) {
            // Values are held in the arrays below, not in the superclass.
            super(bvf, null);
            this.readAddress = readAddress;
            this.readData = readData;
            this.writeAddress = writeAddress;
            this.writeData = writeData;
        }

        /**
         * Get the size of the value at an address, which is the size of the command's type.
         *
         * @param address The address.
         *
         * @return The value size.
         */
        @Override
        public int getValueSize(int address) {
            // Every address has the same value size, taken from the command's single type.
            return type.getSize();
        }

        /**
         * Map an address to the value offset in the array.
         *
         * @param address The address to be mapped to array offset.
         *
         * @param start The address of the first value.
         *
         * @param count The number of values in the array.
         *
         * @return The array index.
         *
         * @throws ModbusException If the address doesn't map to the array entries.
         */
        private int findAddress(int address, int start, int count)
        throws ModbusException {
            // The offset must be a whole number of values. For example, with an increment of 2 and
            // a start of 100, address 104 gives offset 4 and index 2, while address 103 gives
            // offset 3 and is reported as having no register.
            int offset = address - start;
            int size = getBigValueFlags().addressIncrement(type.getSize());

            if (offset % size != 0)
                Modbus.addressError(null, "No register at address " + address);

            // A negative offset that is a multiple of size, such as -2 with size 2, gives index
            // -1. That case is caught here rather than by the remainder test.
            int index = offset / size;
            if (index < 0 || index >= count)
                Modbus.addressError(null, "No register at address " + address);

            return index;
        }

        /**
         * Check whether a value is a floating point data type.
         *
         * @param address The address of the register.
         *
         * @return True if the command's type is floating point, false otherwise.
         */
        @Override
        public boolean isFloat(int address) {
            return type.isFloat();
        }

        /**
         * Check whether a value is signed number.
         *
         * @param address The address of the register.
         *
         * @return True if the value is signed, false if unsigned.
         *
         * @throws ModbusException
         */
        @Override
        public boolean isSigned(int address)
        throws ModbusException {
            return type.isSigned();
        }

        /**
         * Get the radix (base) for displaying values (8, 10, or 16).
         * 
         * @param address The address of the register.
         *
         * @return The radix.
         * @throws ModbusException
         */
        @Override
        public int getRadix(int address)
        throws ModbusException {
            return radix;
        }

        /**
         * Set a value at an address.
         *
         * @param address The address at which the value is to be set.
         *
         * @param value The value to be set.
         *
         * @throws ModbusException If the address is not in the read space.
         */
        @Override
        public void setValue(int address, long value)
        throws ModbusException {
            // Values arriving from the slave can go only into the read range, and the index is
            // checked against the read buffer's length.
            int index = findAddress(address, readAddress, readData.length);

            try {
                // A value that the type cannot represent is dropped, and the entry keeps its
                // previous value.
                readData[index] = type.createValue(value);
            }
            catch(ValueException exception) {
                // ignored: the value is left unset
            }
        }

        /**
         * Set a value at an address.
         *
         * @param address The address at which the value is to be set.
         *
         * @param value The value to be set.
         *
         * @throws ModbusException If the address is not in the read space.
         */
        @Override
        public void setValue(int address, double value)
        throws ModbusException {
            int index = findAddress(address, readAddress, readData.length);

            try {
                readData[index] = type.createValue(value);
            }
            catch(ValueException exception) {
                // ignored: the value is left unset
            }
        }

        /**
         * Get the value stored at an address.
         *
         * @param address The address whose value is to be read.
         *
         * @return The value at the given address, as a long.
         *
         * @throws ModbusException If the address is not in the write space.
         */
        @Override
        public long getLongValue(int address)
        throws ModbusException {
            // Values sent to the slave come only from the write range, with offsets checked
            // against the number of write values.
            int index = findAddress(address, writeAddress, writeData.length);
            return writeData[index].getLongValue();
        }

        /**
         * Get the value stored at an address.
         *
         * @param address The address whose value is to be read.
         *
         * @return The value at the given address, as a double.
         *
         * @throws ModbusException If the address is not in the write space.
         */
        @Override
        public double getDoubleValue(int address)
        throws ModbusException {
            int index = findAddress(address, writeAddress, writeData.length);
            return writeData[index].getDoubleValue();
        }
    }
}
