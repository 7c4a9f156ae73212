/*
 * Represents one Modbus mask write register command. It holds the target slave, the register
 * address, a numeric type, a display radix and two masks. send builds a ModbusMaster from the
 * current settings, issues the write and records the outcome as the actual result. Commands are
 * built either by the panel through the package-private constructors or by XmlLoader, which
 * gathers child elements into its own fields and creates the command when the enclosing element
 * ends. save writes the same child tags that XmlLoader reads, so the two must stay in step.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.NumericLoader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command22 implements Command<CommandResult> {

    private final String name;

    private final int slaveId;

    private final int address;

    private final Type type;

    /**
     * Base used to show and save both masks; save writes the masks in this base and the loader
     * parses them with the radix read before them.
     */
    private final int radix;

    /**
     * Bits to set, typed by the type field; send passes it on as a long.
     */
    private final Value orMask;

    /**
     * Bits to keep, typed by the type field; send passes it on as a long.
     */
    private final Value andMask;

    /** Actual result of command */
    private CommandResult actualResult;

    /**
     * Expected result of command. Only valid for testers. May be {@code null}
     * for runners.
     */
    private final CommandResult expectedResult;

    /** XML tag */
    public static final String tag = "cmd_22";

    /** Type name */
    public static final String typeName = "22 Mask Write Holding Register";

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public Type getType() {
        return type;
    }

    public int getRadix() {
        return radix;
    }

    public Value getOrMask() {
        return orMask;
    }

    public Value getAndMask() {
        return andMask;
    }

    @Override
    public CommandResult getActualResult() {
        return actualResult;
    }

    @Override
    public CommandResult getExpectedResult() {
        return expectedResult;
    }

    /**
     * Compares every configuration field and the expected result but not actualResult, so a
     * command that has been sent still equals an unsent copy with the same settings.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        final Command22 other = (Command22)obj;
        // name is dereferenced on both sides, so a null name throws NullPointerException here
        // rather than returning false.
        if (!other.name.equals(name)) {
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
        if (!other.orMask.equals(this.orMask)) {
            return false;
        }
        if (!other.andMask.equals(this.andMask)) {
            return false;
        }
        if (this.expectedResult == null) {
            return other.expectedResult == null;
        }
        return this.expectedResult.equals(other.expectedResult);
    }

    /**
     * Leaves out expectedResult and actualResult, which is allowed because objects that are equal
     * still produce equal hashes; name, type and both masks must be non-null or hashing throws.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + type.hashCode();
        hash = 29 * hash + radix;
        hash = 29 * hash + orMask.hashCode();
        hash = 29 * hash + andMask.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // The command name is what lists and menus show.
        return name;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    /**
     * Creates a mask write register command.
     * 
     * @param name
     *            name of command
     * @param slaveId
     *            slave identifier
     * @param address
     *            address of register
     * @param type
     *            data type
     * @param radix
     *            base for display
     * @param orMask
     *            or mask
     * @param andMask
     *            and mask
     * @param exception
     *            expected exception, or {@code null}
     */
    Command22(String name, int slaveId, int address, Type type, int radix,
            Value orMask, Value andMask, ModbusException exception) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.type = type;
        this.radix = radix;
        this.orMask = orMask;
        this.andMask = andMask;
        // The expected result is built from the exception argument, whatever it is; the actual
        // result stays empty until send runs.
        expectedResult = CommandResult.create(exception);
        actualResult = null;
    }

    /**
     * Creates a mask write register command.
     * 
     * @param name
     *            name of command
     * @param slaveId
     *            slave identifier
     * @param address
     *            address of register
     * @param type
     *            data type
     * @param radix
     *            base for display
     * @param orMask
     *            or mask
     * @param andMask
     *            and mask
     */
    Command22(String name, int slaveId, int address, Type type, int radix,
            Value orMask, Value andMask) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.type = type;
        this.radix = radix;
        this.orMask = orMask;
        this.andMask = andMask;
        // Runner commands carry no expected result, which is why equals and save both handle a
        // null here.
        expectedResult = null;
        actualResult = null;
    }

    /**
     * A new master is built on every call, so settings changes take effect on the next send
     * without rebuilding the command.
     */
    @Override
    public void send(ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException {
        ModbusMaster master;

        try {
            BigValueFlags rf = settings.getBigValue().getValue();
            GeneralSettings genSettings = settings.getGeneral();
            int maxPdu = genSettings.getMaxPdu().getValue();
            boolean enforceCountLimits = genSettings.getEnforceCountLimits()
                    .getValue();
            boolean strictChecking = genSettings.getStrictChecking().getValue();
            boolean allowLongMessages = genSettings.getAllowLongMessages()
                    .getValue();
            // The model reports the type's size for every address, so the master treats the
            // register as holding one value of the command's type.
            master = new ModbusMaster(new Model(type.getSize(), rf), client,
                    slaveId, maxPdu, enforceCountLimits, strictChecking,
                    allowLongMessages);
            // The master takes the and mask first and the or mask second, the reverse of this
            // class's constructor order.
            master.maskWriteRegister(address, andMask.getLongValue(),
                    orMask.getLongValue());
            actualResult = CommandResult.NO_ERROR;
        } catch (ModbusException ex) {
            actualResult = CommandResult.create(ex);
        }
    }

    @Override
    public void save(Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("type", type.toString());
        // The radix is stored as the selector's text form, which the loader turns back with
        // convertRadix(String).
        saver.saveValue("radix", RadixSelector.convertRadix(radix));
        // Both masks are written in the command's radix, after type and radix, so a loader that
        // reads in document order knows how to parse them.
        saver.saveValue("ormask", orMask, radix);
        saver.saveValue("andmask", andMask, radix);
        // Runner commands have no expected result, so their saved form has no result element.
        if (expectedResult != null) {
            saver.saveValue("result", expectedResult);
        }
    }

    /**
     * Returns a loader for an XML input stream.
     * 
     * @param receiver
     *            receives the command read
     * @param isTester
     *            {@code true} if working in tester mode
     * @return loader
     */
    public static Loader getXmlLoader(Receiver<Command> receiver,
            boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

    /**
     * ModbusModel to use for communications.
     */
    private static class Model extends ModbusModel {

        /**
         * Size of every value, taken from the command's numeric type when send builds the model.
         */
        private final int size;

        Model(int size, BigValueFlags rf) {
            super(rf, null);
            this.size = size;
        }

        @Override
        public int getValueSize(int address) {
            return size;
        }
    }

    /**
     * XML loader for mask write register commands.
     */
    private static class XmlLoader extends AbstractLoader {

        /**
         * Holds values from child elements until end builds the command. The defaults are slave 1,
         * address 0, type int16 and radix 10; both masks start null so end can tell when they are
         * missing.
         */
        private final Receiver<Command> receiver;

        private final boolean isTester;

        private String name;

        private int slaveId;

        private int address;

        private Type type;

        private int radix;

        private Value orMask;

        private Value andMask;

        /**
         * Stays null unless a result element with an exception child was read; it is ignored in
         * runner mode.
         */
        private ModbusException exception;

        /**
         * Creates a new mask write register command loader.
         * 
         * @param receiver
         *            receives the command read
         * @param isTester
         *            {@code true} if working in tester mode
         */
        XmlLoader(Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            slaveId = 1;
            address = 0;
            type = Type.int16;
            radix = 10;
            orMask = null;
            andMask = null;
            exception = null;
        }

        @Override
        public Loader startChild(String childTag) {
            if (childTag.equals("name")) {
                return new StringLoader(new Receiver<String>() {

                    @Override
                    public void receive(String value) throws ValueException {
                        // An empty name is rejected here as well as in end, which also catches a
                        // document with no name element.
                        if (value.equals("")) {
                            throw new ValueException("Name missing");
                        }
                        name = value;
                    }
                });
            } else if (childTag.equals("slaveid")) {
                // Slave IDs outside 0 to 255 are rejected by the integer loader.
                return new IntegerLoader(0, 255, new Receiver<Integer>() {

                    @Override
                    public void receive(Integer value) {
                        slaveId = value;
                    }
                });
            } else if (childTag.equals("address")) {
                // Register addresses are limited to the 16-bit range 0 to 65535.
                return new IntegerLoader(0, 65535, new Receiver<Integer>() {

                    @Override
                    public void receive(Integer value) {
                        address = value;
                    }
                });
            } else if (childTag.equals("type")) {
                return new StringLoader(new Receiver<String>() {

                    @Override
                    public void receive(String value) throws ValueException {
                        try {
                            // The name "discrete" maps to the one-bit type. Any other name must
                            // match a Type constant exactly.
                            if (value.equals("discrete")) {
                                type = Type.int1;
                            } else {
                                type = Type.valueOf(value);
                                // Floating-point types are refused because masks need bit
                                // patterns. This ValueException passes straight through the catch
                                // below.
                                if (type.isFloat()) {
                                    throw new ValueException("Invalid type");
                                }
                            }
                        } catch (IllegalArgumentException ex) {
                            throw new ValueException(ex.getMessage());
                        }
                    }
                });
            } else if (childTag.equals("radix")) {
                return new StringLoader(new Receiver<String>() {

                    @Override
                    public void receive(String value) throws ValueException {
                        radix = RadixSelector.convertRadix(value);
                        // convertRadix signals an unrecognized name with a negative result.
                        if (radix < 0) {
                            throw new ValueException(
                                    "Unrecognized radix: " + value);
                        }
                    }
                });
            } else if (childTag.equals("ormask")) {
                // The type and radix are captured when this child starts, so type and radix
                // elements must come before the masks. Otherwise the mask is parsed as int16 in
                // base 10.
                return new NumericLoader(type, radix, false,
                        new Receiver<Numeric.Value>() {

                            @Override
                            public void receive(Value value)
                                    throws ValueException {
                                orMask = value;
                            }
                        });
            } else if (childTag.equals("andmask")) {
                return new NumericLoader(type, radix, false,
                        new Receiver<Numeric.Value>() {

                            @Override
                            public void receive(Value value)
                                    throws ValueException {
                                andMask = value;
                            }
                        });
            } else if (childTag.equals("result")) {
                // Inside result only an exception child is understood; any other child gets null
                // back, like unknown tags at the top level.
                return new AbstractLoader() {

                    @Override
                    public Loader startChild(String childTag) {
                        if (childTag.equals("exception")) {
                            return CommandResult
                                    .getExceptionLoader(new Receiver<ModbusException>() {

                                        @Override
                                        public void receive(
                                                ModbusException value) {
                                            exception = value;
                                        }
                                    });
                        }
                        return null;
                    }
                };
            } else {
                return null;
            }
        }

        @Override
        public void end(String value) throws ValueException {
            if (!value.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            if (orMask == null) {
                throw new ValueException("<ormask> missing");
            }
            if (andMask == null) {
                throw new ValueException("<andmask> missing");
            }
            // Tester mode keeps the loaded exception as the expected result. Runner mode drops it
            // and builds a command with no expected result.
            if (isTester) {
                Command22 command = new Command22(name, slaveId, address, type,
                        radix, orMask, andMask, exception);
                receiver.receive(command);
            } else {
                Command22 command = new Command22(name, slaveId, address, type,
                        radix, orMask, andMask);
                receiver.receive(command);
            }
        }
    }
}
