/*
 * Models a Report Slave ID command, holding a name, description, slave id, an optional expected
 * result and a replaceable actual result. send runs one transaction through a ModbusClient, reads
 * a byte count and the data bytes from the response, and stores them as the actual result; a
 * ModbusException is stored as a result instead of being thrown. The nested Result decides whether
 * an actual result matches an expected one. save writes the command to XML. XmlLoader collects
 * child tag values and, once the element ends, builds a command and hands it to a receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;

/**
 * Handles execution and display of a Report Slave ID transaction.
 */
public class Command17 implements Command<Command17.Result> {

    /** Xml tag to identify this command */
    public static final String tag = "cmd_17";

    /** Expanded command name for tooltips, etc. */
    public static final String typeName = "17 Report Slave ID";

    /**
     * Report Slave ID result.
     */
    public class Result implements Command.Result {
        /**
         * The data array is cloned on the way in and on the way out, so callers cannot replace its
         * elements; the Value objects themselves are shared, since clone is shallow.
         */
        private final Value[] data;
        private final ModbusException exception;
        private final long responseTime;

        /**
         * Expected results and results built from a failed send are given a response time of 0.
         */
        Result (Value[] data, ModbusException exception, long responseTime) {
            super();
            // The assert only runs when assertions are enabled; otherwise a null array fails at
            // the clone with a NullPointerException.
            assert data != null;
            this.data = data.clone ();
            this.exception = exception;
            this.responseTime = responseTime;
        }

        /**
         * @return exception (or null)
         */
        @Override
        public ModbusException getException () {
            return exception;
        }

        /**
         * @return response time
         */
        @Override
        public long getResponseTime () {
            return responseTime;
        }

        /**
         * @return data
         */
        public Value[] getData () {
            return data.clone ();
        }

        /**
         * Compare result with a previous result.
         * 
         * <p>
         * This is normally called as
         * <code>actualResult.matches (expectedResult)</code>.
         * 
         * @param expected
         * @return true if actual result matches expected result
         */
        @Override
        public boolean matches (Command.Result expected) {
            Result actual = this;
            Result e = (Result) expected;
            
            // When the expected result holds an exception, only the exceptions are compared and
            // the data is ignored.
            if (e.exception != null) {
                return e.exception.matches (actual.exception);
            }
            // The expected result has no exception here, so any exception in the actual result is
            // a mismatch.
            if (actual.exception != null) {
                return false;
            }

            // The expected data is passed first and the actual data second, which is the order
            // Numeric.matches receives them in.
            return Numeric.matches (e.data, actual.data);
        }

        @Override
        public boolean equals (Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj.getClass () != getClass ()) {
                return false;
            }
            Result other = (Result) obj;
            // If the other result has an exception, the answer rests on exception equality alone
            // and the data arrays are never compared.
            if (other.exception != null) {
                return other.exception.equals (this.exception);
            }
            if (this.exception != null) {
                return false;
            }

            if (!Arrays.equals(other.data, this.data)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode () {
            // A constant keeps hashCode consistent with equals whichever fields equals compared,
            // at the cost of every result hashing alike.
            return 0;
        }
    }

    private final String name;
    private final String description;
    private final int slaveId;
    /**
     * The only mutable field; send and setActualResult replace it.
     */
    private Result actualResult;
    /**
     * Stays null for commands built with the three-argument constructor.
     */
    private final Result expectedResult;

    /**
     * Builds a command with an expected result made from the given data and exception, with
     * response time 0.
     */
    Command17 (String name, String description, int slaveId,
            ModbusException exception, Value[] data) {
        super ();
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.expectedResult = new Result (data, exception, 0);
        this.actualResult = null;
    }

    /**
     * Builds a command with no expected result, so save writes no result element for it.
     */
    Command17 (String name, String description, int slaveId) {
        super ();
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        this.expectedResult = null;
        this.actualResult = null;
    }

    /**
     * @return the slaveId
     */
    public int getSlaveId () {
        return slaveId;
    }

    /**
     * @return the actual result
     */
    @Override
    public Result getActualResult () {
        return actualResult;
    }

    /**
     * @param result
     */
    public void setActualResult (Result result) {
        actualResult = result;
    }

    /**
     * @return the expected result
     */
    @Override
    public Result getExpectedResult () {
        return expectedResult;
    }

    /**
     * Check whether this object is identical to some other.
     * 
     * @param obj
     * @return true if identical
     */
    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass () != getClass ()) {
            return false;
        }
        Command17 other = (Command17) obj;
        if (!other.name.equals (this.name)) {
            return false;
        }
        if (!other.description.equals (this.description)) {
            return false;
        }
        if (other.slaveId != this.slaveId) {
            return false;
        }
        // The actual result plays no part in equality; two commands are equal when name,
        // description, slave id and expected result agree, or when both lack an expected result.
        if (this.expectedResult == null) {
            return other.expectedResult == null;
        }
        return this.expectedResult.equals (other.expectedResult);
    }

    /**
     * Generate hash code for this object.
     */
    @Override
    public int hashCode () {
        // Only name, description and slaveId are hashed, all of which equals requires to match, so
        // equal commands hash alike. For example, with slaveId 5 the result is 29 * (29 * (29 * 3
        // + nameHash) + descriptionHash) + 5.
        int hash = 3;
        hash = 29 * hash + name.hashCode ();
        hash = 29 * hash + description.hashCode ();
        hash = 29 * hash + slaveId;
        return hash;
    }

    /**
     * @return Command name
     */
    @Override
    public String toString () {
        return name;
    }

    /**
     * @return the description
     */
    @Override
    public String getDescription () {
        return description;
    }

    @Override
    public String getTypeName () {
        return typeName;
    }

    @Override
    public String getTag () {
        return tag;
    }

    /**
     * Returns true only when every byte lies in 0x20 to 0x7e; bytes are signed, so values of 0x80
     * and up are negative and fail the first test. An empty array returns true.
     */
    private boolean isAscii (byte[] data) {
        for (int i = 0; i < data.length; ++i) {
            byte b = data[i];
            if ((b < 0x20) || (b >= 0x7f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Send command.
     * 
     * <p>
     * This is where the actual Modbus Report Slave ID transaction is
     * initiated.
     * 
     * @param client
     * @param settings
     * @throws InterruptedException
     * @throws IOException
     * @throws ValueException
     */
    @Override
    public void send (ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException {

        try {
            // The request carries the slave id, the number 17 and an empty payload.
            ModbusTransaction transaction = client.createTransaction
                (slaveId, 17, new byte[0]);
            client.handleTransaction (transaction);

            // handleTransaction is expected to finish the transaction; the state is printed if the
            // assertion fails.
            assert transaction.isFinished() : transaction.getState ();

            // Tracing is optional, so a null tracer is skipped.
            Tracer tracer = client.getTracer ();
            if (tracer != null) {
                tracer.endTransaction ();
            }

            ModbusException exception = transaction.getException ();
            if (exception != null) {
                // Rethrowing sends the exception to the catch below, which stores it as the actual
                // result.
                throw exception;
            }

            ModbusMessage response = transaction.getResponse ();

            // At least one byte is needed to hold the byte count.
            response.checkMinSize (1);
            int dataLength = response.getByte (0);
            GeneralSettings generalSettings = settings.getGeneral ();
            // With long messages allowed, the byte count is ignored and everything after it is
            // taken; for a 10-byte response claiming 5 bytes, dataLength becomes 9.
            if (generalSettings.getAllowLongMessages ().getValue ()) {
                dataLength = response.size () - 1;
            } else if (generalSettings.getStrictChecking ()
                    .getValue ()) {
                // With strict checking on, the response size is checked against 1 plus the byte
                // count. With neither setting on, the byte count is used as given.
                response.checkSize (1 + dataLength);
            }
            
            // Data starts at offset 1, just after the byte count.
            byte data[] = response.getData (1, dataLength);
            this.actualResult = new Result (Numeric.fromByteArray (data),
                    null, transaction.getResponseTime ());

        } catch (ModbusException ioe) {
            // Only ModbusException is caught here; InterruptedException, IOException and
            // ValueException still reach the caller.
            actualResult = new Result (new Value[0], ioe, 0);
        }
    }

    /**
     * Write this command to XML output.
     * 
     * @param saver
     * @throws IOException
     */
    @Override
    public void save (Xml.Saver saver) throws IOException {
        // Writes the expected result only, never the actual one.
        saver.saveValue ("name", name);
        saver.saveValue ("description", description);
        saver.saveValue ("slaveid", slaveId);

        if (expectedResult != null) {
            saver.startTag ("result");
            // The same 16 is passed to the NumericArrayLoader that reads this data back.
            saver.saveValue ("data", expectedResult.data, 16);
            if (expectedResult.exception != null) {
                CommandResult.saveException (saver,
                        expectedResult.exception);
            }
            saver.endTag ("result");
        }
    }

    /**
     * Handles XML input for Command17.
     */
    private static class XmlLoader extends Xml.AbstractLoader {
        /**
         * Fields hold the values read from child tags until end builds the command; slaveId starts
         * at 1 and compareData starts true.
         */
        private final Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private boolean compareData;
        private Value[] data;
        private ModbusException exception;

        XmlLoader (Receiver<Command> receiver, boolean isTester) {
            super ();
            this.receiver = receiver;
            this.isTester = isTester;
            this.name = "";
            this.description = "";
            this.slaveId = 1;
            this.compareData = true;
            this.data = null;
            this.exception = null;
        }

        /**
         * Return a loader for a child tag, or null if the tag is not
         * recognised.
         * 
         * @param tag
         */
        @Override
        public Loader startChild (String tag) {
            // Tag names are matched ignoring case, and an unrecognised tag returns null.
            if (tag.equalsIgnoreCase ("name")) {
                return new Xml.StringLoader (new Receiver<String> () {
                    @Override
                    public void receive (String value) throws ValueException {
                        // An empty name is rejected here, and end rejects a missing name tag as
                        // well.
                        if (value.equals ("")) {
                            throw new ValueException ("Name missing");
                        }
                        XmlLoader.this.name = value;
                    }
                });
            }
            if (tag.equalsIgnoreCase ("description")) {
                return new Xml.StringLoader (new Receiver<String> () {
                    @Override
                    public void receive (String value) throws ValueException {
                        XmlLoader.this.description = value;
                    }
                });
            }
            if (tag.equalsIgnoreCase ("slaveid")) {
                // The loader accepts slave ids from 0 to 255.
                return new Xml.IntegerLoader (0, 255,
                        new Xml.Receiver<Integer> () {
                    @Override
                    public void receive (Integer value) {
                        XmlLoader.this.slaveId = value;
                    }
                });
            }
            // compareData only matters in end, where false discards the loaded data.
            if (tag.equalsIgnoreCase ("comparevalues")) {
                return new Xml.BooleanLoader (new Xml.Receiver<Boolean> () {
                    @Override
                    public void receive (Boolean value) throws ValueException {
                        XmlLoader.this.compareData = value;
                    }
                });
            }
            if (tag.equalsIgnoreCase ("result")) {
                // Reads the children of the result element into the outer loader's data and
                // exception fields.
                return new Xml.AbstractLoader () {
                    @Override
                    public Loader startChild (String tag) {
                        if (tag.equalsIgnoreCase ("data")) {
                            return new Xml.NumericArrayLoader
                                (Numeric.Type.uint8, 16, true,
                                        new Xml.Receiver<Value[]> () {
                                @Override
                                public void receive (Value[] value) {
                                    XmlLoader.this.data = value;
                                }
                            });
                        }
                        if (tag.equalsIgnoreCase ("exception")) {
                            return CommandResult.getExceptionLoader
                                (new Xml.Receiver<ModbusException> () {
                                @Override
                                public void receive
                                        (ModbusException receivedException) {
                                    XmlLoader.this.exception = receivedException;
                                }
                            });
                        }
                        return null;
                    }
                };
            }
            return null;
        }

        @Override
        public void end (String tag) throws ValueException {
            // Any non-empty string passed to end is rejected.
            if (!tag.equals ("")) {
                throw new ValueException ("Value not allowed");
            }
            if (name.equals ("")) {
                throw new ValueException ("<name> missing");
            }
            if (isTester) {
                // The expected data is set empty when none was loaded, when an exception was
                // loaded, or when comparevalues was false; a result with both data and an
                // exception therefore keeps only the exception.
                if ((data == null) || (exception != null) || !compareData) {
                    data = new Value[0];
                }
                Command17 command = new Command17 (name, description, slaveId,
                        exception, data);
                receiver.receive (command);
            } else {
                // Outside tester mode, the loaded data and exception are dropped and the command
                // gets no expected result.
                Command17 command = new Command17 (name, description, slaveId);
                receiver.receive (command);
            }
        }
    }

    /**
     * Return Xml Loader.
     * 
     * @param receiver
     * @param isTester
     * @return the Xml Loader
     */
    public static Loader getXmlLoader (Receiver<Command> receiver,
            boolean isTester) {
        // A fresh loader is made on each call because XmlLoader keeps per-element state.
        return new XmlLoader (receiver, isTester);
    }

}
