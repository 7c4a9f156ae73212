/*
 * Models a Modbus function 11 request for one slave: the request has no payload, and the response
 * carries a status word and an event count. send runs a raw transaction through the ModbusClient
 * and stores the two values, or the caught ModbusException, in actualResult. An expected result
 * holds numeric patterns instead of values, and Result.matches checks the actual values against
 * those patterns. save and XmlLoader write and read the command and its expectations as XML, and
 * expectations are kept only in tester mode.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMessage;
import uk.co.norrotec.modbus.ModbusTransaction;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Pattern;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.NumericPatternLoader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command11
    implements Command<Command11.Result>
{

    /**
     * Outcome of one request. status and count hold Values in an actual result and Patterns in an
     * expected one, so the getters and matches cast them according to which kind this instance is.
     */
    public class Result
        implements Command.Result
    {
        private final Numeric.PatVal status;
        private final Numeric.PatVal count;
        private final ModbusException exception;
        private final long responseTime;

        Result(
            final Numeric.PatVal status,
            final Numeric.PatVal count,
            final ModbusException exception,
            final long responseTime)
        {
            this.status = status;
            this.count = count;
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
         * Valid only on a result produced by send, where both fields hold Values.
         */
        public Value getActualStatus() {
            return (Value) status;
        }

        /**
         * Valid only on an expected result, where both fields hold Patterns.
         */
        public Pattern getExpectedStatus() {
            return (Pattern) status;
        }

        public Value getActualCount() {
            return (Value) count;
        }

        public Pattern getExpectedCount() {
            return (Pattern) count;
        }

        /**
         * Called on the expected result with the actual result as the argument, as the casts
         * require. An expected exception means only the exceptions are compared. Otherwise any
         * actual exception fails the match, and each pattern must match its value.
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
            return ((Pattern) status).matches((Value) result.status)
                && ((Pattern) count).matches((Value) result.count);
        }

        /**
         * Exact equality, used by Command11.equals. An exception on the other result decides on
         * its own; otherwise status and count must be equal objects.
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
            if (!result.status.equals(status)) {
                return false;
            }
            if (!result.count.equals(count)) {
                return false;
            }
            return true;
        }

        /**
         * A constant hash stays consistent with equals.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }

    public static final String tag = "cmd_11";

    public static final String typeName = "11 Get Comm Event Counter";

    private final String name;
    private final String description;
    private final int slaveId;
    /**
     * Null until send or setActualResult runs.
     */
    private Result actualResult;
    /**
     * Null when the command was built without expectations.
     */
    private final Result expectedResult;

    /**
     * Tester constructor. The patterns become the expected status and count, with a response time
     * of 0.
     */
    Command11(
        final String name,
        final String description,
        final int slaveId,
        final ModbusException exception,
        final Pattern status,
        final Pattern count)
    {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        expectedResult = new Result(status, count, exception, 0);
        actualResult = null;
    }

    Command11(final String name, final String description, final int slaveId) {
        this.name = name;
        this.description = description;
        this.slaveId = slaveId;
        expectedResult = null;
        actualResult = null;
    }

    public int getSlaveId() {
        return slaveId;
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
     * Equal only when name, description, slave id and expected result all agree. hashCode uses the
     * same fields except the expected result.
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
        Command11 command = (Command11) obj;
        if (!command.name.equals(name)) {
            return false;
        }
        if (!command.description.equals(description)) {
            return false;
        }
        if (command.slaveId != slaveId) {
            return false;
        }
        if (expectedResult == null) {
            return command.expectedResult == null;
        } else {
            return expectedResult.equals(command.expectedResult);
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + description.hashCode();
        hash = 29 * hash + slaveId;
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

    /**
     * Sends function code 11 with an empty payload directly through the client instead of a
     * ModbusMaster. When a tracer is present, it is told the transaction has ended before the
     * response is examined.
     */
    @Override
    public void send(final ModbusClient client, final Settings settings)
        throws InterruptedException, IOException, ValueException
    {
        try {
            ModbusTransaction transaction = client.createTransaction(slaveId, 11, new byte[]{});
            client.handleTransaction(transaction);
            // Checked only when assertions are enabled. It expects handleTransaction to leave the
            // transaction finished, and it reports the state if not.
            assert transaction.isFinished() : transaction.getState();
            Tracer tracer = client.getTracer();
            if (tracer != null) {
                tracer.endTransaction();
            }
            ModbusException exception = transaction.getException();
            // Rethrowing sends a transaction-level exception into the same catch block as response
            // errors, so both cases give an undefined result that carries the exception.
            if (exception != null) {
                throw exception;
            }
            ModbusMessage response = transaction.getResponse();
            // The response must hold the two fields read below at offsets 0 and 2. Strict checking
            // calls checkSize with 4; otherwise checkMinSize is called with 4.
            boolean strictChecking = settings.getGeneral().getStrictChecking().getValue();
            if (strictChecking) {
                response.checkSize(4);
            } else {
                response.checkMinSize(4);
            }
            // Each field is wrapped as a uint16 value, and the response time is taken from the
            // transaction.
            actualResult = new Result(
                Numeric.Type.uint16.createValue(response.getInt(0)),
                Numeric.Type.uint16.createValue(response.getInt(2)),
                null,
                transaction.getResponseTime());
        } catch (final ModbusException e) {
            // On failure both values are undefined and the response time is 0.
            actualResult = new Result(
                Numeric.Type.uint16.undef,
                Numeric.Type.uint16.undef,
                e,
                0);
        }
    }

    /**
     * Writes the configuration, then a result element only when expectations exist. The patterns
     * are written in radix 10, matching the loader. comparevalues is not written, so a reloaded
     * command uses the default of true.
     */
    @Override
    public void save(final Xml.Saver saver)
        throws IOException
    {
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("slaveid", slaveId);
        if (expectedResult != null) {
            saver.startTag("result");
            saver.saveValue("status", (Pattern) expectedResult.status, 10);
            saver.saveValue("count", (Pattern) expectedResult.count, 10);
            if (expectedResult.exception != null) {
                CommandResult.saveException(saver, expectedResult.exception);
            }
            saver.endTag("result");
        }
    }

    /**
     * Gathers child values while parsing and builds the command in end. The defaults are slave 1,
     * comparison on, and empty uint16 patterns for status and count.
     */
    private static class XmlLoader
        extends AbstractLoader
    {

        private final Receiver<Command> receiver;
        private final boolean isTester;
        private String name;
        private String description;
        private int slaveId;
        private boolean compareData;
        private Pattern status;
        private Pattern count;
        private ModbusException exception;

        XmlLoader(final Receiver<Command> receiver, final boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;
            name = "";
            description = "";
            slaveId = 1;
            compareData = true;
            status = Numeric.Type.uint16.emptyPattern;
            count = Numeric.Type.uint16.emptyPattern;
            exception = null;
        }

        /**
         * Maps each recognised child tag, matched case-insensitively, to a loader whose receiver
         * fills one field. The slave id is limited to 0..255.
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
                return new IntegerLoader(
                    0,
                    255,
                    new Receiver<Integer>() {
                        @Override
                        public void receive(final Integer object) {
                            slaveId = object;
                        }
                    });
            } else if (tag.equalsIgnoreCase("comparevalues")) {
                return new BooleanLoader(
                    new Receiver<Boolean>() {
                        @Override
                        public void receive(final Boolean b)
                            throws ValueException
                        {
                            compareData = b;
                        }
                    });
            } else if (tag.equalsIgnoreCase("result")) {
                return new AbstractLoader() {
                    @Override
                    public Loader startChild(final String tag) {
                        // Status and count are read as uint16 patterns in radix 10, the same radix
                        // that save uses.
                        if (tag.equalsIgnoreCase("status")) {
                            return new NumericPatternLoader(
                                Numeric.Type.uint16,
                                10,
                                new Receiver<Pattern>() {
                                    @Override
                                    public void receive(final Pattern object) {
                                        status = object;
                                    }
                                });
                        } else if (tag.equalsIgnoreCase("count")) {
                            return new NumericPatternLoader(
                                Numeric.Type.uint16,
                                10,
                                new Receiver<Pattern>() {
                                    @Override
                                    public void receive(final Pattern object) {
                                        count = object;
                                    }
                                });
                        } else if (tag.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(
                                new Receiver<ModbusException>() {
                                    @Override
                                    public void receive(final ModbusException object) {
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
         * Runs when the element closes: text content is refused, and a name is required because a
         * missing name tag leaves the default empty string.
         */
        @Override
        public void end(final String s)
            throws ValueException
        {
            if (!s.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals("")) {
                throw new ValueException("<name> missing");
            }
            if (isTester) {
                // Expecting an exception, or turning comparison off, resets both patterns to empty
                // and discards any loaded ones. For example, a status pattern given together with
                // an exception is dropped.
                if ((exception != null) || !compareData) {
                    status = Numeric.Type.uint16.emptyPattern;
                    count = Numeric.Type.uint16.emptyPattern;
                }
                Command command = new Command11(name, description, slaveId, exception, status, count);
                receiver.receive(command);
            } else {
                // Outside tester mode expectations are ignored, and the command has none.
                Command command = new Command11(name, description, slaveId);
                receiver.receive(command);
            }
        }

    }

    /**
     * Entry point for parsing a command element. isTester decides whether the status, count and
     * exception expectations are kept.
     */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

}
