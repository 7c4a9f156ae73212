package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.util.StderrReporter;

/**
 * Receives Modbus requests and sends responses over a connection.
 */
@Deprecated
public class ModbusChannel {

    private final Connection connection;
    private final PacketType packetType;
    private Tracer tracer;
    private boolean alwaysRespond;
    private final Reporter reporter;

    /**
     * Throws away whatever data is in the connection that is unexpected.
     */
    private void discardInput(Connection connection, Tracer tracer) throws InterruptedException {
        // The loop ends only when receiving throws IOException. Every request received before that
        // is traced as unexpected and dropped.
        int timeout = 0;
        try {
            while (true) {
                packetType.setTimeout(timeout);
                packetType.receiveRequest(connection, tracer, null);
                ModbusMessage.traceDiscard(tracer, "S401", "Unexpected");
            }
        } catch (IOException e) { }
    }

    /**
     * Constructs a new transport for Modbus data over the given connection.
     *
     * @param always flag. If true, a response will be sent even if the request
     * was broadcast. If false, a response is only sent if the transaction was
     * to a specific server, and responses with exception 10 or 11 are not
     * sent.
     */
    public ModbusChannel(Connection connection, PacketType packetType, boolean always, Reporter reporter) {
        // A null reporter falls back to StderrReporter. The tracer stays null until setTracer is
        // called and is passed on as it is.
        this.connection = connection;
        this.packetType = packetType;
        this.alwaysRespond = always;
        this.reporter = (reporter == null ? StderrReporter.getInstance() : reporter);
    }

    /**
     * Sets the tracer input and output data will be sent to.
     */
    public void setTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    /**
     * Blocks until a new request is received. The message is returned, encapsulated in a ModbusTransaction.
     * @throws InterruptedException if the thread was interrupted
     * @throws IOException if there was a problem reading from the connection
     * @throws InterruptedIOException if an operation on the connection was interrupted
     */
    public ModbusTransaction receiveRequest() throws InterruptedException, IOException, InterruptedIOException {
        ModbusMessage message = packetType.receiveRequest(connection, tracer, null);
        // The transaction is created without a response handler.
        return new ModbusTransaction(message, reporter, null);
    }

    /**
     * Sends the response part of a message.
     * @param transaction a Modbus transaction containing a response, which must not be null, and should otherwise be consistent
     * @throws InterruptedException if the thread was interrupted
     * @throws IOException if there was a problem writing to the connection
     */
    public void send(ModbusTransaction transaction) throws InterruptedException, IOException {

        // discard any unexpected input first
        if (! packetType.hasTransactionIds()) {
            // Pending input is drained only for packet types without transaction IDs, and always
            // before the response goes out.
            discardInput(connection, tracer);
        }

        // skip if it was a broadcast message (Slave Address zero)
        ModbusMessage response = transaction.getResponse();
        // alwaysRespond bypasses both suppression rules below, so broadcasts and exceptions 10 and
        // 11 are sent as well.
        if (alwaysRespond) {
            // all ok: proceed to send response
        }
        else if (response.getSlaveId() == 0) {
            // no response to broadcast message
            if (response.isError() && response.getErrorCode() != 11) {
                // Error responses other than code 11 are traced, and then nothing is sent.
                response.traceInterpretation(tracer);
            }
            ModbusMessage.traceExplanation(tracer, "S402", "Response not sent: Request was broadcast");
            return;
        }
        else {
            if (response.isError()) {
                int code = response.getErrorCode();
                // Only responses addressed to a particular slave reach this point. Codes 10 and 11
                // are traced and withheld; every other response is sent.
                if (code == 10 ||
                    code == 11) {
                    response.traceInterpretation(tracer);
                    ModbusMessage.traceExplanation(tracer, "S403", "Response not sent: Exception 10/11");
                    return;
                }

            }
        }

        packetType.send(connection, response);
    }

}
