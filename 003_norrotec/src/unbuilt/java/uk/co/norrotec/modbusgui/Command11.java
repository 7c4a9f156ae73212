/*
 * Defines a saved test command that sends Modbus Function 11 (Get Comm Event Counter) to one slave
 * and records the status word and event count from the reply. `send` builds a raw request with an
 * empty payload, checks the reply size, and stores an actual `Result`. That result can be compared
 * with an optional expected `Result` through `matches`. `save` and the nested `XmlLoader` share
 * tag names, so a saved command loads back with the same name, slave id and expectation.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command for Function 11 (Get Comm Event Counter).
 */
public class Command11 implements Command<Command11.Result> {
    /** The command tag */
    static public final String tag = "cmd_11";
    /** The type */
    static public final String typeName = "11 Get Comm Event Counter";
    
    private final String name;
    private final int slaveId;
    /**
     * Null until the first `send`. It is overwritten by each send that finishes or fails with a
     * `ModbusException`.
     */
    private Command11.Result actualResult;
    /**
     * Null when the two-argument constructor is used, which is the non-tester loader path.
     */
    private final Command11.Result expectedResult;
    
    /** Result of a Get Comm Event Counter command */
    public class Result implements Command.Result {
        /**
         * Status and count are both int16 values. Both are set to `int16.undef` when the send
         * failed, or in the loader when they are not compared.
         */
        private final Numeric.Value status;
        private final Numeric.Value count;
        private final ModbusException exception;
        
        Result(Numeric.Value status, Numeric.Value count,
               ModbusException exception) {
            this.status = status;
            this.count = count;
            this.exception = exception;
        }
        
        /** Get the exception, null if none */
        @Override
        public ModbusException getException() {
            return exception;
        }
        
        /** Get the status word */
        public Numeric.Value getStatus() {
            return status;
        }
        
        /** Get the event count */
        public Numeric.Value getCount() {
            return count;
        }
        
        /** Check whether this result matches the given expected result */
        @Override
        public boolean matches(Command.Result result) {
            // `result` is the expected side and must be a `Command11.Result`. An expected
            // exception settles the outcome by itself. Otherwise the actual result must have no
            // exception, and status and count must each match.
            Command11.Result other = (Command11.Result)result;
            if (other.exception != null)
                return other.exception.matches(exception);
            if (exception != null)
                return false;
            return status.matches(other.status) && count.matches(other.count);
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
            
            // Mirrors `matches`, but uses strict `equals` on the exception, the status and the
            // count.
            Command11.Result other = (Command11.Result)o;
            if (other.exception != null)
                return other.exception.equals(exception);
            if (exception != null)
                return false;
            if (!other.status.equals(status))
                return false;
            if (!other.count.equals(count))
                return false;
            return true;
        }
        
        /** Get the hash code */
        @Override
        public int hashCode() {
            // A constant value keeps `hashCode` consistent with `equals` for any two results.
            return 0;
        }
    }
    
    /**
     * Create a new command with a name, a slave id, an expected
     * exception, which may be null, and expected status and count.
     */
    Command11(String name, int slaveId, ModbusException e,
              Numeric.Value status, Numeric.Value count) {
        this.name = name;
        this.slaveId = slaveId;
        // Both values are kept as given, even when an exception is also expected.
        expectedResult = new Command11.Result(status, count, e);
        actualResult = null;
    }
    
    /**
     * Create a new command with a name and a slave id.
     * No expected result is set.
     */
    Command11(String name, int slaveId) {
        this.name = name;
        this.slaveId = slaveId;
        expectedResult = null;
        actualResult = null;
    }
    
    /** Get the slave id */
    public int getSlaveId() {
        return slaveId;
    }
    
    /** Get the result of the previous send, null if not yet sent */
    @Override
    public Command11.Result getActualResult() {
        return actualResult;
    }

    /** Get the expected result, null if none */
    @Override
    public Command11.Result getExpectedResult() {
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
            
        Command11 command = (Command11)o;
        if (!command.name.equals(name))
            return false;
        if (command.slaveId != slaveId)
            return false;
        // A null expectation equals only another null expectation.
        if (expectedResult == null)
            return command.expectedResult == null;
        return expectedResult.equals(command.expectedResult);
    }

    /** Get the hash code */
    @Override
    public int hashCode() {
        // Hashes only the name and slave id. This stays consistent with `equals`, since equal
        // commands always share both. Example: slaveId 1 and name hash h give (3·29+h)·29+1, with
        // int overflow wrapping.
        final int prime = 29;
        int result = 3;
        result = prime * result + name.hashCode();
        result = prime * result + slaveId;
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
        
        try {
            // Function code 0x0b is 11, and the request carries no data bytes. Each send takes a
            // new transaction id from the client.
            ModbusRequest request =
                new ModbusRequest(slaveId, 0x0b, client.genTransId(),
                                  new byte[0]);
            ModbusResponse response = client.handleRequest(request);
            // Strict checking demands a reply of exactly 4 bytes, while the lenient mode accepts 4
            // or more and ignores the extra bytes.
            boolean strictChecking = settings.getGeneral().getStrictChecking()
                                                          .getValue();
            if (strictChecking) {
                response.checkSize(4);
            }
            else {
                response.checkMinSize(4);
            }
            // Status is read at offset 0 and the count at offset 2 of the reply, each wrapped as
            // an int16 value.
            actualResult =
                new Command11.Result(Numeric.Type.int16.createValue(response.getInt(0)),
                             Numeric.Type.int16.createValue(response.getInt(2)),
                             null);
        }
        catch (ModbusException e) {
            // A Modbus error becomes the actual result, with both fields undefined. Other checked
            // exceptions propagate and leave the earlier actual result untouched.
            actualResult = new Command11.Result(Numeric.Type.int16.undef,
                                        Numeric.Type.int16.undef,
                                        e);
        }
    }
    
    /** Save the command as XML */
    @Override
    public void save(Xml.Saver saver) throws IOException {
        // Writes the same tags that the loader reads. The result block appears only when an
        // expected result exists.
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        if (expectedResult != null) {
            saver.startTag("result");
            // Status and count are written with the same 10 that the loader passes to
            // `Xml.NumericLoader`, so they read back in the same form.
            saver.saveValue("status", expectedResult.status, 10);
            saver.saveValue("count", expectedResult.count, 10);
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
     * Collects values from the child elements into its fields, then builds and delivers one
     * `Command11` when the element ends.
     */
    private static class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private int slaveId;
        private boolean compareData;
        private Numeric.Value status;
        private Numeric.Value count;
        private ModbusException exception;
		
		XmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
		    super();
			this.receiver = receiver;
            this.isTester = isTester;
            
            // Defaults for absent tags: slave id 1, comparing on, and undefined status and count.
            // An absent name fails in `end`.
            name = "";
            slaveId = 1;
            compareData = true;
            status = Numeric.Type.int16.undef;
            count = Numeric.Type.int16.undef;
            exception = null;
        }
		
        @Override
        public Xml.Loader startChild(String tag) {
            Xml.Loader subLoader = null;
            
            if (tag.equals("name")) {
                subLoader =
                    new Xml.StringLoader(new Xml.Receiver<String>() {
                        @Override
                        public void receive(String inputName)
                            throws ValueException {
                            
                            if (inputName.equals("")) {
                                throw new ValueException("Name missing");
                            }
                            name = inputName;
                        }
                    });                                
            }
            else if (tag.equals("slaveid")) {
                // This command accepts slave id 0..255, whereas `Command1` loads only 1..255.
                subLoader =
                    new Xml.IntegerLoader(0, 255,
                                          new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer inputSlaveId) {
                            slaveId = inputSlaveId;
                        }
                    });                                
            }
            else if (tag.equals("comparevalues")) {
                subLoader =
                    new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                        @Override
                        public void receive(Boolean inputCompareData)
                            throws ValueException {
                            
                            compareData = inputCompareData;
                        }
                    });                                
            }
            else if (tag.equals("result")) {
                // Nested loader for `<result>`. Its receivers fill the enclosing loader's
                // `status`, `count` and `exception` fields.
                subLoader = new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String tag) {
                        Xml.Loader subLoader = null;
                        
                        if (tag.equals("status")) {
                            subLoader =
                                new Xml.NumericLoader(Numeric.Type.int16, 10, 
                                         true,
                                         new Xml.Receiver<Numeric.Value>() {
                                    @Override
                                    public void receive(Numeric.Value input) {
                                        status = input;
                                    }
                                });
                        }
                        else if (tag.equals("count")) {
                            subLoader =
                                new Xml.NumericLoader(Numeric.Type.int16, 10,
                                         true,
                                         new Xml.Receiver<Numeric.Value>() {
                                    @Override
                                    public void receive(Numeric.Value input) {
                                        count = input;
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
            
            // Unrecognised tags yield null, both here and in the nested result loader.
            return subLoader;
        }
        
        @Override
        public void end(String text) throws ValueException { 
            // Only child elements are allowed; any text directly inside the command element is
            // rejected.
            if (!text.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            if (isTester) {
                // Loaded status and count are dropped when an exception is expected or comparing
                // is off. Example: with `<comparevalues>` false and status 5 saved, the expected
                // status becomes `int16.undef`.
                if (exception != null || !compareData) {
                    status = Numeric.Type.int16.undef;
                    count = Numeric.Type.int16.undef;
                }
                Command11 command =
                    new Command11(name, slaveId, exception, status, count);
                receiver.receive(command);
            }
            else {
                // Outside the tester, the command is built with no expected result, whatever the
                // XML held.
                Command11 command = new Command11(name, slaveId);
                receiver.receive(command);
            }
        }
    }
}
