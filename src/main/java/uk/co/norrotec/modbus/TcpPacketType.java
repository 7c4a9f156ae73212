/*
 * Frames Modbus messages for TCP: a 7-byte header of transaction id, protocol id 0, length and
 * unit id, then function code and data, with no CRC. receive reads a fixed 8-byte header,
 * validates it, then reads exactly as many bytes as the length field announces, so message
 * boundaries come from the header, not from timing. Malformed headers, short bodies and oversized
 * PDUs are traced and thrown as recoverable errors with help ids.
 */
package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;

public class TcpPacketType implements PacketType {
    /**
     * First-byte wait versus the wait allowed between later chunks of one message; volatile so
     * changes from other threads are seen by the next read.
     */
    private volatile int timeout = 1000;
    private volatile int eomTimeout = 10;

    private int maxPdu = 65534;

    private boolean allowLongMessages = false;

    @Override
    public void setMaxPdu(int maxPdu) {
        this.maxPdu = maxPdu;
    }

    @Override
    public void setAllowLongMessages(boolean allowLongMessages) {
        this.allowLongMessages = allowLongMessages;
    }

    @Override
    public void send(Connection connection, ModbusMessage request)
            throws IOException, InterruptedException {
        byte[] data = request.getData();
        // Eight extra bytes: transaction id (2), protocol id (2), length (2), unit id and function
        // code.
        byte[] packet = new byte[data.length + 8];
        int offset = 0;
        Tracer tracer = request.getTracer();
        int transId = request.getTransId();

        // The length field also counts unit id and function code and must fit in 16 bits.
        assert data.length + 2 <= 65535 : data.length + 2;

        // Transaction Identifier
        packet[offset++] = (byte)(transId >> 8);
        packet[offset++] = (byte)transId;

        // Protocol Identifier
        packet[offset++] = 0;
        packet[offset++] = 0;

        // Length
        packet[offset++] = (byte)((data.length + 2) >> 8);
        // E.g. 4 data bytes give length 6 and a 12-byte packet.
        packet[offset++] = (byte)(data.length + 2);

        // Unit Identifier
        packet[offset++] = (byte)request.getSlaveId();

        // Function Code
        packet[offset++] = (byte)request.getFunctionCode();

        // Data fields
        System.arraycopy(data, 0, packet, offset, data.length);

        if (tracer != null) {
            tracer.traceRaw(">", packet, 0, packet.length);
            request.traceSend();
        }
        connection.write(packet, 0, packet.length);
    }

    private void read(Connection connection, Tracer tracer, byte[] buffer, int offset,
            boolean mustStart) throws IOException, InterruptedException {
        // The buffer is sized to the exact expected length, so the loop reads until it is full.
        int toRead = buffer.length - offset;
        // Only a read that may begin a message uses the longer timeout; once any byte arrives, or
        // when continuing a message, eomTimeout applies.
        boolean isFirstTime = mustStart;

        try {
            while (toRead > 0) {
                int bytesRead =
                        connection
                                .read(buffer, offset, toRead, isFirstTime ? timeout : eomTimeout,
                                        isFirstTime);

                offset += bytesRead;
                toRead -= bytesRead;
                isFirstTime = false;
            }
        } catch (InterruptedIOException e) {
            // Nothing arrived at the start of a message: a plain timeout, rethrown for the caller.
            if (isFirstTime)
                throw e;

            String explanation;
            String helpId;

            // offset counts from the buffer start, so for the body read this shows the header too.
            if (tracer != null)
                tracer.traceRaw("<", buffer, 0, offset);
            // S605 means the header was cut short, S601 the body; e.g. a 12-byte packet with 9
            // filled reports "only 9 bytes when expecting 12".
            if (mustStart) {
                helpId = "S605";
                explanation = "Incomplete message: only " + offset + " bytes";
            } else {
                helpId = "S601";
                explanation =
                        "Incomplete message: only " + offset + " bytes when expecting "
                                + buffer.length;
            }
            ModbusMessage.traceDiscard(tracer, helpId, explanation, buffer, 0, offset);
            throw new RecoverableIOException(helpId, explanation);
        }
    }

    private ModbusMessage receive(Connection connection, boolean request, Tracer tracer,
            ModbusCounters counters) throws InterruptedIOException, IOException,
            InterruptedException {
        byte[] header = new byte[8];
        byte[] packet;
        int transId, protocolId, length, slaveId, functionCode;
        int dataLength;
        MessageBuilder builder;

        // The header includes the function code, so one call covers everything before the data.
        read(connection, tracer, header, 0, true);
        /*
         * Transaction Identifier
         */
        transId = (header[0] & 0xff) << 8 | (header[1] & 0xff);
        /*
         * Protocol Identifier
         */
        protocolId = (header[2] & 0xff) << 8 | (header[3] & 0xff);
        /*
         * Length
         */
        length = (header[4] & 0xff) << 8 | (header[5] & 0xff);
        /*
         * Unit Identifier
         */
        slaveId = header[6] & 0xff;
        /*
         * Function Code
         */
        functionCode = header[7] & 0xff;

        // The header has not been traced yet, so it is traced raw before the discard.
        if (protocolId != 0) {
            String explanation;

            if (tracer != null)
                tracer.traceRaw("<", header, 0, header.length);
            explanation = "Incorrect protocol identifier: " + protocolId;
            ModbusMessage.traceDiscard(tracer, "S602", explanation, header, 0, header.length);
            throw new RecoverableIOException("S602", explanation);
        }

        // Length must at least cover unit id and function code.
        if (length < 2) {
            String explanation;

            if (tracer != null)
                tracer.traceRaw("<", header, 0, header.length);
            explanation = "Length (" + length + ") too small";
            ModbusMessage.traceDiscard(tracer, "S603", explanation, header, 0, header.length);
            throw new RecoverableIOException("S603", explanation);
        }

        // E.g. length 6 gives 4 data bytes and a 12-byte packet whose first 8 bytes are the
        // header.
        dataLength = length - 2;
        packet = new byte[dataLength + header.length];
        System.arraycopy(header, 0, packet, 0, header.length);

        // Length exactly 2 means a function code with no data, so no body read is needed.
        if (dataLength > 0)
            read(connection, tracer, packet, header.length, false);

        if (tracer != null)
            tracer.traceRaw("<", packet, 0, dataLength + header.length);

        // PDU is function code plus data, hence dataLength + 1; it is checked only after the whole
        // body was read, so the next read starts at the next header.
        if (dataLength + 1 > maxPdu) {
            /*
             * If we have exceeded the maximum allowable size, give up.
             */
            String explanation =
                    "PDU size (" + (dataLength + 1) + " bytes) exceeds maximum (" + maxPdu
                            + " bytes)";
            ModbusMessage.traceDiscard(tracer, "S308", explanation, packet, 0, dataLength
                    + header.length);
            throw new RecoverableIOException("S308", explanation);
        }

        builder = new MessageBuilder();
        builder.addData(packet, header.length, dataLength);

        // Carries the header's transaction id into the message.
        ModbusMessage message =
                new ModbusMessage(request, slaveId, functionCode, transId, builder.getData(), tracer);

        // If the request layout fails its size check, the response layout is tried; if that fails
        // too, the first message is still returned, without an error.
        try {
            message.checkSize(allowLongMessages);
        } catch (ModbusException e) {
            if (request) {
                /*
                 * Try interpreting it as a response
                 */
                try {
                    ModbusMessage made2 =
                            new ModbusMessage(false, slaveId, functionCode, transId,
                                    builder.getData(), tracer);

                    made2.checkSize(allowLongMessages);
                    message = made2;
                } catch (ModbusException dummy) {
                    // We'll only return the original message
                }
            }
        }
        message.traceReceive();
        return message;
    }

    @Override
    public ModbusMessage receiveRequest(Connection connection, Tracer tracer,
            ModbusCounters counters) throws InterruptedIOException, IOException,
            InterruptedException {
        for (;;) {
            // Non-requests are traced as S401 and skipped.
            ModbusMessage request = receive(connection, true, tracer, counters);

            if (request.isRequest())
                return request;

            ModbusMessage.traceDiscard(tracer, "S401", "Unexpected");
        }
    }

    @Override
    public ModbusMessage receiveResponse(Connection connection, Tracer tracer,
            ModbusCounters counters) throws InterruptedIOException, IOException,
            InterruptedException {
        return receive(connection, false, tracer, counters);
    }

    @Override
    public ModbusMessage receive(Connection connection, Tracer tracer, ModbusCounters counters)
            throws InterruptedIOException, IOException, InterruptedException {
        // Passing true lets receive fall back to the response layout when the request layout fails
        // its size check.
        return receive(connection, true, tracer, counters);
    }

    @Override
    public boolean hasTransactionIds() {
        return true;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setEomTimeout(int timeout) {
        this.eomTimeout = timeout;
    }
}
