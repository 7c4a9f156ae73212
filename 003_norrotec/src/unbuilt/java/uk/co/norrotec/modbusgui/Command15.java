/*
 * Holds one Write Multiple Coils request: a name, slave ID, start address and coil values, plus an
 * optional expected result and the actual result of the last send. send builds a ModbusMaster from
 * the general settings over a model of the data, writes the coils, and records either NO_ERROR or
 * the caught ModbusException as the actual result. save writes the fields to XML. The nested
 * loader reads them back, checks each element, and passes a new command to a receiver when the
 * element ends. After construction, only the actual result ever changes.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Encapsulates all the information required to carry out an 0x0F (15) Write
 * Multiple Coils command.
 */
public class Command15 implements Command<CommandResult> {

    public static final String tag = "cmd_15";

    public static final String typeName = "15 Write Multiple Coils";

    private final String name;

    private final int slaveId;

    private final int address;

    /**
     * The array is copied in each constructor and in getData, so callers never hold the stored
     * array itself.
     */
    private final Value[] data;

    /**
     * Null until send completes or fails with a ModbusException.
     */
    private CommandResult actualResult;

    /**
     * Null for commands built without an expectation, which is what the non-tester constructor and
     * loader produce.
     */
    private final CommandResult expectedResult;

    /**
     * Tester constructor; the expected result is built from e by CommandResult.create.
     */
    Command15(final String name, final int slaveId, final int address, final Value[] data, final ModbusException e) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.data = data.clone();
        this.expectedResult = CommandResult.create(e);
        this.actualResult = null;
    }

    Command15(final String name, final int slaveId, final int address, final Value[] data) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.data = data.clone();
        this.expectedResult = null;
        this.actualResult = null;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public Value[] getData() {
        return data.clone();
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
     * Compares name, slave ID, address, each data element and the expected result. The actual
     * result is left out, so a command compares the same before and after it is sent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (o.getClass() != this.getClass()) {
            return false;
        }
        Command15 c = (Command15) o;
        if (!c.name.equals(name)) {
            return false;
        }
        if (c.slaveId != slaveId) {
            return false;
        }
        if (c.address != address) {
            return false;
        }
        if (!Arrays.equals(c.data, data)) {
            return false;
        }
        if (expectedResult == null) {
            return c.expectedResult == null;
        }
        return expectedResult.equals(c.expectedResult);
    }

    /**
     * Uses the same fields as equals except the expected result, which keeps equal commands
     * hashing equal. The result starts at 3 and is multiplied by 29 before each field is added.
     */
    @Override
    public int hashCode() {
        int result = 3;
        result = 29 * result + name.hashCode();
        result = 29 * result + slaveId;
        result = 29 * result + address;
        result = 29 * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public String toString() {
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

    @Override
    public void send(final ModbusClient client, final Settings settings)
            throws InterruptedException, IOException, ValueException {
        try {
            // Wraps the address and values in a model that the master uses as its coil data.
            final CommandDiscreteModbusModel modbusModel = new CommandDiscreteModbusModel(address, data);

            final GeneralSettings general = settings.getGeneral();
            final int maxPdu = general.getMaxPdu().getValue();
            final boolean enforceCountLimits = general.getEnforceCountLimits().getValue();
            final boolean strictChecking = general.getStrictChecking().getValue();
            final boolean allowLongMessages = general.getAllowLongMessages().getValue();
            // All protocol limits and checks come from the general settings at send time, not at
            // construction.
            final ModbusMaster modbusMaster = new ModbusMaster(modbusModel, client, slaveId, maxPdu, enforceCountLimits,
                    strictChecking, allowLongMessages);

            // The coil count is the length of the data array, starting at the stored address; for
            // example, 10 values at address 100 write coils 100 to 109.
            modbusMaster.writeCoils(address, data.length);

            actualResult = CommandResult.NO_ERROR;
        }
        catch (ModbusException e) {
            actualResult = CommandResult.create(e);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        // Written as a bit array, which the BitArrayLoader in the XML loader reads back.
        saver.saveBitArrayValue("data", data);

        // The result element is written only when an expectation exists, so non-tester commands
        // save without one.
        if (expectedResult != null) {
            saver.saveValue("result", expectedResult);
        }
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

    /**
     * Collects child element values in its fields, then builds the command in end().
     */
    private static class XmlLoader extends Xml.AbstractLoader {

        private final Xml.Receiver<Command> receiver;

        private final boolean isTester;

        private String name;

        private int slaveId;

        private int address;

        private Value[] data;

        private ModbusException exception;

        XmlLoader(final Xml.Receiver<Command> receiver, final boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;

            // Defaults used when an element is absent: slave ID 1 and address 0. The empty name
            // and null data are instead rejected by end().
            name = "";
            slaveId = 1;
            address = 0;
            data = null;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(final String tag) {
            if (tag.equals("name")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String s) throws ValueException {
                        // An empty name is refused here as well as in end().
                        if (s.equals("")) {
                            throw new ValueException("Name missing");
                        }
                        name = s;
                    }
                });
            }
            if (tag.equals("slaveid")) {
                return new Xml.IntegerLoader(0, 255, new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer i) {
                        slaveId = i;
                    }
                });
            }
            if (tag.equals("address")) {
                return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer i) {
                        address = i;
                    }
                });
            }
            if (tag.equals("data")) {
                return new Xml.BitArrayLoader(new Xml.Receiver<Value[]>() {
                    @Override
                    public void receive(Value[] ds) throws ValueException {
                        // Accepts 1 to 2040 values; for example, 2041 values throws "Too many
                        // values".
                        if (ds.length == 0) {
                            throw new ValueException("Values missing");
                        }
                        if (ds.length > 2040) {
                            throw new ValueException("Too many values (> 2040)");
                        }
                        data = ds;
                    }
                });
            }
            if (tag.equals("result")) {
                // Within a result element, only an exception child is read; its exception becomes
                // the expected one for tester commands.
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String tag) {
                        if (tag.equals("exception")) {
                            return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
                                @Override
                                public void receive(final ModbusException e) {
                                    exception = e;
                                }
                            });
                        }
                        return null;
                    }
                };
            }
            return null;
        }

        /**
         * ch is the element's own text, which must be empty. The name and data are required, but a
         * missing slaveid or address falls back to its default.
         */
        @Override
        public void end(String ch) throws ValueException {
            if (!ch.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            if (data == null) {
                throw new ValueException("<data> missing");
            }
            // Outside tester mode, any loaded exception is dropped and the command has no expected
            // result.
            if (isTester) {
                Command15 c = new Command15(name, slaveId, address, data, exception);
                receiver.receive(c);
            }
            else {
                Command15 c = new Command15(name, slaveId, address, data);
                receiver.receive(c);
            }
        }
    }
}
