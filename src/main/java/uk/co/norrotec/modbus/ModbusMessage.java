package uk.co.norrotec.modbus;

import java.util.Arrays;

import uk.co.norrotec.util.Bytes;

/**
 * A Modbus message, either a request or a response. Contains data as received
 * or ready to be sent. The basic representation is by explicit functions to
 * extract field values. For checking the size of a message, see
 * <code>checkSize</code>. For presentation to users, the <code>trace*</code>
 * family of functions interpret the message and present it in English.
 */
public class ModbusMessage
{
	/**
	 * Immutable apart from the exception, which setException may attach after construction and
	 * only error-response tracing reads.
	 */
	private final boolean isRequest;
	private final int slaveId;
	private final int function;
	/**
	 * The PDU bytes after the function code. The slave ID and function code are held separately,
	 * which is why PDU sizes are reported as data length + 1.
	 */
	private final byte[] data;
	private ModbusException exception;
	private final int transId;
	/**
	 * Where this message is traced, or null; the tracing holds the values it carries, traced when
	 * it is sent.
	 */
	private final Tracer tracer;
	private Tracer.Tracing tracing;

	/**
	 * Constructor.
	 * 
	 * @param isRequest
	 *            {@code true} iff request message
	 * @param slaveId
	 *            slave ID
	 * @param function
	 *            function code
	 * @param transId
	 *            TCP transaction ID, or negative if none
	 * @param data
	 *            message data
	 */
	public ModbusMessage(boolean isRequest, int slaveId, int function,
			int transId, byte[] data)
	{
		this(isRequest, slaveId, function, transId, data, null);
	}

	/**
	 * Constructor for a message that traces itself.
	 * 
	 * @param isRequest
	 *            {@code true} iff request message
	 * @param slaveId
	 *            slave ID
	 * @param function
	 *            function code
	 * @param transId
	 *            TCP transaction ID, or negative if none
	 * @param data
	 *            message data
	 * @param tracer
	 *            where the message is traced; may be null
	 */
	public ModbusMessage(boolean isRequest, int slaveId, int function,
			int transId, byte[] data, Tracer tracer)
	{
		this.isRequest = isRequest;
		this.slaveId = slaveId;
		this.function = function;
		this.transId = transId;
		this.data = data;
		this.tracer = tracer;
		exception = null;
		tracing = null;
	}

	/**
	 * Constructor from existing message. Copies the message with a different
	 * slave ID.
	 * 
	 * @param slaveId
	 *            new slave ID
	 * @param message
	 *            old message
	 */
	public ModbusMessage(int slaveId, ModbusMessage message)
	{
		isRequest = message.isRequest;
		this.slaveId = slaveId;
		function = message.function;
		transId = message.transId;
		// The data array is shared with the source message, not copied, so both messages see any
		// change made through getData().
		data = message.data;
		exception = message.exception;
		tracer = message.tracer;
		tracing = message.tracing;
	}

	/**
	 * Set an exception.
	 */
	public void setException(ModbusException exception)
	{
		this.exception = exception;
	}

	/**
	 * @return the tracer given to the constructor, or null
	 */
	public Tracer getTracer()
	{
		return tracer;
	}

	/**
	 * Attach the values this message carries, to be traced when it is sent.
	 */
	public void setTracing(Tracer.Tracing tracing)
	{
		this.tracing = tracing;
	}

	/**
	 * @return {@code true} iff request message
	 */
	public boolean isRequest()
	{
		return isRequest;
	}

	/**
	 * @return slave ID
	 */
	public int getSlaveId()
	{
		return slaveId;
	}

	/**
	 * @return TCP transaction ID, or 0 if none.
	 */
	public int getTransId()
	{
		// A negative transId means "none" and reads back as 0, but equals and hashCode use the raw
		// value, so -1 and 0 do not compare equal.
		return transId < 0 ? 0 : transId;
	}

	/**
	 * @return function code
	 */
	public int getFunctionCode()
	{
		return function;
	}

	/**
	 * @return size of message data
	 */
	public int size()
	{
		return data.length;
	}

	/**
	 * @return reference to message data
	 */
	public byte[] getData()
	{
		// This is the internal array; writes through it change this message and any message copied
		// from it.
		return data;
	}

	/**
	 * @param offset
	 *            offset in message of byte
	 * @return byte value at given offset
	 */
	public int getByte(int offset)
	{
		// Mask so the result is 0..255 rather than sign-extended; e.g. byte 0xF0 gives 240, not
		// -16.
		return data[offset] & 0xff;
	}

	/**
	 * @param offset
	 *            offset in message of 16-bit integer
	 * @return value of integer at given offset
	 */
	public int getInt(int offset)
	{
		// Big-endian: bytes 0x12, 0x34 give 0x1234 (4660). Needs offset + 1 < size(), otherwise
		// the array access throws.
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	/**
	 * Copies a portion of the data from a message.
	 * 
	 * @param offset
	 *            offset of first byte to copy
	 * @param length
	 *            number of bytes to copy
	 * @return the copied data
	 */
	public byte[] getData(int offset, int length)
	{
		byte[] bytes = new byte[length];
		// Throws if offset + length runs past the data or length is negative.
		System.arraycopy(data, offset, bytes, 0, length);
		return bytes;
	}

	/**
	 * @return {@code true} iff this is an error response
	 */
	public boolean isError()
	{
		// The high bit of the function code marks an exception response; e.g. 0x83 for a failed
		// function 3.
		return (function & 0x80) != 0;
	}

	/**
	 * If this is an error response, return the error code.
	 * 
	 * @return the code for the error response, or 0 if this is not an error
	 *         response.
	 */
	public int getErrorCode()
	{
		if (isError())
		{
			// Needs at least one data byte; checkSize(boolean) guarantees this for error
			// responses.
			return getByte(0);
		}
		return 0;
	}

	/**
	 * Checks the data length of this message. Checks that the length is exactly
	 * as given.
	 * 
	 * @param expected
	 *            expected size of message data
	 * @throws ModbusException
	 *             if the message data size is not equal to the expected size
	 */
	public void checkSize(int expected) throws ModbusException
	{
		if (size() != expected)
		{
			if (isRequest)
			{
				// Both sizes get + 1 for the function-code byte, so an expected data size of 4 is
				// shown as a PDU size of 5.
				Modbus.dataError("R001", "Request PDU size incorrect: "
						+ (size() + 1) + " instead of " + (expected + 1));
			}
			else
			{
				Modbus.dataError("S201", "Response PDU size incorrect: "
						+ (size() + 1) + " instead of " + (expected + 1));
			}
		}
	}

	/**
	 * Checks the data length of this message. Checks that the length is not
	 * less than the given value.
	 * 
	 * @param minimum
	 *            minimum required size of message data
	 * @throws ModbusException
	 *             if the message data size is less than the minimum size
	 */
	public void checkMinSize(int minimum) throws ModbusException
	{
		if (size() < minimum)
		{
			if (isRequest)
			{
				Modbus.dataError("R002", "Request PDU too short: "
						+ (size() + 1) + " when it should be at least "
						+ (minimum + 1));
			}
			else
			{
				Modbus.dataError("S202", "Response PDU too short: "
						+ (size() + 1) + " when it should be at least "
						+ (minimum + 1));
			}
		}
	}

	/**
	 * Checks the data length of this message. Consults the function code to
	 * determine the minimum size. If it is a function whose length is
	 * determined by the contents of the data itself, checks that it is at least
	 * the minimum.
	 * 
	 * @param headerOnly
	 *            {@code true} if only the header part is available. If so, the
	 *            size is checked to be at least the minimum, rather than
	 *            exactly equal.
	 * @throws ModbusException
	 *             if the message data size is wrong
	 */
	public void checkSize(boolean headerOnly) throws ModbusException
	{
		// Function codes not listed in either switch pass without any size check.
		if (isRequest)
		{
			switch (function)
			{
			// Reading bits
			case 1:
			case 2:
				// Reading registers
			case 3:
			case 4:
				checkSize(4);
				break;
			// Writing single bit
			case 5:
				checkSize(4);
				break;
			// Writing single register
			case 6:
				checkMinSize(3);
				break;
			// Read exception status (serial)
			case 7:
				checkSize(0);
				break;
			// Diagnostic (serial)
			case 8:
				checkMinSize(2);
				break;
			// Get Comm Event Counter (serial)
			case 11:
				checkSize(0);
				break;
			// Writing multiple bits
			case 15:
				checkMinSize(5);
				if (!headerOnly)
				{
					// Address (2) and count (2) precede the byte count at offset 4; e.g. byte
					// count 4 means exactly 9 data bytes. The byte count is only trusted once the
					// whole message is present.
					checkSize(5 + getByte(4));
				}
				break;
			// Writing multiple registers
			case 16:
				checkMinSize(5);
				if (!headerOnly)
				{
					checkSize(5 + getByte(4));
				}
				break;
			// Report server ID
			case 17:
				checkSize(0);
				break;
			// Read File Record
			case 20:
				checkMinSize(1);
				break;
			// Write File Record
			case 21:
				checkMinSize(1);
				break;
			// Mask Write Register
			case 22:
				checkMinSize(4);
				break;
			// Read/Write Multiple Registers
			case 23:
				checkMinSize(9);
				if (!headerOnly)
				{
					// The 9-byte header is read address, read count, write address, write count,
					// then the byte count at offset 8.
					checkSize(9 + getByte(8));
				}
				break;
			// Encapsulated interface transport
			case 43:
				checkMinSize(1);
				// Sub-type 14 requests are exactly type, code and object ID, the three bytes
				// traced in traceInterpretation.
				if (getByte(0) == 14)
				{
					checkSize(3);
				}
				break;
			}
		}
		else
		// This is a response.
		{
			if (isError())
			{
				// Only the exception code byte is required. Returning here matters because an
				// error function code never matches the cases below.
				checkMinSize(1);
				return;
			}
			switch (function)
			{
			// Reading bits
			case 1:
			case 2:
				// Reading registers
			case 3:
			case 4:
				// Report server ID
			case 17:
				// Read/Write Multiple Registers
			case 23:
				checkMinSize(1);
				if (!headerOnly)
				{
					// Byte 0 counts the bytes after it; e.g. a byte count of 6 means 7 data bytes.
					checkSize(getByte(0) + 1);
				}
				break;
			// Writing single bit
			case 5:
				checkSize(4);
				break;
			// Writing single register
			case 6:
				checkMinSize(3);
				break;
			// Read exception status (serial)
			case 7:
				checkSize(1);
				break;
			// Diagnostic (serial)
			case 8:
				checkMinSize(2);
				break;
			// Get Comm Event Counter (serial)
			case 11:
				checkSize(4);
				break;
			// Writing multiple bits
			case 15:
				checkSize(4);
				break;
			// Writing multiple registers
			case 16:
				checkSize(4);
				break;
			// Read File Record
			case 20:
				checkMinSize(1);
				if (!headerOnly)
				{
					checkSize(getByte(0) + 1);
				}
				break;
			// Write File Record
			case 21:
				checkMinSize(1);
				if (!headerOnly)
				{
					checkSize(getByte(0) + 1);
				}
				break;
			// Mask Write Register
			case 22:
				checkMinSize(4);
				break;
			// Encapsulated interface transport
			case 43:
				checkMinSize(1);
				if (getByte(0) == 14)
				{
					checkMinSize(6);
				}
				break;
			}
		}
	}

	/**
	 * @return string representation of the function, e.g. "Read Holding
	 *         Registers"
	 */
	public String getFunctionName()
	{
		String functionName = Modbus.getFunctionName(function);
		if (functionName == null)
		{
			return "Function code " + function;
		}
		// The sub-function or type suffix is added only when enough data is present; otherwise the
		// base name is returned alone.
		if (function == 8 && data.length >= 2)
		{
			int subFunction = getInt(0);
			String diagFunctionName = Modbus.getDiagFunctionName(subFunction);
			if (diagFunctionName != null)
			{
				functionName += " - " + diagFunctionName;
			}
			else
			{
				functionName += " - subfunction " + subFunction;
			}
		}
		else if (function == 43 && data.length >= 1)
		{
			int eitType = getByte(0);
			String eitTypeName = Modbus.getEitTypeName(eitType);
			if (eitTypeName != null)
			{
				functionName += " - " + eitTypeName;
			}
			else
			{
				functionName += " - type " + eitType;
			}
		}
		return functionName;
	}

	/**
	 * Trace a message to the diagnostic log. At most the first 10 data bytes
	 * are shown.
	 * 
	 * @param tracer
	 *            the {@link Tracer} object to write to; may be null
	 * @param direction
	 *            indicates whether message is received ({@code "<"}) or sent (
	 *            {@code ">"})
	 * @param lead
	 *            not used
	 */
	void traceMessage(Tracer tracer, String direction, String lead)
	{
		if (tracer == null)
		{
			return;
		}
		if (!tracer.isTracing())
		{
			return;
		}
		if (!tracer.isIntTraceEnabled())
		{
			return;
		}
		StringBuilder builder = new StringBuilder();
		if (transId >= 0)
		{
			builder.append(" transid ").append(transId);
		}
		builder.append(" slave ").append(slaveId);
		builder.append(" pdulen ").append(data.length + 1).append(" func ")
				.append(function).append(": ");
		// The hex dump is capped at 10 bytes, with "..." showing that the rest was cut.
		if (data.length <= 10)
		{
			builder.append(Bytes.toHexString(data, 0, data.length));
		}
		else
		{
			builder.append(Bytes.toHexString(data, 0, 10)).append(" ...");
		}
		tracer.trace(null, direction, builder.toString());
	}

	/**
	 * Trace an explanation of what happened.
	 */
	static void traceExplanation(Tracer tracer, String helpId, String text)
	{
		if (tracer == null)
		{
			return;
		}
		tracer.trace(helpId, "      " + text);
	}

	/**
	 * Trace an error as received.
	 */
	static void traceError(Tracer tracer, String helpId, String text)
	{
		if (tracer == null)
		{
			return;
		}
		tracer.trace(helpId, "<", "     " + text);
	}

	/**
	 * Discard a message fragment. Trace an explanation of why.
	 * 
	 * @param tracer
	 *            the {@link Tracer} object
	 * @param helpId
	 *            the help ID for the explanation
	 * @param reason
	 *            the explanation
	 * @param bytes
	 *            the bytes to trace
	 * @param offset
	 *            the offset of the first byte to trace
	 * @param size
	 *            the number of bytes to trace
	 */
	static void traceDiscard(Tracer tracer, String helpId, String reason,
			byte[] bytes, int offset, int size)
	{
		if (tracer == null)
		{
			return;
		}
		if (!tracer.isTracing())
		{
			return;
		}
		if (!tracer.isIntTraceEnabled())
		{
			return;
		}
		// When raw tracing is on, these bytes were already traced, so they are only dumped here
		// when it is off.
		if (!tracer.isRawTraceEnabled())
		{
			// If raw traces enabled, all the data has already been traced
			tracer.trace(null, "<", " " + Bytes.toHexString(bytes, offset, size));
		}
		traceExplanation(tracer, helpId, "Discarded " + size + " bytes: "
				+ reason);
	}

	/**
	 * Discard a message (whole message). Trace an explanation of why.
	 */
	static void traceDiscard(Tracer tracer, String helpId, String reason)
	{
		traceExplanation(tracer, helpId, "Discarded message: " + reason);
	}

	/**
	 * Trace an english language explanation of a message transmission or
	 * reception. The message may be a normal Modbus request, a normal Modbus
	 * response or a Modbus error response.
	 * 
	 * @param tracer
	 *            the {@link Tracer} object to write to; may be null
	 */
	void traceInterpretation(Tracer tracer)
	{
		if (tracer == null)
		{
			return;
		}
		if (!tracer.isTracing())
		{
			return;
		}
		if (!tracer.isIntTraceEnabled())
		{
			return;
		}
		StringBuilder builder = new StringBuilder();
		if (isRequest)
		{
			builder.append("Request: ").append(getFunctionName());
			// Short or malformed data makes getInt/getByte throw. Fields appended before the
			// failure stay in the text, so the explanation can be partial.
			try
			{
				switch (function)
				{
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
					builder.append(": address ").append(getInt(0))
							.append(", count ").append(getInt(2));
					break;
				case 0x05:
					builder.append(": address ").append(getInt(0))
							.append(", value ").append(Integer.toHexString(getInt(2)));
					break;
				case 0x06:
					builder.append(": address ").append(getInt(0))
							.append(", data bytes ").append(size() - 2);
					break;
				case 0x08:
					// Diagnostic data follows the 2-byte sub-function at offset 0.
					builder.append(": data ").append(getInt(2));
					break;
				case 0x0f:
				case 0x10:
					builder.append(": address ").append(getInt(0))
							.append(", count ").append(getInt(2))
							.append(", byte count ").append(getByte(4))
							.append(", data bytes ").append(size() - 5);
					break;
				case 0x16:
					builder.append(": address ").append(getInt(0))
							.append(", data bytes ").append(size() - 2);
					break;
				case 0x17:
					builder.append(": read address ").append(getInt(0))
							.append(", read count ").append(getInt(2))
							.append(": write address ").append(getInt(4))
							.append(", write count ").append(getInt(6))
							.append(", byte count ").append(getByte(8))
							.append(", data bytes ").append(size() - 9);
					break;
				case 0x2b:
					if (getByte(0) == 14)
					{
						// Read device identification
						builder.append(": code ").append(getByte(1));
						builder.append(" objectid ")
								.append(String.format("%02x", getByte(2)));
					}
				}
			}
			catch (Exception e)
			{
				// If anything goes wrong, we just leave out the
				// explanation.
			}
			traceExplanation(tracer, null, builder.toString());
		}
		else if (isError())
		{
			builder.append("Error response: ");
			int errorCode = getErrorCode();
			builder.append(Modbus.getErrorMessage(errorCode));
			String helpId = null;
			// An attached exception supplies both the extra explanation and the help ID; without
			// one, the help ID comes from the error code alone.
			if (exception != null)
			{
				String message = exception.getExplanation();
				if (message != null)
				{
					builder.append(" - ").append(message);
				}
				helpId = exception.getHelpId();
			}
			else
			{
				helpId = Modbus.getHelpId(errorCode);
			}
			traceExplanation(tracer, helpId, builder.toString());
		}
		else
		{
			builder.append("Response: ").append(getFunctionName());
			try
			{
				switch (function)
				{
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x17:
					builder.append(": byte count ").append(getByte(0))
							.append(", data bytes ").append(size() - 1);
					break;
				case 0x05:
					builder.append(": address ").append(getInt(0))
							.append(", value ").append(Integer.toHexString(getInt(2)));
					break;
				case 0x06:
					builder.append(": address ").append(getInt(0))
							.append(", data bytes ").append(size() - 2);
					break;
				case 0x07:
					builder.append(": status ")
							.append(Integer.toHexString(getByte(0)));
					break;
				case 0x08:
					builder.append(": data ").append(getInt(2));
					break;
				case 0x0b:
					builder.append(": status ").append(getInt(0))
							.append(", count ").append(getInt(2));
					break;
				case 0x0f:
				case 0x10:
					builder.append(": address ").append(getInt(0))
							.append(", count ").append(getInt(2));
					break;
				case 0x11:
					builder.append(": byte count ").append(getByte(0));
					break;
				case 0x16:
					builder.append(": address ").append(getInt(0))
							.append(", data bytes ").append(size() - 2);
					break;
				case 0x2b:
					if (getByte(0) == 14)
					{
						// Read device identification
						builder.append(": code ").append(getByte(1));
					}
					break;
				}
			}
			catch (Exception e)
			{
				// If anything goes wrong, we just leave out the
				// explanation.
			}
			traceExplanation(tracer, null, builder.toString());
		}
	}

	/**
	 * Traces an outgoing Modbus message.
	 * 
	 * @param tracer
	 *            the {@link Tracer} object to write to; may be null
	 */
	void traceSend(Tracer tracer)
	{
		traceMessage(tracer, ">", null);
		traceInterpretation(tracer);
	}

	/**
	 * Traces an incoming Modbus message.
	 * 
	 * @param tracer
	 *            the {@link Tracer} object to write to; may be null
	 */
	void traceReceive(Tracer tracer)
	{
		traceMessage(tracer, "<", null);
		traceInterpretation(tracer);
	}

	/**
	 * Traces this message as sent, with the values it carries, to its own tracer.
	 */
	public void traceSend()
	{
		traceSend(tracer);
		if (tracer != null)
		{
			tracer.trace(tracing);
		}
	}

	/**
	 * Traces this message as received to its own tracer.
	 */
	public void traceReceive()
	{
		traceReceive(tracer);
	}

	/**
	 * Traces an explanation of this message to its own tracer.
	 */
	public void traceInterpretation()
	{
		traceInterpretation(tracer);
	}

	/**
	 * Traces an explanation of what happened to this message to its own tracer.
	 */
	public void traceExplanation(String helpId, String text)
	{
		traceExplanation(tracer, helpId, text);
	}

	/**
	 * Return true if the specified object is an equivalent message.
	 * 
	 * @param o
	 *            the object to compare to
	 * @return true if specified object is an equivalent message
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ModbusMessage))
		{
			return false;
		}
		ModbusMessage message = (ModbusMessage) o;
		// The attached exception is not part of equality.
		return message.isRequest == isRequest && message.slaveId == slaveId
				&& message.function == function
				&& Arrays.equals(message.data, data)
				&& message.transId == transId;
	}

	/**
	 * Return hash code.
	 * 
	 * @return hash code
	 */
	@Override
	public int hashCode()
	{
		int hash = 0;
		// Uses the same fields as equals, so equal messages hash equally.
		hash = 29 * hash + (isRequest ? 1 : 0);
		hash = 29 * hash + slaveId;
		hash = 29 * hash + function;
		hash = 29 * hash + Arrays.hashCode(data);
		hash = 29 * hash + transId;
		return hash;
	}
}
