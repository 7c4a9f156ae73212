package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.LogLevel;
import uk.co.norrotec.util.Logger;

/**
 * An abstract class representing a modbus message.
 * 
 * @see uk.co.norrotec.modbus.ModbusRequest
 * @see uk.co.norrotec.modbus.ModbusResponse
 */
public abstract class ModbusPacket
{
	/**
	 * The slave id for this message.
	 * A value of zero means broadcast.
	 */
	protected final int slave;

	/**
	 * The function code for this message.
	 * Bit 7 set means exception response
	 */
	protected final int function;

	/**
	 * The message data bytes.
	 */
	protected final byte [] data;

	/**
	 * The transaction ID for this message.
	 */
	protected final int transactionId;

	/**
	 * The length of data in this message.
	 * The length must be in the range 0..256.
	 */
	protected int length;

	/**
	 * Protected constructor for ModbusPacket.
	 * The field <tt>length</tt> starts at zero.
	 * 
	 * @param slave         the slave number of the slave unit
	 * @param function      the Modbus function code for this message
	 * @param transactionId the message transaction ID
	 */
	protected ModbusPacket(int slave, int function, int transactionId)
	{
		this.slave = slave;
		this.function = function;
		this.transactionId = transactionId;
		// Fixed 256-byte buffer; length counts the bytes written so far. Any write past index 255
		// fails with ILLEGAL_DATA_VALUE.
		data = new byte [256];
		this.length = 0;
	}

	/**
	 * Get the slave number for this message.
	 * @return the slave number
	 */
	final public int getSlave ()
	{
		return slave;
	}

	/**
	 * Get the transaction ID for this message.
	 * @return the transaction ID
	 */
	final public int getTransactionId ()
	{
		return transactionId;
	}

	/**
	 * Get the function code for this message.
	 * @return the function code
	 */
	final public int getFunction ()
	{
		return function;
	}

	/**
	 * Get the number of data bytes for this message.
	 * @return the data length
	 */
	final public int getLength ()
	{
		return length;
	}

	/**
	 * Check that this message is correctly formed.
	 * If it isn't, throw a ModbusException with a telling message.
	 * 
	 * @throws ModbusException
	 */
	public abstract void validate () throws ModbusException;
	
	/**
	 * Get a copy of the data part of this message.
	 * This returns just the Modbus message part - the slave and
	 * function code are excluded.
	 * 
	 * @return the data part (may be zero length)
	 */
	final public byte [] getData ()
	{
		// Only the first length bytes are copied. The caller gets a separate array, so changing it
		// does not change this message.
		byte [] startup = new byte [length];
		System.arraycopy (data, 0, startup, 0, length);
		return (startup);
	}
	
	/**
	 * Read an unsigned byte from a modbus message.
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to read beyond the end of the message.
	 * 
	 * @param offset	the offset of the byte, counting from zero
	 * @return	the unsigned byte
	 * @throws ModbusException
	 */
	final public int readUnsignedByte (int offset) throws ModbusException
	{
		// The bound is length, not the buffer size, so bytes never written cannot be read. For
		// example, with length 3, offset 2 succeeds and offset 3 throws.
		if (offset + 1 > length)
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);

		try
		{
			// A negative offset passes the check above and fails here instead; it is reported with
			// the same code.
			byte b = data [offset];
			return (b & 0xff);
		}

		catch (IndexOutOfBoundsException e)
		{
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);
		}
	}
	
	/**
	 * Read an unsigned big-endian short from a modbus message.
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to read beyond the end of the message.
	 * 
	 * @param offset	the offset of the byte, counting from zero
	 * @return	the unsigned short value
	 * @throws ModbusException
	 */
	final public int readUnsignedShort (int offset) throws ModbusException
	{
		// Both bytes must lie within length. For example, with length 4, offset 2 reads bytes 2
		// and 3, and offset 3 throws.
		if (offset + 2 > length)
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);

		try
		{
			byte b1 = data [offset];
			byte b2 = data [offset + 1];

			// Big-endian: bytes 0x12 and 0x34 give 0x1234 (4660). The 0xff masks stop sign
			// extension, so 0x80 0x00 gives 32768 rather than a negative value.
			return ((b1 & 0xff) << 8) | (b2 & 0xff);
		}
		
		catch (IndexOutOfBoundsException e)
		{
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);
		}
	}
	
	/**
	 * Read a sequence of bytes from a modbus message.
	 * Copies <tt>count</tt> bytes from the  message to the returned byte
	 * array, starting from position <tt>offset</tt>.
	 * <p>
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to read beyond the end of the message.
	 * 
	 * @param offset	the offset of the first byte, counting from zero
	 * @param count		the number of bytes to read
	 * @return	the required sequence of bytes
	 * @throws ModbusException
	 */
	final public byte [] readBytes (int offset, int count)
		throws ModbusException
	{
		if (offset + count > length)
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);

		byte [] b = new byte [count];

		try
		{
			// A negative offset passes the check above; arraycopy rejects it here and it is
			// reported as ILLEGAL_DATA_VALUE.
			System.arraycopy (data, offset, b, 0, count);
		}
		
		catch (IndexOutOfBoundsException e)
		{
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);
		}

		return (b);
	}
	
	/**
	 * Write a byte to a modbus message.
	 * The length field is incremented automatically.
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to write beyond the end of the message.
	 * 
	 * @param b	the byte to write
	 * @throws ModbusException
	 */
	final public void writeByte (byte b) throws ModbusException
	{
		try
		{
			// A write at index 256 throws, so the buffer holds at most 256 bytes.
			data [length] = b;
			length++;
		}
		
		catch (IndexOutOfBoundsException e)
		{
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);
		}
	}
	
	/**
	 * Write an unsigned big-endian short to a modbus message.
	 * The length field is incremented automatically.
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to write beyond the end of the message.
	 * 
	 * @param s	the short value to write
	 * @throws ModbusException
	 */
	final public void writeShort (int s) throws ModbusException
	{
		try
		{
			// High byte first, and only the low 16 bits of s are kept. For example, 0x1234 is
			// written as 0x12 then 0x34.
			data [length] = (byte) (s >> 8);
			data [length + 1] = (byte) s;
			length += 2;
		}

		catch (IndexOutOfBoundsException e)
		{
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);
		}
	}
	
	/**
	 * Write a sequence of bytes to a modbus message.
	 * Copies <tt>count</tt> bytes from <tt>source</tt> starting at
	 * position <tt>offset</tt> and writes them to the message.
	 * The length field is incremented automatically.
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to write beyond the end of the message.

	 * @param source	source of the data
	 * @param offset	offset into the data array
	 * @param count		number of bytes to write
	 * @throws ModbusException
	 */
	final public void writeBytes (byte [] source, int offset, int count)
		throws ModbusException
	{
		try
		{
			// arraycopy checks all bounds before copying. On failure nothing is copied and length
			// is not advanced.
			System.arraycopy (source, offset, data, length, count);
			length += count;
		}

		catch (IndexOutOfBoundsException e)
		{
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE);
		}
	}
	
	/**
	 * Write a byte array to a modbus message.
	 * The length field is incremented automatically.
	 * This throws a {@link uk.co.norrotec.modbus.ModbusException}
	 * with the code {@link uk.co.norrotec.modbus.Modbus#ILLEGAL_DATA_VALUE}
	 * if the method attempts to write beyond the end of the message.
	 * 
	 * @param source	source of the byte array
	 * @throws ModbusException
	 */
	final public void writeBytes (byte [] source) throws ModbusException
	{
		writeBytes (source, 0, source.length);
	}

	/**
	 * Get a description of this message's function.
	 * For diagnostics requests the subfunction is described as well.
	 * If the function code is not known, the description is null.
	 * @return the description
	 */
	final public String describe ()
	{
		String s;
		// Masking bit 7 lets an exception response be described by its base function.
		switch (function & 0x7f)
		{
			case Modbus.FUNC_READ_COILS:
				s = "Read Coils";
				break;
			case Modbus.FUNC_READ_DISCRETE_INPUTS:
				s = "Read Discrete Inputs";
				break;
			case Modbus.FUNC_READ_HOLDING_REGISTERS:
				s = "Read Holding Registers";
				break;
			case Modbus.FUNC_READ_INPUT_REGISTERS:
				s = "Read Input Registers";
				break;
			case Modbus.FUNC_WRITE_SINGLE_COIL:
				s = "Write Single Coil";
				break;
			case Modbus.FUNC_WRITE_SINGLE_REGISTER:
				s = "Write Single Register";
				break;
			case Modbus.FUNC_READ_EXCEPTION_STATUS:
				s = "Read Exception Status";
				break;
			case Modbus.FUNC_DIAGNOSTICS:
				s = "Diagnostics";
				break;
			case Modbus.FUNC_GET_COMM_EVENT_COUNTER:
				s = "Get Comm Event Counter";
				break;
			case Modbus.FUNC_GET_COMM_EVENT_LOG:
				s = "Get Comm Event Log";
				break;
			case Modbus.FUNC_WRITE_MULTIPLE_COILS:
				s = "Write Multiple Coils";
				break;
			case Modbus.FUNC_WRITE_MULTIPLE_REGISTERS:
				s = "Write Multiple Registers";
				break;
			case Modbus.FUNC_REPORT_SLAVE_ID:
				s = "Report Slave ID";
				break;
			case Modbus.FUNC_READ_FILE_RECORD:
				s = "Read File Record";
				break;
			case Modbus.FUNC_WRITE_FILE_RECORD:
				s = "Write File Record";
				break;
			case Modbus.FUNC_MASK_WRITE_REGISTER:
				s = "Mask Write Register";
				break;
			case Modbus.FUNC_READ_WRITE_MULTIPLE_REGISTERS:
				s = "Read/Write Multiple Registers";
				break;
			case Modbus.FUNC_READ_FIFO_QUEUE:
				s = "Read FIFO Queue";
				break;
			case Modbus.FUNC_ENCAPSULATED_INTERFACE_TRANSPORT:
				s = "Read Device Identification";
				break;
			default:
				s = null;
				break;
		}
		
		// The function code must equal DIAGNOSTICS exactly, so exception responses get no
		// subfunction text. length >= 2 ensures the read at offset 0 cannot throw.
		if (s != null  &&  function == Modbus.FUNC_DIAGNOSTICS  &&  length >= 2)
		{
			try
			{
				int subfunction = readUnsignedShort (0);
				String subString;
				
				switch (subfunction)
				{
					case Modbus.DIAG_RETURN_QUERY_DATA:
						subString = "Return Query Data";
						break;
					case Modbus.DIAG_RESTART_COMM_OPTION:
						subString = "Restart Comm Option";
						break;
					case Modbus.DIAG_RETURN_DIAGNOSTIC_REGISTER:
						subString = "Return Diagnostic Register";
						break;
					case Modbus.DIAG_CHANGE_ASCII_INPUT_DELIMITER:
						subString = "Change ASCII Input Delimiter";
						break;
					case Modbus.DIAG_FORCE_LISTEN_ONLY_MODE:
						subString = "Force Listen Only Mode";
						break;
					case Modbus.DIAG_CLEAR_COUNTERS:
						subString = "Clear Counters";
						break;
					case Modbus.DIAG_RETURN_BUS_MESSAGE_COUNT:
						subString = "Return Bus Message Count";
						break;
					case Modbus.DIAG_RETURN_BUS_COMM_ERROR_COUNT:
						subString = "Return Bus Comm Error Count";
						break;
					case Modbus.DIAG_RETURN_BUS_EXCEPTION_COUNT:
						subString = "Return Bus Exception Count";
						break;
					case Modbus.DIAG_RETURN_SLAVE_MESSAGE_COUNT:
						subString = "Return Slave Message Count";
						break;
					case Modbus.DIAG_RETURN_SLAVE_NO_RESPONSE_COUNT:
						subString = "Return Slave No Response Count";
						break;
					case Modbus.DIAG_RETURN_SLAVE_NAK_COUNT:
						subString = "Return Slave NAK Count";
						break;
					case Modbus.DIAG_RETURN_SLAVE_BUSY_COUNT:
						subString = "Return Slave Busy Count";
						break;
					case Modbus.DIAG_RETURN_BUS_CHARACTER_OVERRUN_COUNT:
						subString = "Return Bus Character Overrun Count";
						break;
					case Modbus.DIAG_RETURN_OVERRUN_ERROR_COUNT:
						subString = "Return Overrun Error Count";
						break;
					case Modbus.DIAG_CLEAR_OVERRUN_COUNTER:
						subString = "Clear Overrun Counter";
						break;
					case Modbus.DIAG_GET_CLEAR_MODBUS_PLUS_STATISTICS:
						subString = "Get/Clear Modbus Plus Statistics";
						break;

					default:
						subString = null;
						break;
				}
				
				// An unknown subfunction is shown as its full decimal value.
				if (subString != null)
					s += " - " + subString;
				else
					s += " - subfunction " + subfunction;
			}
			
			catch (Exception e) {}
		}
		
		return (s);
	}
	
	/**
	 * Log this message as an outgoing message (direction &gt;).
	 * 
	 * @param log	the logger to write into
	 * @see #logMessage(Logger, String)
	 */
	final void logOutgoing (Logger log)
	{
		logMessage (log, ">");
	}
	
	/**
	 * Log this message as an incoming message (direction &lt;).
	 * 
	 * @param log	the logger to write into
	 * @see #logMessage(Logger, String)
	 */
	final void logIncoming (Logger log)
	{
		logMessage (log, "<");
	}

	/**
	 * Decode the message body and write the result to the log
	 * as an indented line.
	 * <p>
	 * Catch any exceptions.
	 * 
	 * @param log	the logger to write into
	 */
	abstract void logDetails (Logger log);

	/**
	 * Log this message.
	 * If the logger is non-null and its level is at most
	 * {@link uk.co.norrotec.util.LogLevel#CONFIG}, a line is written
	 * containing the direction, the slave, function, length and
	 * transaction ID, and the message data in hexadecimal.
	 * It is followed by the interpretation produced by
	 * <tt>logDetails</tt>.
	 * 
	 * @param log		the logger to write into
	 * @param direction	the symbol indicating outgoing (&gt;) or
	 * 	incoming (&lt;)
	 * 
	 * @see #logOutgoing(Logger)
	 * @see #logIncoming(Logger)
	 */
	private void logMessage (Logger log, String direction)
	{
		if (log == null)
			return;
		
		// Messages are logged only when the logger's level value is at most CONFIG's.
		if (log.getLevel ().getValue () > LogLevel.CONFIG.getValue ())
			return;
		
		// Caps the hex dump at 256 bytes.
		final int LOG_DATA = 256;
		StringBuffer sb;

		// Modbus message header

		sb = new StringBuffer ();
		sb.append (direction);
		sb.append (" slave ");
		sb.append (slave);
		sb.append (" func ");
		sb.append (function);
		sb.append (" len ");
		sb.append (length);
		sb.append (" id ");
		sb.append (transactionId);
		sb.append (": ");
		sb.append (Bytes.toHexString (data, 0, Math.min (length, LOG_DATA)));

		log.log (sb.toString ());

		// Details come after the header, so their indented line reads as its continuation.
		logDetails (log);
	}

	/**
	 * Calls log.log to produce a log line which is indented to indicate
	 * that it's a continuation of the previous line.
	 */
	public static void logLine (Logger log, String s)
	{
		if (log == null)
			return;
		
		if (log.getLevel ().getValue () > LogLevel.CONFIG.getValue ())
			return;
		
		// The six-space indent marks the line as a continuation of the previous log line.
		log.log ("      " + s);
	}

	/**
	 * Reports discarded incoming data.
	 * If the logger is non-null and its level is at most
	 * {@link uk.co.norrotec.util.LogLevel#CONFIG}, the data is written
	 * in hexadecimal as an incoming line, followed by the reason on
	 * a line starting with six spaces.
	 * 
	 * @param log		target logger
	 * @param reason	reason for discarding the data
	 * @param data		buffer containing the discarded data
	 * @param offset	offset of first discarded byte
	 * @param length	number of discarded bytes
	 */
	static void logIncomingDiscard (Logger log, String reason, byte [] data,
		int offset, int length)
	{
		if (log == null)
			return;
		
		if (log.getLevel ().getValue () > LogLevel.CONFIG.getValue ())
			return;
		
		log.log ("< " + Bytes.toHexString (data, offset, length));
		logLine (log, "Discarded: " + reason);
	}

	/**
	 * Indent and log a line, reporting that something was
	 * discarded for a particular reason.
	 * If the log is null, no action is taken. 
	 * 
	 * @param log
	 * @param reason
	 */
	static void logDiscardedLine (Logger log, String reason)
	{
		// logLine already handles a null log and the level check.
		logLine (log, "Discarded: " + reason);
	}
}
