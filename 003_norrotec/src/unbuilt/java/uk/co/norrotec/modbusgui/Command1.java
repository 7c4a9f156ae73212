/*
 * Defines a saved test command that sends Modbus Function 1 (Read Coils) for one slave, start
 * address and coil count, and records the reply so it can be checked against an expected reply. A
 * command is built either by XML loading or directly, with or without an expected result. `send`
 * reads the coils through a `ModbusMaster` and stores a fresh actual result; `Result.matches` then
 * compares that actual result with the expected one. `save` and the nested `XmlLoader` use the
 * same tag names, so a saved command loads back with the same fields.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command for Function 1 (Read Coils).
 *
 * @see ModbusMaster#readCoils
 */
public class Command1 implements Command<Command1.Result> {
    /** The command tag */
    static public final String tag = "cmd_1";
    /** The type */
    static public final String typeName = "1 Read Coils";
    
    /**
     * Returned by `toString` and compared in `equals`; the loader refuses to build a command while
     * it is empty.
     */
    private final String name;
    private final int slaveId;
    private final int address;
    private final int count;
    /**
     * Null until the first `send`, then replaced by every later send that ends normally or with a
     * `ModbusException`.
     */
    private Command1.Result actualResult;
    /**
     * Null when the four-argument constructor is used, which is the non-tester loader path.
     */
    private final Command1.Result expectedResult;
    
    /** Result of a Read Coils command: the coil values or an exception */
    public class Result implements Command.Result {
        /**
         * Private copy of the coil values, filled from a clone and handed out only as clones, so
         * callers cannot change it.
         */
        private final Numeric.Value[] data;
        private final ModbusException exception;
        
        /**
         * `values` must not be null because it is cloned here. Cloning decouples the result from
         * the caller's array, including the array `send` passes to the model.
         */
        Result(Numeric.Value[] values, ModbusException exception) {
            data = values.clone();
            this.exception = exception;
        }
        
        /** Get the exception, null if none */
        @Override
        public ModbusException getException() {
            return exception;
        }
        
        /** Get a copy of the coil values */
        public Numeric.Value[] getData() {
            return data.clone();
        }
        
        /** Check whether this result matches the given expected result */
        @Override
        public boolean matches(Command.Result result) {
            // `result` is the expected result and `this` is the actual one; a result of another
            // class fails this cast. If an exception is expected, only the exceptions are compared
            // and the coil data is ignored. Otherwise the actual result must carry no exception
            // and its data must satisfy `Numeric.matches`.
            Command1.Result other = (Command1.Result)result;
            if (other.exception != null)
                return other.exception.matches(exception);
            if (exception != null)
                return false;
            if (!Numeric.matches(other.data, data))
                return false;
            return true;
        }
        
        /** Check another object for equality */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (o.getClass() != getClass())
                return false;
            
            // Same shape as `matches`, but it uses `equals` on the exception and element-wise
            // `Arrays.equals` on the data.
            Command1.Result other = (Command1.Result)o;
            if (other.exception != null)
                return other.exception.equals(exception);
            if (exception != null)
                return false;
            if (!Arrays.equals(other.data, data))
                return false;
            return true;
        }
        
        /** Get the hash code */
        @Override
        public int hashCode() {
            // A constant hash agrees with `equals` for any two results, at the cost of putting
            // every result in one hash bucket.
            return 0;
        }
    }
    
    /**
     * Create a new command with a name, a slave id, a read address, a
     * count, an expected exception, which may be null, and expected values.
     */
    Command1(String name, int slaveId, int address, int count, 
             ModbusException e, Numeric.Value[] values) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        // The expectation keeps its own copy of `values`, so later edits to the caller's array do
        // not alter it.
        expectedResult = new Command1.Result(values, e);
        actualResult = null;
    }
    
    /**
     * Create a new command with a name, a slave id, a read address and
     * a count.  No expected result is set.
     */
    Command1(String name, int slaveId, int address, int count) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        expectedResult = null;
        actualResult = null;
    }
    
    /** Get the slave id */
    public int getSlaveId() {
        return slaveId;
    }
    
    /** Get the start address */
    public int getAddress() {
        return address;
    }
    
    /** Get the count */
    public int getCount() {
        return count;
    }
    
    /** Get the result of the previous send, null if not yet sent */
    @Override
    public Command1.Result getActualResult() {
        return actualResult;
    }

    /** Get the expected result, null if none */
    @Override
    public Command1.Result getExpectedResult() {
        return expectedResult;
    }
    
    /** Check another object for equality */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (o.getClass() != getClass())
            return false;
            
        Command1 command = (Command1)o;
        if (!command.name.equals(name))
            return false;
        if (command.slaveId != slaveId)
            return false;
        if (command.address != address)
            return false;
        if (command.count != count)
            return false;
        // A command with no expected result equals only another command with none.
        if (expectedResult == null)
            return command.expectedResult == null;
        return expectedResult.equals(command.expectedResult);
    }

    /** Get the hash code */
    @Override
    public int hashCode() {
        // Mixes the four plain fields with prime 29, and int overflow simply wraps. Example:
        // slaveId 1, address 0, count 1 and name hash h give (((3·29+h)·29+1)·29+0)·29+1.
        // `expectedResult` is left out, which still agrees with `equals` because equal commands
        // share all four fields.
        final int prime = 29;
        int result = 3;
        result = prime * result + name.hashCode();
        result = prime * result + slaveId;
        result = prime * result + address;
        result = prime * result + count;
        return result;
    }

    /** Get the command name */
    @Override
    public String toString() {
        return name;
    }
    
    /** Get the type name */
    @Override
    public String getTypeName() {
        return typeName;
    }    

    /** Get the xml tag name */
    @Override
    public String getTag() {
        return tag;
    }
    
    /** Send the command */
    @Override
    public void send(ModbusClient client, Settings settings) 
        throws InterruptedException, IOException, ValueException {
        
        // Starts as `count` undefined one-bit values, so any coil the read does not store stays
        // undefined in the result.
        Numeric.Value[] values = Numeric.Type.int1.createUndefArray(count);
        try {
            // The model is built over the same `values` array that is later copied into the
            // result, so values stored through the model during `readCoils` end up in the result.
            CommandDiscreteModbusModel model =
                new CommandDiscreteModbusModel(address, values);
            // The settings are read on every send, so a change to them applies from the next send
            // onward.
            GeneralSettings generalSettings = settings.getGeneral();
            int maxPdu = generalSettings.getMaxPdu().getValue();
            boolean enforceCountLimits =
                generalSettings.getEnforceCountLimits().getValue();
            boolean strictChecking =
                generalSettings.getStrictChecking().getValue();
            boolean allowLongMessages =
                generalSettings.getAllowLongMessages().getValue();
            ModbusMaster master = new ModbusMaster(model, client, slaveId,
                                                   maxPdu, enforceCountLimits,
                                                   strictChecking, 
                                                   allowLongMessages);
            master.readCoils(address, count);
            // Cloned at this point, so later changes to `values` do not affect the stored result.
            actualResult = new Command1.Result(values, null);
        }
        catch (ModbusException e) {
            // A Modbus error is recorded as the actual result rather than thrown. An
            // `IOException`, `InterruptedException` or `ValueException` propagates instead and
            // leaves the previous `actualResult` in place.
            actualResult = new Command1.Result(values, e);
        }
    }
    
    /** Save the command as XML */
    @Override
    public void save(Xml.Saver saver) throws IOException {
        // Writes the same child tags that `XmlLoader.startChild` accepts; the result block appears
        // only when an expected result exists.
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("count", count);
        if (expectedResult != null) {
            saver.startTag("result");
            // The data is written even when an exception is also saved. On load, the tester path
            // discards it in that case.
            saver.saveBitArrayValue("data", expectedResult.data);
            if (expectedResult.exception != null) {
                CommandResult.saveException(saver, expectedResult.exception);
            }
            saver.endTag("result");
        }
    }
    
    /** Get the XML loader for this class */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver,
                                          boolean isTester) {
        return new XmlLoader(receiver, isTester);
    } 
    
    /**
     * Collects child element values into its fields as they are parsed, then builds and delivers
     * one `Command1` in `end`.
     */
    private static class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private int slaveId;
        private int address;
        private int count;
        private boolean compareData;
        private Numeric.Value[] data;
        private ModbusException exception;
		
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
		    super();
			this.receiver = receiver;
            this.isTester = isTester;
            
            // These defaults apply for any tag that is absent. An absent `<name>` is still
            // rejected in `end`.
            name = "";
            slaveId = 1;
            address = 0;
            count = 1;
            compareData = true;
            data = null;
            exception = null;
        }
		
        @Override
        public Xml.Loader startChild(String tag) {
            Xml.Loader subLoader = null;
            
            if (tag.equals("name")) {
                subLoader =
                    new Xml.StringLoader(new Xml.Receiver<String>() {
                        @Override
                        public void receive(String input)
                            throws ValueException {
                            
                            if (input.equals("")) {
                                throw new ValueException("Name missing");
                            }
                            name = input;
                        }
                    });                                
            }
            else if (tag.equals("slaveid")) {
                // Slave id is accepted only within 1..255, and the coil count only within 1..2040.
                subLoader =
                    new Xml.IntegerLoader(1, 255,
                                          new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer input) {
                            slaveId = input;
                        }
                    });                                
            }
            else if (tag.equals("address")) {
                subLoader =
                    new Xml.IntegerLoader(0, 0xffff,
                                          new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer input) {
                            address = input;
                        }
                    });                                
            }
            else if (tag.equals("count")) {
                subLoader =
                    new Xml.IntegerLoader(1, 2040,
                                          new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer input) {
                            count = input;
                        }
                    });                                
            }
            else if (tag.equals("comparevalues")) {
                subLoader =
                    new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                        @Override
                        public void receive(Boolean input)
                            throws ValueException {
                            
                            compareData = input;
                        }
                    });                                
            }
            else if (tag.equals("result")) {
                // Nested loader for `<result>`. Its receivers write straight into the enclosing
                // loader's `data` and `exception` fields.
                subLoader = new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String tag) {
                        Xml.Loader subLoader = null;
                        
                        if (tag.equals("data")) {
                            subLoader =
                                new Xml.BitArrayLoader(
                                    new Xml.Receiver<Numeric.Value[]>() {
                                        @Override
                                        public void receive(Numeric.Value[] list)
                                            throws ValueException {
                                        
                                            // Expected data must hold 1..2040 values, the same
                                            // bound as `<count>`.
                                            if (list.length == 0) {
                                                throw new ValueException(
                                                        "Values missing");
                                            }
                                            if (list.length > 2040) {
                                                throw new ValueException(
                                                        "Too many values (> 2040)");
                                            }
                                            data = list;
                                        }
                                    });
                        }
                        else if (tag.equals("exception")) {
                            subLoader = 
                                CommandResult.getExceptionLoader(
                                        new Xml.Receiver<ModbusException>() {
                                    @Override
                                    public void receive(ModbusException input) {
                                        exception = input;
                                    }
                                });
                        }
                        return subLoader;
                    }
                };
            }
            
            // Null is returned for any tag other than the ones handled above.
            return subLoader;
        }
        
        @Override
        public void end(String text) throws ValueException { 
            // The command element may contain child elements only, not text of its own.
            if (!text.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            if (isTester) {
                // The expected data is replaced with `count` undefined values when no data was
                // loaded, when an exception is expected, or when comparing is turned off. Example:
                // count 8 with a saved exception gives eight undefined values, whatever `<data>`
                // held.
                if (data == null || exception != null || !compareData) {
                    data = Numeric.Type.int1.createUndefArray(count);
                }
                Command1 command =
                    new Command1(name, slaveId, address, count,
                                 exception, data);
                receiver.receive(command);
            }
            else {
                // Outside the tester, any loaded result data is ignored and the command carries no
                // expectation.
                Command1 command = new Command1(name, slaveId, address, count);
                receiver.receive(command);
            }
        }
    }
}
