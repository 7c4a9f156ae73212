package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;

/**
 * A Modbus packet format, used to send and receive Modbus messages over a
 * connection.
 */
public interface PacketType {

    public void send(Connection connection, ModbusMessage message)
        throws IOException, InterruptedException;

    /**
     * The service read loop treats InterruptedIOException from here as nothing received and tries
     * again.
     */
    public ModbusMessage receiveRequest(Connection connection, Tracer tracer,
        ModbusCounters counters)
        throws InterruptedIOException, IOException, InterruptedException;
    
    public ModbusMessage receiveResponse(Connection connection, Tracer tracer,
        ModbusCounters counters)
        throws InterruptedIOException, IOException, InterruptedException;

    /**
     * Read a Modbus message, either a request or a response.
     */
    public ModbusMessage receive(Connection connection, Tracer tracer,
        ModbusCounters counters)
        throws InterruptedIOException, IOException, InterruptedException;

    /**
     * Returns whether the packet type carries transaction identifiers.
     */
    public boolean hasTransactionIds();
    
    /**
     * Applies to the following receive calls; the service read loop sets 1000 before each receive,
     * for a one-second poll.
     */
    public void setTimeout(int millis);

    public void setEomTimeout(int millis);

    public void setMaxPdu(int maxPdu);

    public void setAllowLongMessages(boolean allowLongMessages);
}
