package uk.co.norrotec.modbus;

/**
 * ASCII framing: each byte travels as two upper-case hex characters between ':' and CR LF,
 * protected by an LRC.
 */
public final class AsciiProtocol extends FrameTransport
{
// Hexadecimal / binary conversion.
// Hex digits are written upper case, but fromHexChar() is
// more tolerant.

	private static byte toHexChar(byte b)
	{
		b &= 0x0F;
		return (byte)(b < 10 ? b + '0' : b + 'A' - 10);
	}

	private int writeHexByte(byte b, byte[] buffer, int offset)
	{
		buffer[offset] = toHexChar((byte)(b >>> 4));
		buffer[offset + 1] = toHexChar(b);
		// Returned unsigned so that each byte adds 0 to 255 to the caller's LRC sum.
		return (b & 0xFF);
	}

	private static byte fromHexChar(byte b)
	{
		if (b >= '0' && b <= '9')
			return (byte)(b - '0');
		if (b >= 'A' && b <= 'F')
			return (byte)(b + 10 - 'A');
		if (b >= 'a' && b <= 'f')
			return (byte)(b + 10 - 'a');
		// Non-hex characters give 0; decodeFrame rejects them before any conversion.
		return 0;
	}

	private byte readHexByte(byte[] buffer, int offset)
	{
		return (byte)((fromHexChar(buffer[offset]) << 4) |
			fromHexChar(buffer[offset + 1]));
	}

	@Override
	protected final byte[] encodeFrame(ModbusPacket messageOut)
	{
		byte[] data = messageOut.getData();
		// Nine fixed characters: ':', two each for address, function and LRC, then CR and LF.
		byte[] buffer = new byte[(data.length << 1) + 9];

// store directly:
//	Element Contents:
//		Start of message	: 1 Byte (0x3A / ':')
//		Address field	: 2 ASCII characters
//		Function field	: 2 ASCII characters
//		Data field	: N*2 ASCII characters
//		LRC (error check)	: 2 ASCII characters
//		Stop of message
//		CR LF (cariage-return line-feed)
//		1 Byte (0x0D)
//		1 Byte (0x0A)

		int index = 0;
		int sum = 0;
		buffer[index++] = ':';
		sum += writeHexByte((byte)messageOut.getSlave(), buffer, index);
		index += 2;
		sum += writeHexByte((byte)messageOut.getFunction(), buffer, index);
		index += 2;

		for (int i = 0; i < data.length; ++i)
		{
			sum += writeHexByte(data[i], buffer, index);
			index += 2;
		}

		// The LRC is the two's complement of the byte sum, and only its low 8 bits are written.
		// For example, slave 1 and function 3 with no data give a sum of 4 and an LRC of 0xFC.
		int check = -sum;
		writeHexByte((byte)check, buffer, index);
		index += 2;
		buffer[index++] = 13;
		buffer[index] = 10;
		return buffer;
	}

	@Override
	protected final ModbusPacket decodeFrame(
		byte[] buffer, int offset, int length, boolean fRequest)
		throws ModbusException
	{
		// A valid frame is ':' plus an even number of hex characters plus CR LF, so its length is
		// odd and at least 9.
		if (length < 9 || (length & 1) == 0)
		{
			throw new ModbusException(11,
				"Invalid packet length: " +
				length + " chars");
		}

		if (buffer[offset] != ':')
		{
			throw new ModbusException(11,
				"No ':' at start of message");
		}

// Go through everything in the middle and make sure it's valid:

		for (int i = offset + 1; i < offset + length - 2; ++i)
		{
			if (Character.digit((char)buffer[i], 16) < 0)
			{
				throw new ModbusException(
					11,
					"Non-hex character in message");
			}
		}

		if (buffer[offset + length - 1] != 10 ||
			buffer[offset + length - 2] != 13)
		{
			throw new ModbusException(11,
				"CR/LF terminator missing");
		}

// We use a ModbusRequest for a request, and a ModbusResponse for a
// response, or an ExceptionResponse when the function code has its
// error bit set and there is data for the exception code.

		int index = offset + 1;
		int check = 0;
		int slave = (int)readHexByte(buffer, index) & 0xFF;
		check += slave;
		index += 2;
		int function = (int)readHexByte(buffer, index) & 0xFF;
		check += function;
		index += 2;
		// Data is whatever follows the 9 fixed characters: a 17-character frame carries 4 data
		// bytes.
		byte[] data = new byte[(length - 9) / 2];
		for (int i = 0; i < data.length; ++i)
		{
			data[i] = readHexByte(buffer, index);
			check += data[i];
			index += 2;
		}

		check += readHexByte(buffer, index);
		// The byte sum plus the received LRC must be 0 modulo 256.
		if ((-check & 0xFF) != 0)
		{
			throw new ModbusException(11,
				"Invalid LRC");
		}

		ModbusPacket message;
		// A response with the 0x80 bit set and at least one data byte becomes an exception
		// response, with byte 0 as its code.
		if (fRequest)
			message = new ModbusRequest(slave, function);
		else if ((function & 0x80) == 0 || data.length == 0)
			message = new ModbusResponse(slave, function);
		else
			message = new ExceptionResponse(slave, function, 0, (int)data[0] & 0xFF);
		message.writeBytes(data);
		message.validate();
		return message;
	}
}
