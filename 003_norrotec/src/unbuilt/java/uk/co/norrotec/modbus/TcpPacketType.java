/*
 * Frames Modbus messages for a TCP link. send builds an 8-byte header (transaction id, zero
 * protocol id, length, unit id, function code), appends the message data and writes it in one
 * call. receive reads that header, rejects a bad protocol id or length, reads the rest and builds
 * a request, error response or response. Both directions pass raw bytes to an optional Tracer, and
 * receive reports malformed input to an optional Reporter before throwing RecoverableIOException.
 * The shared read helper waits the long timeout only for a packet's first chunk and eomTimeout for
 * every later chunk.
 */
package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.Reporter;

public class TcpPacketType implements PacketType {

	/**
	 * Used by read only while no byte of a packet has arrived yet.
	 */
	private volatile int timeout = 1000;
	/**
	 * Used between later chunks of a packet; expiry after some bytes have arrived is reported as
	 * an incomplete message.
	 */
	private volatile int eomTimeout = 10;
	/**
	 * Limit on the received PDU, counted as function code plus data; receive rejects anything
	 * larger with S604.
	 */
	private int maxPdu = 65534;
	
	public void setMaxPdu(int maxPdu) {
		this.maxPdu = maxPdu;
	}
	
	public void setAllowLongMessages(boolean allow) {
		// setting not used for TCP protocol
	}
	
	public void send(Connection connection, Tracer tracer,
			ModbusMessage message) throws IOException, InterruptedException {
		byte[] data = message.getData();
		// 8 header bytes: 2 transaction id, 2 protocol id, 2 length, 1 unit id, 1 function code.
		byte[] buffer = new byte[data.length + 8];

		// transaction identifier
		int transactionId = message.getTransId();
		// Big-endian, and only the low 16 bits are sent, so 0x12345 goes out as 0x23 0x45.
		buffer[0] = (byte) (transactionId >> 8);
		buffer[1] = (byte) transactionId;

		// protocol identifier
		buffer[2] = 0x00;
		buffer[3] = 0x00;
		
		// length of unit id and data
		int length = data.length + 2;
		assert length <= 65535 : length;
		buffer[4] = (byte) (length >> 8);
		buffer[5] = (byte) length;
	
		// unit id
		buffer[6] = (byte) message.getSlaveId();

		// function code
		buffer[7] = (byte) message.getFunctionCode();

		System.arraycopy(data, 0, buffer, 8, data.length);

		connection.write(buffer, 0, buffer.length);
		if (tracer != null)
			tracer.traceRaw(">", buffer, 0, buffer.length);
	}

	public ModbusMessage receive(Connection connection, Tracer tracer,
			boolean isRequest, Reporter reporter) throws InterruptedIOException, IOException, InterruptedException {
		
		// header
		byte[] header = new byte[6 + 2];
		// With isStart true the first chunk uses the long timeout, and a timeout before any byte
		// arrives passes up unchanged as InterruptedIOException.
		read(connection, tracer, header, 0, true, reporter);

		int transactionId = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
		int protocolId = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		// dataLength includes the unit id and function code already read in the header, hence the
		// -2 in the sizes below.
		int dataLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);

		int slaveId = header[6] & 0xFF;
		int functionCode = header[7] & 0xFF;

		if (protocolId != 0) {
			if (tracer != null)
				tracer.traceRaw("<", header, 0, header.length);
			String msg = "Incorrect protocol identifier: " + protocolId;
			ModbusMessage.traceDiscard(tracer, "S602", msg, header, 0, header.length);
			if (reporter != null)
				reporter.warning("S602", "Invalid data received: " + msg);
			throw new RecoverableIOException("S602", msg);
		}

		if (dataLength < 2) {
			if (tracer != null)
				tracer.traceRaw("<", header, 0, header.length);
			String msg = "Length (" + dataLength + ") too small";
			ModbusMessage.traceDiscard(tracer, "S603", msg, header, 0, header.length);
			if (reporter != null)
				reporter.warning("S603", "Invalid data received: " + msg);
			throw new RecoverableIOException("S603", msg);
		}

		// For example, dataLength 7 leaves 5 data bytes after the 8-byte header, 13 bytes in all.
		byte[] buffer = new byte[dataLength - 2 + header.length];
		System.arraycopy(header, 0, buffer, 0, header.length);

		// dataLength 2 is a bare function code with no data, so nothing more is read.
		if (dataLength > 2)
			read(connection, tracer, buffer, header.length, false, reporter);

		if (tracer != null)
			tracer.traceRaw("<", buffer, 0, dataLength - 2 + header.length);

		// The PDU is function code plus data, so dataLength 7 gives a 6-byte PDU.
		if (dataLength - 2 + 1 > maxPdu) {
			String msg = "PDU size (" + (dataLength - 2 + 1)
				+ " bytes) exceeds maximum (" + maxPdu + " bytes)";
			ModbusMessage.traceDiscard(tracer, "S604", msg, buffer, 0, dataLength - 2 + header.length);
			if (reporter != null)
				reporter.warning("S604", "Invalid data received: " + msg);
			throw new RecoverableIOException("S604", msg);
		}

		MessageBuilder builder = new MessageBuilder();
		builder.addData(buffer, header.length, dataLength - 2);

		if (isRequest)
			return new ModbusRequest(slaveId, functionCode, transactionId, builder.getData());
		else if ((functionCode & 0x80) != 0 && dataLength > 2) {
			return new ModbusErrorResponse(slaveId, functionCode,
					transactionId, buffer[8] & 0xFF);
		} else {
			return new ModbusResponse(slaveId, functionCode, transactionId, builder.getData());
		}
	}

	// read remaining bytes of packet into buffer, starting at offset
	private void read(Connection connection, Tracer tracer, byte[] buffer, int offset,
			boolean isStart, Reporter reporter) throws IOException, InterruptedException {
		int length = buffer.length - offset;
		// isTimeout is true only until the first read returns, so only that read uses the long
		// timeout and passes true to the connection.
		boolean isTimeout = isStart;

		try {
			while (length > 0) {
				int timeout = isTimeout ? this.timeout : this.eomTimeout;
				int count = connection.read(buffer, offset, length, timeout, isTimeout);
				offset += count;
				length -= count;
				isTimeout = false;
			}
		} catch (InterruptedIOException e) {
			if (isTimeout)
				throw e;		// nothing received yet: pass the timeout on
			if (tracer != null)
				tracer.traceRaw("<", buffer, 0, offset);
			String msg = isStart
					? "Incomplete message: only " + offset + " bytes"
					: "Incomplete message: only " + offset + " bytes when expecting " + buffer.length;
			// S605 means the header was cut short after at least one byte; S601 means the body was
			// cut short after a full header.
			String errCode = isStart ? "S605" : "S601";
			ModbusMessage.traceDiscard(tracer, errCode, msg, buffer, 0, offset);
			if (reporter != null)
				reporter.warning(errCode, "Invalid data received: " + msg);
			throw new RecoverableIOException(errCode, msg);
		}
	}

	/**
	 * Each TCP frame carries a transaction id, which receive copies into the message it builds.
	 */
	public boolean hasTransactionIds() {
		return true;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setEomTimeout(int eomTimeout) {
		this.eomTimeout = eomTimeout;
	}

	// allow override of end-of-message delimiter
	public int setDelimiter(int delimiter) {
		return delimiter;		// ModbusTcp does not support this
	}
}
