/*
 * Frames Modbus messages in the serial RTU layout: slave id, function code, data and a two-byte
 * CRC sent low byte first. send packs and writes one frame. receive reads chunk by chunk and
 * returns as soon as the bytes so far decode with a matching CRC; a silence longer than eomTimeout
 * after data ends the frame. If the stream then stops without a valid frame, decoding is retried
 * from each earlier chunk boundary to skip leading noise. Failures are traced, counted in the
 * optional counters and thrown as recoverable errors carrying a help id.
 */
package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.OverrunException;
import uk.co.norrotec.io.RecoverableIOException;

public class RtuPacketType implements PacketType {
    /**
     * Carries a help id alongside the text, so a failed decode can later be reported under the
     * same id when its bytes are finally discarded.
     */
    private class FormatException extends Exception {
        private final String helpId;

        FormatException(String helpId, String explanation) {
            super(explanation);
            this.helpId = helpId;
        }

        String getHelpId() {
            return helpId;
        }
    }

    /**
     * Volatile so a timeout changed from another thread takes effect on the next read; preTimeout
     * bounds the wait for a first byte, eomTimeout the gap that ends a frame.
     */
    private volatile int preTimeout = 1000;
    private volatile int eomTimeout = 100;

    /**
     * Largest accepted PDU (function code plus data), compared against the buffered length minus
     * the slave id and CRC bytes.
     */
    private int maxPdu = 65534;

    private boolean allowLongMessages = false;

    @Override
    public void setMaxPdu(int maxPdu) {
        // Accepted range is 20 to 65534 inclusive.
        assert maxPdu >= 4 + 16 && maxPdu <= 65534 : maxPdu;
        this.maxPdu = maxPdu;
    }

    @Override
    public void setAllowLongMessages(boolean allowLongMessages) {
        this.allowLongMessages = allowLongMessages;
    }

    @Override
    public void send(Connection connection, ModbusMessage request)
            throws IOException, InterruptedException {
        byte[] packet = pack(request);
        Tracer tracer = request.getTracer();

        if (tracer != null) {
            tracer.traceRaw(">", packet, 0, packet.length);
            request.traceSend();
        }
        connection.write(packet, 0, packet.length);
    }

    /**
     * A null counters object is allowed and simply skipped.
     */
    private void commError(ModbusCounters counters) {
        if (counters != null) {
            counters.incCommErrorCount();
            counters.addEvent(130);
        }
    }

    private ModbusMessage receive(Connection connection, boolean request, Tracer tracer,
            ModbusCounters counters) throws InterruptedIOException, IOException,
            InterruptedException {
        byte[] buffer = new byte[65537]; // hopefully big enough
        // end[i] is the fill level after the i-th read. Every read adds at least one byte, so
        // end[i] >= i and buffer.length + 1 entries are always enough.
        int[] end = new int[buffer.length + 1];
        // Entry k holds why the bytes after k + 1 reads failed to decode, so a later discard can
        // cite the reason that matches the bytes it drops.
        String[] explanations = new String[buffer.length];
        String[] helpIds = new String[buffer.length];
        int tryNo = 0;
        int bytesRead;

        end[tryNo] = 0;

        for (;;) {
            assert tryNo < end.length;
            assert end[tryNo] >= tryNo;

            // The buffer is full and still holds no valid frame, so nothing more can be read and
            // the bytes are dropped as S503.
            if (end[tryNo] >= buffer.length) {
                String explanation = "Message too long (> " + buffer.length + " bytes)";
                ModbusMessage.traceDiscard(tracer, "S503", explanation, buffer, 0, end[tryNo]);
                commError(counters);
                throw new RecoverableIOException("S503", explanation);
            }

            try {
                // Only the first read waits preTimeout and is flagged as a message start; later
                // reads wait eomTimeout, so silence after data ends the frame.
                bytesRead =
                        connection.read(buffer, end[tryNo], buffer.length - end[tryNo],
                                tryNo == 0 ? preTimeout : eomTimeout, tryNo == 0);

                if (tracer != null)
                    tracer.traceRaw("<", buffer, end[tryNo], bytesRead);
                assert bytesRead > 0;
            } catch (InterruptedIOException e) {
                // A timeout before any byte means nothing arrived; it is passed on untouched, with
                // no trace or count.
                if (tryNo == 0)
                    throw e;

                /*
                 * Try shorter messages
                 */
                int tryLen;

                // Drops the first tryLen reads and decodes the rest; e.g. reads of 2, 1 and 8
                // bytes give end = 0, 2, 3, 11, so bytes 2..10 are tried, then 3..10. tryLen equal
                // to tryNo is skipped because that slice would be empty.
                for (tryLen = 1; tryLen < tryNo; tryLen++) {
                    try {
                        ModbusMessage message =
                                unpack(buffer, end[tryLen], end[tryNo] - end[tryLen], request,
                                        tracer);

                        // The dropped prefix is reported with the reason recorded when the buffer
                        // ended exactly at that boundary.
                        ModbusMessage.traceDiscard(tracer, helpIds[tryLen - 1],
                                explanations[tryLen - 1], buffer, 0, end[tryLen]);
                        // A recovered frame still counts one communication error for the dropped
                        // prefix, then one bus message.
                        commError(counters);
                        if (counters != null) {
                            counters.incBusMessageCount();
                            if (message.isRequest()) {
                                int eventCode = 128;
                                // Slave id 0 sets extra bits: 128 | 0xc0 gives event 0xc0 (192).
                                if (message.getSlaveId() == 0)
                                    eventCode |= 0xc0;
                                counters.addEvent(eventCode);
                            }
                        }
                        message.traceReceive();
                        return message;
                    } catch (FormatException e2) {
                        // Not a valid message at this offset; try the next one
                    }
                }

                // No boundary yields a frame, so everything buffered is dropped, citing why the
                // full buffer failed on the last try.
                ModbusMessage.traceDiscard(tracer, helpIds[tryNo - 1], explanations[tryNo - 1],
                        buffer, 0, end[tryNo]);
                commError(counters);
                // Thrown from inside a catch clause, this skips the RecoverableIOException handler
                // below, so the error is not counted twice.
                throw new RecoverableIOException(helpIds[tryNo - 1], explanations[tryNo - 1]);
            } catch (RecoverableIOException e) {
                String helpId = e.getHelpId();
                String explanation = e.getMessage();
                if (tryNo != 0)
                    ModbusMessage.traceDiscard(tracer, helpId, explanation, buffer, 0, end[tryNo]);
                else
                    ModbusMessage.traceError(tracer, helpId, explanation);
                // Overruns are counted as such (event 144) instead of as a communication error.
                if (e instanceof OverrunException) {
                    if (counters != null) {
                        counters.incOverrunCount();
                        counters.addEvent(144);
                    }
                } else
                    commError(counters);
                throw e;
            }

            assert bytesRead > 0;
            assert tryNo + 1 < end.length;

            end[tryNo + 1] = end[tryNo] + bytesRead;
            tryNo++;
            assert tryNo < end.length;
            assert end[tryNo] >= tryNo;

            /*
             * Try to decode what we have received so far.
             * If it is a valid message, return it.
             * Otherwise, keep on reading.
             */
            if (end[tryNo] - 3 > maxPdu) {
                /*
                 * If we have exceeded the maximum allowable size, give up.
                 */
                String explanation =
                        "PDU size (" + (end[tryNo] - 3) + " bytes) exceeds maximum (" + maxPdu
                                + " bytes)";
                // Buffered length minus 3 (slave id and two CRC bytes) is the PDU size; e.g. 10
                // bytes give 7. It is checked before decoding, so a long stream with no valid
                // frame stops here.
                ModbusMessage.traceDiscard(tracer, "S308", explanation, buffer, 0, end[tryNo]);
                commError(counters);
                throw new RecoverableIOException("S308", explanation);
            }

            try {
                // Always decodes from offset 0, so partial chunks simply fail the CRC until the
                // whole frame has arrived.
                ModbusMessage message = unpack(buffer, 0, end[tryNo], request, tracer);

                if (counters != null) {
                    counters.incBusMessageCount();
                    if (message.isRequest()) {
                        int eventCode = 128;
                        if (message.getSlaveId() == 0)
                            eventCode |= 0xc0;
                        counters.addEvent(eventCode);
                    }
                }
                message.traceReceive();
                return message;
            } catch (FormatException e) {
                // Not yet a frame; the reason is kept in case the stream stops now, and the loop
                // reads more.
                explanations[tryNo - 1] = e.getMessage();
                helpIds[tryNo - 1] = e.getHelpId();
            }
        }
    }

    @Override
    public ModbusMessage receiveRequest(Connection connection, Tracer tracer,
            ModbusCounters counters) throws InterruptedIOException, IOException,
            InterruptedException {
        for (;;) {
            ModbusMessage request = receive(connection, true, tracer, counters);

            // Anything decoded as a response is traced as S401 and skipped, and the next frame is
            // awaited.
            if (request.isRequest())
                return request;
            else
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
        // Passing true lets unpack try the request layout first and fall back to the response
        // layout.
        return receive(connection, true, tracer, counters);
    }

    @Override
    public boolean hasTransactionIds() {
        // RTU frames have no transaction id field; decoded messages get -1.
        return false;
    }

    @Override
    public void setTimeout(int timeout) {
        this.preTimeout = timeout;
    }

    @Override
    public void setEomTimeout(int timeout) {
        this.eomTimeout = timeout;
    }

    private byte[] pack(ModbusMessage message) {
        byte[] data = message.getData();
        byte[] packet = new byte[data.length + 4];
        int crc;

        packet[0] = (byte)message.getSlaveId();
        packet[1] = (byte)message.getFunctionCode();
        System.arraycopy(data, 0, packet, 2, data.length);

        // The CRC covers slave id, function code and data; e.g. a CRC of 0x1234 is written as 0x34
        // then 0x12.
        crc = calculateCrc(packet, 0, data.length + 2);
        packet[data.length + 2] = (byte)crc;
        packet[data.length + 3] = (byte)(crc >> 8);

        return packet;
    }

    private ModbusMessage unpack(byte[] buffer, int offset, int length, boolean request,
            Tracer tracer) throws FormatException {
        int slaveId, functionCode;
        int actualCrc, expectedCrc;
        MessageBuilder builder;

        // Fewer than 4 bytes cannot hold slave id, function code and CRC.
        if (length < 4)
            throw new FormatException("S502", "Message too short (" + length + " bytes)");

        actualCrc = (buffer[offset + length - 1] & 0xff) << 8 | (buffer[offset + length - 2] & 0xff);
        expectedCrc = calculateCrc(buffer, offset, length - 2);

        if (actualCrc != expectedCrc) {
            String explanation =
                    String.format("CRC failed: %02x %02x instead of %02x %02x",
                            buffer[offset + length - 2], buffer[offset + length - 1],
                            expectedCrc & 0xff, (expectedCrc >> 8) & 0xff);
            throw new FormatException("S501", explanation);
        }

        slaveId = buffer[offset] & 0xff;
        functionCode = buffer[offset + 1] & 0xff;

        builder = new MessageBuilder();
        builder.addData(buffer, offset + 2, length - 4);

        // E.g. function code 0x83 has bit 0x80 set, so it is decoded as a response even when a
        // request was expected.
        if (request && (functionCode & 0x80) != 0) {
            /*
             * An exception function code means this is a response.
             */
            request = false;
        }

        try {
            ModbusMessage message =
                    new ModbusMessage(request, slaveId, functionCode, -1, builder.getData(), tracer);

            message.checkSize(allowLongMessages);
            return message;
        } catch (ModbusException e) {
            // If the response layout also fails, the request layout's error is reported.
            if (request) {
                /*
                 * Try interpreting it as a response
                 */
                try {
                    ModbusMessage message =
                            new ModbusMessage(false, slaveId, functionCode, -1, builder.getData(),
                                    tracer);

                    message.checkSize(allowLongMessages);
                    return message;
                } catch (ModbusException dummy) {
                    // We'll only throw the original exception
                }
            }
            // Turning the error into a FormatException lets receive keep reading or try another
            // offset instead of failing.
            throw new FormatException(e.getHelpId(), e.getExplanation());
        }
    }

    /**
     * Calculates the CRC for Modbus.
     */
    private int calculateCrc(byte[] buffer, int offset, int length) {
        // Modbus CRC-16: starts at 0xffff and, for each 1 bit shifted out, XORs in 0xa001, the
        // bit-reversed form of polynomial 0x8005.
        int crc = 0xffff;

        while (length-- > 0) {
            crc ^= buffer[offset++] & 0xff;
            for (int shift = 0; shift < 8; shift++) {
                if ((crc & 1) != 0)
                    crc = (crc >> 1) ^ 0xa001;
                else
                    crc = crc >> 1;
            }
        }

        return crc;
    }
}
