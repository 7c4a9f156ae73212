package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;

/**
 * Concrete subclass implementing TCP/IP packet format.
 */

public class TcpPacketType implements PacketType {
	private volatile int timeout = 1000;
	private volatile int eomTimeout = 10;
	private int maxPdu = 65534;
	private boolean alowLongMessages = false;

	// Counters are ignored in all of the receive methods.

	@Override
	public void setMaxPdu(int maxPdu) {
		this.maxPdu = maxPdu;
	}

	@Override
	public void setAllowLongMessages(boolean allowLongMessages) {
		this.alowLongMessages = allowLongMessages;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The message is sent with TCP framing
	 * (MBAP header added).
	 */
	@Override
	public void send (Connection connection, ModbusMessage msg, Tracer tracer)
			throws IOException, InterruptedException {
		byte[] data = msg.getData();
		// 8 = 7-byte MBAP header (transaction ID, protocol ID, length, unit ID) + function code.
		byte[] buffer = new byte[data.length+8];  // TransId(2),ProtocolId(2),Len(2),Slave(1),Func(1)
		int transId = msg.getTransId();
		buffer[0] = (byte)(transId>>8);
		buffer[1] = (byte)transId;
		buffer[3] = buffer[2] = 0;   // ModbusTCP protocol is always 0
		// The length field counts every byte after itself. 4 data bytes give len 6 and a 12-byte
		// packet.
		int len = data.length + 2;  // +2 for sLave ID & Function Code
		assert (len <= 65535) : len;
		buffer[4] = (byte)(len>>8);
		buffer[5] = (byte)len;
		buffer[6] = (byte)msg.getSlaveId();
		buffer[7] = (byte)msg.getFunctionCode();
		System.arraycopy(data, 0, buffer, 8, data.length);

		if (tracer != null) {
			tracer.traceRaw(">", buffer, 0, buffer.length);
			msg.traceSend(tracer);
		}
		connection.write(buffer, 0, buffer.length);
	}

	private void read(Connection connection, Tracer tracer,
			byte[] buf, int off, boolean first) throws IOException, InterruptedException {
		// Fills buf from off to its end; once any bytes have arrived, later reads use eomTimeout.
		int remain = buf.length-off;
		boolean initialTimeout = first;
		try {
			while (remain > 0) {
				int len = connection.read(buf, off, remain, initialTimeout? timeout: eomTimeout, initialTimeout);
				off += len;
				remain -= len;
				initialTimeout = false;
			}
		} catch (InterruptedIOException ex) {
			// Still true only when first was set and no byte arrived, so a plain idle timeout
			// propagates. A partial header gives S605; a partial body gives S601.
			if (initialTimeout) {
				throw ex;
			}
			if (tracer != null) tracer.traceRaw("<", buf, 0, off);
			String txt = first? "Incomplete message: only " + off + " bytes":
				"Incomplete message: only " + off + " bytes when expecting " + buf.length;
			String id = first? "S605": "S601";
			ModbusMessage.traceDiscard(tracer, id, txt, buf, 0, off);
			throw new RecoverableIOException(id, txt);
		}
	}

	/**
	 * Receive a message.
	 *
	 * The initial timeout applies to the first bytes of the header;
	 * the end-of-message timeout applies to the rest of the message.
	 *  
	 */
	private ModbusMessage receive (Connection connection, boolean isRequest, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		// Read the fixed 8-byte header first; its length field gives the size of the rest.
		byte[] data = new byte[7+1];   // MBAP + function code

		read(connection, tracer, data, 0, true);
		int transId = ((data[0]&0xFF)<<8) | (data[1]&0xFF);
		int protoId = ((data[2]&0xFF)<<8) | (data[3]&0xFF);
		int len = ((data[4]&0xFF)<<8) | (data[5]&0xFF);
		int slaveId = data[6]&0xFF;
		int funcCode = data[7]&0xFF;
		if (protoId != 0) {
			if (tracer != null) tracer.traceRaw("<", data, 0, data.length);
			String txt = "Incorrect protocol identifier: " + protoId;
			String id = "S602";
			ModbusMessage.traceDiscard(tracer, id, txt, data, 0, data.length);
			throw new RecoverableIOException(id, txt);
		}

		// A length below 2 cannot cover the unit ID and function code that were already read.
		if (len < 2) {
			if (tracer != null) tracer.traceRaw("<", data, 0, data.length);
			String txt = "Length (" + len + ") too small";
			String id = "S603";
			ModbusMessage.traceDiscard(tracer, id, txt, data, 0, data.length);
			throw new RecoverableIOException(id, txt);
		}
		// len now counts only data bytes: a length field of 6 leaves 4 bytes to read.
		len-=2;  // for func code and slave ID
		byte[] adu = new byte[len + data.length];
		System.arraycopy(data, 0, adu, 0, data.length);
		if (len > 0) {
			read(connection, tracer, adu, data.length, false);
		}
		if (tracer != null) {
			tracer.traceRaw("<", adu, 0, len+data.length);
		}

		// Check PDU size is within allowed limits.
		if (len + 1 > maxPdu) {
			String errorText = "PDU size (" + (len + 1) + " bytes) exceeds maximum (" + maxPdu + " bytes)";
			ModbusMessage.traceDiscard(tracer, "S604", errorText, adu, 0, len + data.length);
			throw new RecoverableIOException("S604", errorText);
		}

		MessageBuilder msgData = new MessageBuilder();
		msgData.addData(adu, data.length, len);

		ModbusMessage msg = new ModbusMessage(isRequest, slaveId, funcCode,
			transId, msgData.getData());
		// If the request check fails, the message is checked again as a response. If that check
		// also fails, the message built as a request is still returned; no exception is thrown
		// here.
		try {
			msg.checkSize(alowLongMessages);
		}  catch (ModbusException ex) {
			if (isRequest) {
				try {
					ModbusMessage msg2 = new ModbusMessage(false, slaveId, funcCode,
						transId, msgData.getData());
					msg2.checkSize(alowLongMessages);
					msg = msg2;
				}
				catch (ModbusException ex2) {
					// Ignore
				}
			}
		}
		msg.traceReceive(tracer);
		return msg;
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
	 * 
	 * @throws InterruptedIOException if initial timeout expires
	 * @throws IOException if connection fails
	 * @throws RecoverableIOException if packet is bad
	 * @throws InterruptedException if interrupted while waiting to read
	 */
	@Override
	public ModbusMessage receiveRequest(Connection connection, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		ModbusMessage msg;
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
	 * 
	 * @throws InterruptedIOException if initial timeout expires
	 * @throws IOException if connection fails
	 * @throws RecoverableIOException if packet is bad
	 * @throws InterruptedException if interrupted while waiting to read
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
	 * 
	 * @throws InterruptedIOException if initial timeout expires
	 * @throws IOException if connection fails
	 * @throws RecoverableIOException if packet is bad
	 * @throws InterruptedException if interrupted while waiting to read
	 */
	@Override
	public ModbusMessage receive(Connection connection, Tracer tracer, ModbusCounters counters)
			throws InterruptedIOException, IOException, InterruptedException {
		return receive(connection, true, tracer, counters);
	}

	@Override
	public boolean hasTransactionIds() { return true; }

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void setEomTimeout(int timeout) {
		eomTimeout = timeout;
	}

}
