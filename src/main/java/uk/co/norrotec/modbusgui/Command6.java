/*
 * Holds one Modbus function 6 request, write single holding register, along with its numeric type,
 * radix and value, its expected result and the last actual result. send wraps the type and value
 * in an inner model so a ModbusMaster can encode the register, then stores either the response
 * time or the ModbusException as the actual result. save writes the fields as XML children. The
 * nested loader rebuilds a command from those children, and the order of the children matters
 * because type, radix and value affect one another. equals and hashCode cover the definition
 * fields but not the actual result.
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

public class Command6 implements Command<CommandResult> {

    /**
     * Tag that identifies this command type; getTag returns it and Command6Panel reuses it.
     */
    public static final String tag = "cmd_6";

    public static final String typeName = "6 Write Single Holding Register";

    private final String name;

    private final String description;

    private final int slaveId;

    private final int address;

    private final Numeric.Type type;

    private final int radix;

    private final Numeric.Value value;

    /**
     * The only mutable state: replaced by send and setActualResult and left null until one of them
     * runs.
     */
    private CommandResult actualResult;

    private final CommandResult expectedResult;

    /**
     * Single-value model: every query returns this command's type, radix or value whatever ref is
     * asked for, so the master sees exactly one register value to write.
     */
    private class Model extends ModbusModel {

        Model(BigValueFlags bigValueFlags) {
            super(bigValueFlags, null);
        }

        @Override
        public int getValueSize(int ref) {
            // The value size comes from the type alone; ref is ignored.
            return type.getSize();
        }

        @Override
        public boolean isFloat(int ref) {
            return type.isFloat();
        }

        @Override
        public boolean isSigned(int ref) throws ModbusException {
            return type.isSigned();
        }

        @Override
        public int getRadix(int ref) throws ModbusException {
            return radix;
        }

        @Override
        public long getLongValue(int ref) {
            return value.getLongValue();
        }

        @Override
        public double getDoubleValue(int ref) {
            return value.getDoubleValue();
        }
    }

    /**
     * Tester constructor: the expected exception is wrapped in a CommandResult, so save writes a
     * result element for commands built this way.
     */
    Command6(String name, String description, int slaveId, int address,
            Type type, int radix, Value value, ModbusException expectedException) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.type = type;
        this.radix = radix;
        this.value = value;
        this.expectedResult = CommandResult.create(expectedException);
        this.actualResult = null;
    }

    /**
     * Non-tester constructor: expectedResult stays null, so save writes no result element.
     */
    Command6(String name, String description, int slaveId, int address,
            Type type, int radix, Value value) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.address = address;
        this.type = type;
        this.radix = radix;
        this.value = value;
        this.expectedResult = null;
        this.actualResult = null;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public Numeric.Type getType() {
        return type;
    }

    public int getRadix() {
        return radix;
    }

    public Numeric.Value getValue() {
        return value;
    }

    @Override
    public CommandResult getActualResult() {
        return actualResult;
    }

    public void setActualResult(CommandResult actualResult) {
        this.actualResult = actualResult;
    }

    @Override
    public CommandResult getExpectedResult() {
        return expectedResult;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (other.getClass() != getClass())
            return false;
        Command6 command = (Command6) other;
        // Fields are compared in turn and the first mismatch returns false; type is compared by
        // reference, and actualResult plays no part in equality.
        if (!command.name.equals(name))
            return false;
        if (!command.description.equals(description))
            return false;
        if (command.slaveId != slaveId)
            return false;
        if (command.address != address)
            return false;
        if (command.type != type)
            return false;
        if (command.radix != radix)
            return false;
        if (!command.value.equals(value))
            return false;
        // The null check on expectedResult lets tester and non-tester commands compare without a
        // NullPointerException; two nulls count as equal.
        if (expectedResult == null)
            return command.expectedResult == null;
        return expectedResult.equals(command.expectedResult);
    }

    @Override
    public int hashCode() {
        // Uses the standard multiply-by-29 chain over the same fields equals checks, except
        // expectedResult, so equal commands always get equal hashes.
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + description.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + type.hashCode();
        hash = 29 * hash + radix;
        hash = 29 * hash + value.hashCode();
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
            throws InterruptedException, IOException, ValueException {
        // Only a ModbusException is turned into a stored result; an InterruptedException,
        // IOException or ValueException propagates and leaves actualResult as it was.
        try {
            BigValueFlags bigValueFlags =
                    settings.getBigValue().getValue();
            GeneralSettings general = settings.getGeneral();
            // The PDU limit, count limits, strict checking and long-message options are all read
            // from the settings at send time, so later changes to the settings affect the next
            // send.
            int maxPduLength = general.getMaxPdu().getValue().intValue();
            boolean countLimits =
                    general.getCheckCountLimits().getValue();
            boolean strictChecking =
                    general.getStrictChecking().getValue();
            boolean allowLongMessages =
                    general.getAllowLongMessages().getValue();
            // A fresh model and master are built on every send; the master is bound to this
            // command's slave ID.
            Model model = new Model(bigValueFlags);
            ModbusMaster master =
                    new ModbusMaster(model, client, slaveId, maxPduLength,
                            countLimits, strictChecking, allowLongMessages, false);
            // The model supplies the value to write, so only the address is passed here.
            master.writeSingleRegister(address);
            // On success the actual result records the master's response time.
            actualResult = CommandResult.create(master.getResponseTime());
        } catch (ModbusException e) {
            // A Modbus failure becomes the actual result instead of an error, so tester mode can
            // compare it with expectedResult.
            actualResult = CommandResult.create(e);
        }
    }

    @Override
    public void save(Saver saver) throws IOException {
        // The element names here must match the tags in XmlLoader.startChild, or the saved file
        // will not load back.
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("type", type.toString());
        // The radix is written as text through RadixSelector.convertRadix, the reverse of the
        // conversion the loader applies when it reads it.
        saver.saveValue("radix", RadixSelector.convertRadix(radix));
        // The value is always written in base 10 under "dvalue", whatever radix is used for
        // display.
        saver.saveValue("dvalue", value, 10);
        // The result element is written only for commands that carry an expected result, that is,
        // those built in tester mode.
        if (expectedResult != null)
            saver.saveValue("result", expectedResult);
    }

    public static Loader getXmlLoader(Receiver<Command> receiver,
            boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

    /**
     * Collects child elements into its fields and builds the command in end; it holds the state
     * for one command element only.
     */
    private static class XmlLoader extends AbstractLoader {

        private final Receiver<Command> receiver;

        private final boolean isTester;

        private String name;

        private String description;

        private int slaveId;

        private int address;

        private Type type;

        private int radix;

        private Value value;

        private ModbusException exception;

        /**
         * Defaults apply to any element that is absent: slave 1, address 0, int16, radix 10; name
         * and value have no usable default and end rejects them if missing.
         */
        XmlLoader(Receiver<Command> receiver, boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
            address = 0;
            type = Numeric.Type.int16;
            radix = 10;
            value = null;
            exception = null;
        }

        @Override
        public Loader startChild(String tag) {
            // Tags are matched case-insensitively, and a repeated tag simply overwrites the
            // earlier value.
            if (tag.equalsIgnoreCase("name")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String text) throws ValueException {
                        // An empty name is rejected at once instead of being left for end to
                        // report.
                        if (text.equals(""))
                            throw new ValueException("Name missing");
                        name = text;
                    }
                });
            } else if (tag.equalsIgnoreCase("description")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String text) throws ValueException {
                        description = text;
                    }
                });
            } else if (tag.equalsIgnoreCase("slaveid")) {
                // Integer loaders enforce the same ranges as the panel fields: slave ID 0 to 255
                // and address 0 to 65535.
                return new IntegerLoader(0, 255, new Receiver<Integer>() {
                    @Override
                    public void receive(Integer value) {
                        slaveId = value;
                    }
                });
            } else if (tag.equalsIgnoreCase("address")) {
                return new IntegerLoader(0, 65535, new Receiver<Integer>() {
                    @Override
                    public void receive(Integer value) {
                        address = value;
                    }
                });
            } else if (tag.equalsIgnoreCase("type")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String text) throws ValueException {
                        try {
                            // "discrete" maps to int1; any other text must be an exact
                            // Numeric.Type constant name, and a failed lookup is reported as a
                            // ValueException.
                            if (text.equals("discrete"))
                                type = Numeric.Type.int1;
                            else
                                type = Numeric.Type.valueOf(text);
                        } catch (IllegalArgumentException e) {
                            throw new ValueException(e.getMessage());
                        }
                    }
                });
            } else if (tag.equalsIgnoreCase("radix")) {
                return new StringLoader(new Receiver<String>() {
                    @Override
                    public void receive(String text) throws ValueException {

                        // Any radix other than plain "10" makes the type
                        // unsigned; "10U" is unsigned decimal.

                        if (!text.equals("10")) {
                            if (text.equals("10U"))
                                text = "10";
                            type = type.unsigned();
                        }
                        // Because this step changes type, the type element has to come before
                        // radix; a type element that comes later replaces the unsigned type. For
                        // example, radix "16" makes the current type unsigned and sets the radix
                        // to whatever convertRadix returns for "16".
                        radix = RadixSelector.convertRadix(text);
                    }
                });
            } else if (tag.equalsIgnoreCase("dvalue")) {
                // The loader captures type when the element starts, so the value is parsed with
                // the type from any earlier type and radix elements, or int16 if there were none.
                return new NumericLoader(type, 10, false, new Receiver<Value>() {
                    @Override
                    public void receive(Value val) throws ValueException {
                        value = val;
                    }
                });
            } else if (tag.equalsIgnoreCase("xvalue")) {
                // "xvalue" is parsed in base 16 and "dvalue" in base 10, whatever the radix field
                // holds.
                return new NumericLoader(type, 16, false, new Receiver<Value>() {
                    @Override
                    public void receive(Value val) throws ValueException {
                        value = val;
                    }
                });
            } else if (tag.equalsIgnoreCase("value")) {
                // "value" is parsed with whatever radix has been loaded by this point, so the
                // radix element needs to come first.
                return new NumericLoader(type, radix, false, new Receiver<Value>() {
                    @Override
                    public void receive(Value val) throws ValueException {
                        value = val;
                    }
                });
            } else if (tag.equalsIgnoreCase("result")) {
                // Only an exception child inside result is read; any other child tag returns null.
                return new AbstractLoader() {
                    @Override
                    public Loader startChild(String tag) {
                        if (tag.equalsIgnoreCase("exception"))
                            return CommandResult.getExceptionLoader(
                                    new Receiver<ModbusException>() {
                                        @Override
                                        public void receive(
                                                ModbusException value) {
                                            exception = value;
                                        }
                                    });
                        else
                            return null;
                    }
                };
            }
            // Any unrecognised tag also returns null.
            return null;
        }

        @Override
        public void end(String value) throws ValueException {
            // The command element must have no text of its own, and it must have supplied a
            // non-empty name and a value.
            if (!value.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            if (this.value == null)
                throw new ValueException("<value> missing");

            // Only tester mode passes the loaded exception on; otherwise it is dropped and the
            // command has no expected result.
            if (isTester) {
                Command6 command = new Command6(name, description, slaveId,
                        address, type, radix, this.value, exception);
                receiver.receive(command);
            } else {
                Command6 command = new Command6(name, description, slaveId,
                        address, type, radix, this.value);
                receiver.receive(command);
            }
        }
    }

}
