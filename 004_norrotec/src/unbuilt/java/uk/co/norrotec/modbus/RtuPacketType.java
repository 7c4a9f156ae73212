package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.OverrunException;
import uk.co.norrotec.io.RecoverableIOException;

/**
 * Implement RTU packet type.
 */
public class RtuPacketType implements PacketType {
	private volatile int preTimeout = 1000;
	private volatile int eomTimeout = 100;		// end-of-message timeout
	private int maxPdu = 65534;
	private boolean allowLongMessages = false;

	/**
	 * Checked exception representing message format error.
	 * 
	 */
	private class FormatException extends Exception {
		private final String	helpId;

		FormatException(String helpId, String text) {
			super(text);
			this.helpId = helpId;
		}
		String getHelpId() { return helpId; }
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param maxPdu valid values are 20 to 65534, decimal.
	 */
	@Override
	public void setMaxPdu(int maxPdu) {
		assert (maxPdu >= 20 && maxPdu <= 65534) : maxPdu;
		this.maxPdu = maxPdu;
	}

	@Override
	public void setAllowLongMessages(boolean allowLongMessages) {
		this.allowLongMessages = allowLongMessages;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The message is sent with RTU framing
	 * (no start or end and an error-checking
	 * field after the other fields).
	 */
	@Override
	public void send(Connection connection, ModbusMessage msg, Tracer tracer) throws IOException, InterruptedException {
		byte[] buffer = pack(msg);
		if (tracer != null) {
			tracer.traceRaw(">", buffer, 0, buffer.length);
			msg.traceSend(tracer);
		}
		connection.write(buffer, 0, buffer.length);
	}

	private void commError(ModbusCounters counters) {
		if (counters != null) {
			counters.incCommErrorCount();
			counters.addEvent(130);
		}
	}

	/**
	 * Receive a packet.
	 *
	 * Read a packet of data from a connection.
	 * If read fails or data is invalid, message(s) are traced
	 * and an exception is thrown.
	 * After each read, a valid message is searched for, starting
	 * at each earlier read boundary; data before a valid message
	 * is discarded. If the end-of-message timeout expires
	 * without a valid message, the data is discarded.
	 * 
	 * @param connection is the connection to read
	 * @param isRequest should be true if a request is expected,
	 * false if response
	 * @param tracer is used for tracing
	 * @param counters for incrementing device performance counters as side-effect
	 *                 (may be null to inhibit counting)
	 * @return the message
	 * @throws InterruptedIOException if initial timeout expires
	 * @throws IOException if the connection fails
	 * @throws RecoverableIOException if the packet is bad
	 * @throws InterruptedException if interrupted while waiting to read
	 */
	private ModbusMessage receive (Connection connection, boolean isRequest, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		// 65537 = largest PDU (65534) + slave ID byte + 2 CRC bytes, so a frame at maxPdu's upper
		// limit still fits.
		byte[] buffer = new byte[65537];
		// offset[i] is where the i-th read began; offset[n] is the total bytes held. Each read
		// adds at least one byte, so n never exceeds the buffer length.
		int[] offset = new int[buffer.length + 1];
		// Entry n-1 holds the error from parsing the whole buffer (from offset 0) after the n-th
		// read; it is what gets reported when no message is found.
		String[] formatError = new String[buffer.length];
		String[] formatErrorId = new String[buffer.length];

		int n = 0;
		offset[0] = 0;
		assert (n < offset.length) : n + " " + offset.length;
		assert (offset[n] >= n) : offset[n] + " " + n;
		while (true) {
			if (offset[n] < buffer.length) {
				int newLen;
				try {
					newLen = connection.read(
						buffer, offset[n], buffer.length - offset[n], (n == 0) ? preTimeout : eomTimeout, n == 0);
					if (tracer != null) tracer.traceRaw("<", buffer, offset[n], newLen);
					assert(newLen > 0):newLen;
				} catch (InterruptedIOException ex) {
					// A timeout after some data has arrived means the frame has ended: stop
					// reading and report the last format error. A timeout with nothing read
					// propagates to the caller.
					if (n != 0) {
						break;
					}
					else throw ex;
				} catch (RecoverableIOException ex) {
					String errorId = ex.getHelpId();
					String errorText = ex.getMessage();
					if (n != 0) {
						ModbusMessage.traceDiscard(
							tracer, errorId, errorText,
							buffer, 0, offset[n]);
					} else {
						ModbusMessage.traceError(tracer, errorId, errorText);
					}
					if (ex instanceof OverrunException) {
						if (counters != null) {
							counters.incOverrunCount();
							counters.addEvent(144);
						}
					} else {
						commError(counters);
					}
					// Recoverable read errors are traced and counted here, then rethrown, so any
					// bytes already read are dropped.
					throw ex;
				}
				assert(newLen > 0);
				assert(n+1 < offset.length);
				offset[n+1] = offset[n]+newLen;
				n++;
				assert (n < offset.length) : n + " " + offset.length;
				assert (offset[n] >= n) : offset[n] + " " + n;
			} else {
				// Buffer is full
				assert(n != 0);
				formatError[n-1] = "Message too long (> " + buffer.length + " bytes)";
				formatErrorId[n-1] = "S503";
				break;
			}
			// Check PDU size is within allowed limits.
			if (offset[n] - 3 > maxPdu) {
				String errorText = "PDU size (" + (offset[n] - 3) + " bytes) exceeds maximum (" + maxPdu + " bytes)";
				ModbusMessage.traceDiscard(tracer, "S504", errorText, buffer, 0, offset[n]);
				commError(counters);
				throw new RecoverableIOException("S504", errorText);
			}

			// Look for a valid message starting at each read boundary.
			// Data before a valid message is discarded.
			// The error for a message starting at the buffer start is kept
			// for reporting if no valid message is found.
			for (int i = 0; i < n; i++) {
				try {
					// unpack checks size
					ModbusMessage msg = unpack(buffer, offset[i], offset[n] - offset[i], isRequest);
					// Bytes before offset[i] are discarded and reported with the error recorded
					// when the buffer held i reads.
					if (i != 0) {
						ModbusMessage.traceDiscard(tracer, formatErrorId[i-1], formatError[i-1],
							buffer, 0, offset[i]);
						commError(counters);
					}
					if (counters != null) {
						counters.incBusMessageCount();
						if (msg.isRequest()) {
							int event = 128;
							if (msg.getSlaveId() == 0) {
								// Slave ID 0 is a broadcast; the event becomes 0xC0 instead of
								// 0x80.
								event |= 0xc0;
							}
							counters.addEvent(event);
						}
					}
					msg.traceReceive(tracer);
					return msg;
				} catch (FormatException ex2) {
					if (i == 0) {
						formatError[n-1] = ex2.getMessage();
						formatErrorId[n-1] = ex2.getHelpId();
					}
				}
			}
		}
		// Every break above happens with n at least 1.
		if (n != 0) {
			ModbusMessage.traceDiscard(tracer, formatErrorId[n-1], formatError[n-1],
				buffer, 0, offset[n]);
			commError(counters);
		}
		throw new RecoverableIOException(formatErrorId[n-1], formatError[n-1]);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The message may be invalid in any way - this is determined
	 * by the concrete packet type. If the message is bad,
	 * details are traced and an exception is thrown.
	 * If the message is valid but is not a request,
	 * details are traced and it is dropped.
	 * This method only returns when a valid request
	 * is received. 
	 */
	@Override
	public ModbusMessage receiveRequest(Connection connection, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		ModbusMessage msg;
		// Responses are traced and dropped; only a request ends the loop. Bad frames still end the
		// call with an exception.
		while (true) {
			msg = receive(connection, true, tracer, counters);
			if (msg.isRequest()) {
				break;
			}
			ModbusMessage.traceDiscard(tracer, "S401",
				"Unexpected");
		}
		return msg;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The message may be invalid in any way - this is determined
	 * by the concrete packet type. If the message is bad,
	 * details are traced and an exception is thrown.
	 */
	@Override
	public ModbusMessage receiveResponse(Connection connection, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		return receive(connection, false, tracer, counters);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The message may be invalid in any way - this is determined
	 * by the concrete packet type. If the message is bad,
	 * details are traced and an exception is thrown.
	 */
	@Override
	public ModbusMessage receive(Connection connection, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		return receive(connection, true, tracer, counters);
	}

	@Override
	public boolean hasTransactionIds() { return false; }

	@Override
	public void setTimeout(int timeout) {
		this.preTimeout = timeout;
	}

	@Override
	public void setEomTimeout(int timeout) {
		eomTimeout = timeout;
	}

	private byte[] pack (ModbusMessage msg) {
		byte[] msgData = msg.getData();
		// 4 = slave ID + function code + 2 CRC bytes. 3 data bytes make a 7-byte frame.
		int packetLength = msgData.length+4;  // slaveid, func, crc
		byte[] buffer = new byte[packetLength];
		buffer[0] = (byte)msg.getSlaveId();
		buffer[1] = (byte)msg.getFunctionCode();
		System.arraycopy(msgData, 0, buffer, 2, msgData.length);
		int crc = calculateCrc(buffer, 0, msgData.length + 2);  // data + id + func
		// The CRC is written low byte first; unpack reads it in the same order.
		buffer[msgData.length + 2] = (byte) crc;
		buffer[msgData.length + 3] = (byte)(crc >> 8);
		return buffer;
	}

	private ModbusMessage unpack(byte[] buffer, int index, int length, boolean isRequest)
		throws FormatException {
		// 4 bytes is the smallest frame: slave ID, function code and 2 CRC bytes.
		if (length < 4) {
			throw new FormatException("S502", "Message too short (" + length + " bytes)");
		}
		int crc1 = ((buffer[index+length-1]&0xFF)<<8) | (buffer[index+length-2]&0xFF) ;  // received crc
		int crc2 = calculateCrc(buffer, index, length-2);  // calculated crc
		if (crc1 != crc2) {
			String txt =  String.format("Invalid CRC %02x %02x (should be %02x %02x)",
				buffer[index+length-2], buffer[index+length-1],
				crc2&0xFF, (crc2>>8)&0xFF);
			throw new FormatException("S501", txt);
		}

		int slaveId = buffer[index]&0xFF;
        int funcCode = buffer[index+1]&0xFF;
		MessageBuilder msgData = new MessageBuilder();
		msgData.addData(buffer, index+2, length-4);

		// A message with the exception bit set in the function code
		// is treated as a response.
		if (isRequest && (funcCode & 0x80) != 0) {
			isRequest = false;
		}
		try {
			ModbusMessage msg = new ModbusMessage(isRequest, slaveId, funcCode, -1,
				msgData.getData());
			msg.checkSize(allowLongMessages);
			return msg;
		} catch (ModbusException ex) {
			// If checking as a request fails, it is checked again as a response. This lets the
			// isRequest = true path accept either direction. If both checks fail, the
			// request-check error is the one reported.
			if (isRequest) {
				try {
					ModbusMessage msg = new ModbusMessage(false, slaveId, funcCode, -1,
						msgData.getData());
					msg.checkSize(allowLongMessages);
					return msg;
				}
				catch (ModbusException ex2) {
					// Ignore ex2;
				}
			}
			throw new FormatException(ex.getHelpId(), ex.getExplanation());
		}
	}

	/**
	 * Calculate the CRC.
	 *
	 * @param bytes are the ADU bytes
	 * @param offset is the starting offset of the ADU
	 * @param len is the size of the ADU
	 * @return the calculated CRC
	 */
	private int calculateCrc (byte[] bytes, int offset, int len) {
		// The Modbus RTU CRC-16: start value 0xFFFF, reflected polynomial 0xA001, processed least
		// significant bit first.
		int crc = 0xFFFF;
		while (len-- > 0) {
			crc ^= bytes[offset++]&0xFF;
			for (int i = 0; i < 8; i++) {
				boolean lsb = (crc & 1) != 0;
				crc >>= 1;
				if (lsb) crc ^= 0xA001;
			}
		}
		return crc;
	}

}
