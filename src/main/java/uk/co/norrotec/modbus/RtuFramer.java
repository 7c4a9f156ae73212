package uk.co.norrotec.modbus;

/**
 * A message encoder/decoder for Modbus RTU protocol.
 * The CRC is calculated and added. A fault in the CRC results in an
 * exception being thrown.
 */
public final class RtuFramer extends FrameTransport
{
	/**
	 * Constructor for RtuFramer.
	 */
	public RtuFramer ()
	{
		super ();
	}

	/**
	 * Encode a message as a frame: slave, function code, data and
	 * CRC (low byte first).
	 * 
	 * @param message	a reference to the message
	 * @return the constructed frame (in a byte array)
	 */
	protected final byte [] encodeFrame (ModbusPacket message)
	{
		byte [] data = message.getData ();
		// Slave and function (2) + data + CRC (2).
		byte [] packet = new byte [2 + data.length + 2];
		packet [0] = (byte) message.getSlave ();
		packet [1] = (byte) message.getFunction ();
		System.arraycopy (data, 0, packet, 2, data.length);
		// The CRC covers slave, function and data, not its own two bytes.
		int crc = crc16 (packet, 0, data.length + 2);
		// Low byte first. For example, CRC 0x1234 is sent as 0x34 then 0x12.
		packet [2 + data.length] = (byte) crc;
		packet [2 + data.length + 1] = (byte) (crc >> 8);
		return (packet);
	}
	
	/**
	 * Decode an incoming frame.
	 * Construct one of the three subclasses of ModbusPacket, as appropriate.
	 * Also validates and checks CRC.
	 * 
	 * @param data	contains the raw message
	 * @param offset offset of packet within array
	 * @param length packet length
	 * @param isRequest true if the data is request data, false if response
	 * @return the decoded message
	 */
	protected final ModbusPacket decodeFrame (byte [] data, int offset,
		int length, boolean isRequest)
	{
		try
		{
			// The minimum frame is slave, function and 2 CRC bytes.
			if (length < 4)
				throw new ModbusException (11,
					"Packet too short: " + length + " bytes");
			// The received CRC is low byte first, so the last byte is the high half.
			int crc = (data [offset + length - 1] & 0xff) << 8;
			crc |= data [offset + length - 2] & 0xff;
			int computed = crc16 (data, offset, length - 2);
			if (crc != computed)
				throw new ModbusException (11,
					"Invalid CRC");
			int slave = data [offset] & 0xff;
			int function = data [offset + 1] & 0xff;
			ModbusPacket message;
			
			if (isRequest)
				message = new ModbusRequest (slave, function);
			
			else if (((function & Modbus.EXCEPTION_BIT) != 0)  &&
				(length > 4))
				
				message = new ExceptionResponse (slave, function, 0, data [offset + 2] & 0xff);
			
			else
				message = new ModbusResponse (slave, function);

			// Copies everything between the function code and the CRC: length - 4 bytes.
			message.writeBytes (data, offset + 2, length - 4);
			// Frames with a good CRC can still be rejected here for a bad data length.
			message.validate ();

			return (message);
		}

		catch (Throwable t)
		{
			// Rethrows the original throwable without declaring checked exceptions.
			throw sneakyThrow (t);
		}
	}

	/**
	 * Compute the CRC-16 of a message.
	 * @param data	message data
	 * @param offset offset of first byte of message
	 * @param length message length
	 * @return the CRC
	 */
	private static int crc16 (byte [] data, int offset, int length)
	{
		// CRC-16 as used by Modbus: start at 0xFFFF and shift right with the reflected polynomial
		// 0xA001, low bit first.
		int crc = 0xffff;
		int polynomial = 0xa001;
		
		for (int i = 0;  i < length; i++)
		{
			crc = crc ^ (data [offset + i] & 0xff);

			for (int j = 0; j < 8; j++)
			{
				if ((crc & 1) != 0)
					crc = (crc >> 1) ^ polynomial;

				else
					crc = crc >> 1;
			}
		}
		
		return (crc);
	}

	/**
	 * Rethrow a throwable without declaring it.
	 */
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T
	{
		throw (T) t;
	}
}
