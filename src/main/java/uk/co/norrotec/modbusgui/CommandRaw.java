/*
 * Sends a list of byte values over a Modbus client connection exactly as given and records
 * whatever bytes come back as a test command. CommandRaw holds the send data and an optional
 * expected Result. send() fills in the actual Result, which callers can compare with the expected
 * one through Result.matches. save() writes the command as XML, and the nested XmlLoader rebuilds
 * it from the same element names; only in tester mode does the rebuilt command carry an expected
 * result. Interrupted or recoverable I/O failures during send() become a Result carrying a
 * ModbusException instead of being thrown.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HInterruptedIOException;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A test command consisting of a stream of bytes, sent as-is.
 */
public class CommandRaw implements Command<CommandRaw.Result> {
    public static final String tag = "cmd_raw";
    public static final String typeName = "Send Raw Data";
    /**
     * Length of the one buffer send() uses for both outgoing and incoming bytes; reads never ask
     * for more than what remains of it, and the panel uses it as the send count limit.
     */
    public static final int MAX_BYTES = 65541;

    /**
     * A result for a raw command. A result with a null exception indicates that no
     * errors were detected.
     */
    public class Result implements Command.Result {
        /**
         * For results built by send() these are uint8 values, and the array is empty when an I/O
         * failure was caught.
         */
        private final Numeric.Value[] receiveData;
        private final ModbusException exception;
        /**
         * Nanoseconds from just before the connection is seized until the reply has been
         * converted; 0 for expected results and for failures.
         */
        private final long responseTime;

        /**
         * Create a result.
         * 
         * @param receiveData the received bytes
         * @param exception   exception code; null for success
         * @param responseTime the response time in nanoseconds
         */
        Result(Numeric.Value[] receiveData, ModbusException exception, long responseTime) {
            this.receiveData = receiveData;
            this.exception = exception;
            this.responseTime = responseTime;
        }

        /**
         * Get the exception code.
         */
        @Override
        public ModbusException getException() {
            return exception;
        }

        /**
         * Get the response time.
         * 
         * @return time in nanoseconds
         */
        @Override
        public long getResponseTime() {
            return responseTime;
        }

        /**
         * Get the received data.
         * 
         * @return array of values
         */
        public Numeric.Value[] getReceiveData() {
            return receiveData;
        }

        @Override
        public boolean matches(Command.Result rslt) {
            // When the argument carries an exception, only the two exceptions are compared and the
            // data is ignored. When only this result carries one, they do not match; otherwise
            // both arrays are compared with Numeric.matches. The cast throws ClassCastException
            // for any other Result type.
            Result result = (Result) rslt;
            if (result.exception != null)
                return result.exception.matches(exception);
            if (exception != null)
                return false;
            return Numeric.matches(result.receiveData, receiveData);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj.getClass() != getClass())
                return false;
            Result other = (Result) obj;
            // Follows the same order as matches but with exact equality: responseTime is never
            // compared, and an exception on the argument makes the received data irrelevant.
            if (other.exception != null)
                return other.exception.equals(exception);
            if (exception != null)
                return false;
            if (!Arrays.equals(other.receiveData, receiveData))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals, which can treat results with different
            // data as equal when both carry equal exceptions.
            return 0;
        }
    }

    private final String name;
    private final String description;
    private final Numeric.Value[] sendData;

    /**
     * Set by send() or setActualResult; null until the command has been run or a result assigned.
     */
    private Result actualResult;
    /**
     * Null when the command was built without response checking.
     */
    private final Result expectedResult;

    /**
     * Create a command with response checking.
     * 
     * @param name     command name
     * @param description command description
     * @param sendValues send data
     * @param exception expected exception or null
     * @param receiveValues expected received data
     */
    CommandRaw(String name, String description, Numeric.Value[] sendValues,
            ModbusException exception, Numeric.Value[] receiveValues) {
        this.name = name;
        this.description = description;
        // The send array is copied, so later edits to the caller's array do not change the
        // command; the expected receive array is stored as given.
        sendData = sendValues.clone();
        // An expected result always has response time 0, and neither matches nor equals looks at
        // timing.
        expectedResult = new Result(receiveValues, exception, 0);
        actualResult = null;
    }

    /**
     * Create a command without response checking.
     * 
     * @param name     command name
     * @param description command description
     * @param sendValues send data
     */
    CommandRaw(String name, String description, Numeric.Value[] sendValues) {
        this.name = name;
        this.description = description;
        sendData = sendValues.clone();
        expectedResult = null;
        actualResult = null;
    }

    /**
     * Get the send data.
     * 
     * @return array of values
     */
    public Numeric.Value[] getSendData() {
        // Returns the internal array rather than a copy; the panel clones it before loading it
        // into an editable table.
        return sendData;
    }

    /**
     * Get the actual result.
     */
    @Override
    public Result getActualResult() {
        return actualResult;
    }

    /**
     * Set the actual result.
     * 
     * @param result actual result
     */
    public void setActualResult(Result result) {
        actualResult = result;
    }

    /**
     * Get the expected result.
     * 
     * @return expected result or null
     */
    @Override
    public Result getExpectedResult() {
        return expectedResult;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        CommandRaw other = (CommandRaw) obj;
        // Actual results are left out, so a command compares equal to an unrun copy of itself.
        if (!other.name.equals(name))
            return false;
        if (!other.description.equals(description))
            return false;
        if (!Arrays.equals(other.sendData, sendData))
            return false;
        // Commands without checking are equal only to other commands without checking.
        if (expectedResult == null)
            return other.expectedResult == null;
        return expectedResult.equals(other.expectedResult);
    }

    @Override
    public int hashCode() {
        // expectedResult is left out of the hash; this stays consistent because equal commands
        // always have equal name, description and send data.
        int result = 3;
        result = 29 * result + name.hashCode();
        result = 29 * result + description.hashCode();
        result = 29 * result + Arrays.hashCode(sendData);
        return result;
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
    public void send(ModbusClient client, Settings settings) throws InterruptedException,
            IOException, ValueException {
        try {
            Tracer tracer = client.getTracer();
            // One buffer serves both directions: the send bytes are copied in and written, and
            // then the reply overwrites them from index 0.
            byte[] data = new byte[MAX_BYTES];
            int p;
            for (p = 0; p < sendData.length; p++) {
                // The cast keeps only the low 8 bits of each value; for example a value of 0x1FF
                // would be sent as 0xFF.
                data[p] = (byte) sendData[p].getLongValue();
            }
            int replyTimeout = settings.getGeneral().getReplyTimeout().getValue();
            int eomTimeout = settings.getSlaveInterface().getEomTimeout();
            // The timer starts before the connection is seized, so waiting for the connection
            // counts toward the response time.
            long startTime = System.nanoTime();

            p = 0;
            try {
                // The finally block releases the connection whether the exchange completes or
                // throws, keeping every seize paired with a release.
                Connection conn = client.seizeConnection();
                conn.write(data, 0, sendData.length);

                if (tracer != null) {
                    tracer.traceRaw(">", data, 0, sendData.length);
                }

                // Read a response
                try {
                    while (true) {
                        // The first read waits up to the reply timeout for a response to start,
                        // and each later read waits only the end-of-message timeout; the last
                        // argument is true only for the first read. A read returning 0 ends the
                        // message, so reads of 5, 3 and then 0 bytes leave p at 8.
                        int n = conn.read(data, p, data.length - p, (p == 0) ? replyTimeout
                                : eomTimeout, p == 0);
                        if (n == 0) {
                            break;
                        }
                        if (tracer != null) {
                            tracer.traceRaw("<", data, p, n);
                        }
                        p += n;
                    }
                } catch (InterruptedIOException ex) {
                    // A timeout before any byte arrives means no response, and it is passed on to
                    // the outer handlers. Once bytes have arrived, a timeout just marks the end of
                    // the message and the bytes read so far are kept.
                    if (p == 0) {
                        throw ex;
                    }
                }
            } finally {
                client.releaseConnection();
            }

            // The trace transaction is ended only on this success path; the failure handlers below
            // skip it.
            if (tracer != null) {
                tracer.endTransaction();
            }

            // Only the p bytes actually received are converted, not the whole buffer.
            Numeric.Value[] receiveData = Numeric.Type.uint8.createUndefArray(p);
            for (int i = 0; i < p; i++) {
                receiveData[i] = Numeric.Type.uint8.createValue(data[i]);
            }
            actualResult = new Result(receiveData, null, System.nanoTime() - startTime);
        } catch (HInterruptedIOException ex) {
            // Each handled failure yields an empty data array, a ModbusException with code 11 and
            // response time 0. The first two handlers take the help id from the caught exception,
            // while a plain InterruptedIOException gets a fixed one; any other IOException or
            // ValueException reaches the caller.
            actualResult = new Result(new Numeric.Value[0], new ModbusException(
                    11, ex.getHelpId(), ex.getMessage()), 0);
        } catch (RecoverableIOException ex) {
            actualResult = new Result(new Numeric.Value[0], new ModbusException(
                    11, ex.getHelpId(), ex.getMessage()), 0);
        } catch (InterruptedIOException ex) {
            actualResult = new Result(new Numeric.Value[0], new ModbusException(
                    11, "MI120", ex.getMessage()), 0);
        }
    }

    /**
     * Write to an XML file.
     * 
     * @param saver the saver
     * @throws IOException if an error occurs
     */
    @Override
    public void save(Xml.Saver saver) throws IOException {
        // Writes children under the names XmlLoader accepts; senddata and receivedata pass the
        // same 16 argument that the loader's array readers use.
        saver.saveValue("name", name);
        saver.saveValue("description", description);
        saver.saveValue("senddata", sendData, 16);
        // The result element is written only for commands with response checking, and its
        // receivedata is written even when an exception is expected.
        if (expectedResult != null) {
            saver.startTag("result");
            saver.saveValue("receivedata", expectedResult.receiveData, 16);
            if (expectedResult.exception != null) {
                CommandResult.saveException(saver, expectedResult.exception);
            }
            saver.endTag("result");
        }
    }

    /**
     * Return a loader for the XML element.
     * 
     * @param receiver where to send the loaded value
     * @param isTester flag indicating tester operation
     * @return new loader
     */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver, boolean isTester) {
        return new XmlLoader(receiver, isTester);
    }

    // XML element loader
    private static class XmlLoader extends Xml.AbstractLoader {
        private final Xml.Receiver<Command> receiver;
        private final boolean isTester;

        private String name;
        private String description;
        private Numeric.Value[] sendData;
        /**
         * Defaults to true; when the comparevalues element sets it false, a tester-mode command
         * gets empty expected data.
         */
        private boolean compareData;
        private Numeric.Value[] receiveData;
        private ModbusException exception;

        /**
         * Create an XML loader for a raw command.
         * 
         * @param receiver where to put the received command
         * @param isTester is being used in tester mode
         */
        XmlLoader(Xml.Receiver<Command> receiver, final boolean isTester) {
            this.receiver = receiver;
            this.isTester = isTester;

            // An empty name marks it as missing, which end() rejects; the name reader also rejects
            // an empty value itself.
            this.name = "";
            this.description = "";
            this.sendData = null;
            this.compareData = true;
            this.receiveData = null;
            this.exception = null;
        }

        @Override
        public Xml.Loader startChild(String tagName) {
            // Child names match without regard to case, and any other name returns null.
            if (tagName.equalsIgnoreCase("name")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) throws ValueException {
                        if (value.equals(""))
                            throw new ValueException("Name missing");
                        name = value;
                    }
                });
            }
            if (tagName.equalsIgnoreCase("description")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) throws ValueException {
                        description = value;
                    }
                });
            }
            if (tagName.equalsIgnoreCase("senddata")) {
                return new Xml.NumericArrayLoader(Numeric.Type.uint8, 16, true,
                        new Xml.Receiver<Numeric.Value[]>() {
                            @Override
                            public void receive(Numeric.Value[] value) {
                                sendData = value;
                            }
                        });
            }
            if (tagName.equalsIgnoreCase("comparevalues")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) throws ValueException {
                        compareData = value;
                    }
                });
            }
            // The result element has its own nested loader that accepts only receivedata and
            // exception, storing both in this loader's fields.
            if (tagName.equalsIgnoreCase("result")) {
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String tagName) {
                        if (tagName.equalsIgnoreCase("receivedata")) {
                            return new Xml.NumericArrayLoader(Numeric.Type.uint8, 16, true,
                                    new Xml.Receiver<Numeric.Value[]>() {
                                        @Override
                                        public void receive(Numeric.Value[] value) {
                                            receiveData = value;
                                        }
                                    });
                        }
                        if (tagName.equalsIgnoreCase("exception")) {
                            return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
                                @Override
                                public void receive(ModbusException value) {
                                    exception = value;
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
        public void end(String value) throws ValueException {
            // The element itself must hold no text, only child elements.
            if (!value.equals("")) {
                throw new ValueException("Value not allowed");
            }
            if (name.equals(""))
                throw new ValueException("<name> missing");
            if (sendData == null)
                throw new ValueException("<senddata> missing");

            if (isTester) {
                // In tester mode the expected data becomes an empty array when none was given,
                // when an exception is expected, or when comparison is turned off. So a loaded
                // command that expects an exception always has no expected bytes.
                if (receiveData == null || exception != null || !compareData) {
                    receiveData = new Numeric.Value[0];
                }
                CommandRaw command = new CommandRaw(name, description, sendData, exception,
                        receiveData);
                receiver.receive(command);
            } else {
                // Outside tester mode any loaded result and comparevalues setting are discarded,
                // and the command has no expected result.
                CommandRaw command = new CommandRaw(name, description, sendData);
                receiver.receive(command);
            }
        }
    }
}
