package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Bytes;

/**
 * Builds requests from register map entries, sends them through the transport and decodes the
 * responses back into the map.
 */
public final class RegisterMapMaster
{
	private RegisterMap registers;
	private RequestHandler transport;
	private int unitId;

// This generates a "transaction id" for each request, in the range
// 0 to 0xFFFF.  The actual values are irrelevant - we just need
// to use a different one for each concurrent request.

	private static int transactionCounter = 0;

	public RegisterMapMaster(RegisterMap registers,
		RequestHandler transport, int unitId)
	{
		this.registers = registers;
		this.transport = transport;
		this.unitId = unitId;
	}

	public final RegisterMap getRegisters()
	{
		return registers;
	}

	private synchronized static int nextTransactionId()
	{
		// The mask wraps the id, so after 0xFFFF the next value is 0.
		return ++transactionCounter & 0xFFFF;
	}

	public final void setUnitId(int unitId)
	{
		this.unitId = unitId;
	}

	// Most of the read methods have to check for a broadcast address.
	// We factor this test out here:
	private void rejectBroadcastRead()
		throws ModbusException
	{
		// Unit id 0 is the broadcast address, which gets no reply to a read.
		if (unitId == 0)
			throw new ModbusException(1,
				"Can't broadcast a read request");
	}

/*
 * We have several read and write methods.  The read methods take the
 * response from the slave and decode it into the appropriate register
 * map entries.  The write methods encode the appropriate register map
 * entries for transmission to the slave.
 * 
 * To determine which of the Modbus functions is required for a given
 * Address, we rely on the getSpaceType method of the address map.
 */

	public final void read(int address, int count)
		throws ModbusException
	{
		rejectBroadcastRead();
		switch (registers.getAddressSpace().getSpaceType(address))
		{
		case 0:
			// A unit size of 0 means count is already in bits. Otherwise each unit holds unitSize
			// bytes, so 3 units of 2 bytes ask for 48 bits.
			int unitSize = registers.getCoilSize();
			readCoils(address, unitSize == 0 ? count :
				count * unitSize * 8);
			break;

		case 1:
			unitSize = registers.getInputSize();
			readDiscreteInputs(address, unitSize == 0 ? count :
				count * unitSize * 8);
			break;

		case 2:
			readInputRegisters(address, count);
			break;

		case 3:
			readHoldingRegisters(address, count);
			break;
		}
	}

	public final void write(int address, int count)
		throws ModbusException
	{
		switch (registers.getAddressSpace().getSpaceType(address))
		{
		case 0:
			int unitSize = registers.getCoilSize();
			writeMultipleCoils(address, unitSize == 0 ? count :
				count * unitSize * 8);
			break;

		case 1:
			throw new ModbusException(
				2,
				"Writing to Discrete Input not allowed");

		case 2:
			throw new ModbusException(
				2,
				"Writing to Input Register not allowed");

		case 3:
			writeMultipleRegisters(address, count);
			break;
		}
	}

	public final void readHoldingRegisters(
		int address, int count)
		throws ModbusException
	{
		rejectBroadcastRead();
		// The transport is read once into a local, so a concurrent disconnect cannot null it
		// between the check and the call.
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");
		// The quantity sent is what advanceAddress returns, while count is still what decodeRange
		// is given.
		int advance = registers.advanceAddress(address, count);
		int offset = registers.getHoldingIndex(address);
		ModbusRequest request = new ModbusRequest(
			unitId, 3,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(advance);
		ModbusResponse response = port.respond(request);
		// The first response byte is the count of data bytes that follow.
		int size = response.readUnsignedByte(0);
		byte[] data = response.readBytes(1, size);

// Now copy the data into the Register values in the map:

		registers.decodeRange(data, address, count);
	}

	public final void readInputRegisters(
		int address, int count)
		throws ModbusException
	{
		rejectBroadcastRead();
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");
		int advance = registers.advanceAddress(address, count);
		int offset = registers.getCoilIndex(address);
		ModbusRequest request = new ModbusRequest(
			unitId, 4,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(advance);
		ModbusResponse response = port.respond(request);
		int size = response.readUnsignedByte(0);
		byte[] data = response.readBytes(1, size);

// Now copy the data into the Register values in the map:

		registers.decodeRange(data, address, count);
	}

/* Request:
		Function code	: 1 Byte (0x01)
		Starting Address	: 2 Bytes
		Quantity of coils	: 2 Bytes
	Response:
		Function code	: 1 Byte (0x01)
		Byte count	: 1 Byte
		Coil Status	: N* Bytes
*/
	public final void readCoils(int address, int quantity)
		throws ModbusException
	{
		rejectBroadcastRead();
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");

// Unit size in bytes, and the number of bytes needed to hold the bits.

		final int coilSize = registers.getCoilSize();
		// Bits round up to whole bytes, so 20 coils need 3 bytes.
		final int numBytes = (quantity + 7) / 8;

// and here, we have the number of bits per unit

		final int numBitsPerByte = coilSize == 0 ? 1 : coilSize << 3;

		int offset = registers.findIndexOf(new AddressKey(address, 0));

		// Units round up too: 20 coils in 1-byte units make 3 units.
		final int numUnits = (quantity + numBitsPerByte - 1) / numBitsPerByte;

		ModbusRequest request = new ModbusRequest(
			unitId, 1,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(quantity);

// expecting an array of coil status

		ModbusResponse response = port.respond(request);
		int count = response.readUnsignedByte(0);
		// A byte count other than the one derived from quantity is rejected with code 3 before
		// anything is decoded.
		if (count != numBytes)
		{
			throw new ModbusException(3,
				"Wrong byte count in response (" +
				response.readUnsignedByte(0) +
				" when expecting " + numBytes + ")");
		}

// Now we have these values in the response, but not in quite the
// same shape as we need to set in the register map.  We may need
// to swap the bytes.

		byte[] data = response.readBytes(1, numBytes);
		// The swap happens before decoding, so decodeRange only ever sees swapped data when the
		// map has multi-byte coils.
		if (registers.hasMultipleCoils())
			Bytes.byteSwap(data);
		registers.decodeRange(data, address, numUnits);
	}


/* Request:
		Function code	: 1 Byte (0x02)
		Starting Address	: 2 Bytes
		Quantity of inputs	: 2 Bytes
	Response:
		Function code	: 1 Byte (0x02)
		Byte count	: 1 Byte
		Input Status	: N* Bytes
*/
	public final void readDiscreteInputs(
		int address, int count)
		throws ModbusException
	{
		rejectBroadcastRead();
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");

// Unit size in bytes, and the number of bytes needed to hold the bits.

		final int inputSize = registers.getInputSize();
		// Same rounding as readCoils: 9 inputs need 2 bytes.
		final int numBytes = (count + 7) / 8;

// and here, we have the number of bits per unit

		final int numBitsPerByte = inputSize == 0 ? 1 : inputSize << 3;

		int offset = registers.findIndex(new AddressKey(address, 0));

		final int numUnits = (count + numBitsPerByte - 1) / numBitsPerByte;

		ModbusRequest request = new ModbusRequest(
			unitId, 2,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(count);

// expecting an array of input status

		ModbusResponse response = port.respond(request);
		int bytes = response.readUnsignedByte(0);
		if (bytes != numBytes)
		{
			throw new ModbusException(3,
				"Wrong byte count in response (" +
				response.readUnsignedByte(0) +
				" when expecting " + numBytes + ")");
		}

// Now we have these values in the response, but not in quite the
// same shape as we need to set in the register map.  We may need
// to swap the bytes.

		byte[] data = response.readBytes(1, numBytes);
		if (registers.hasMultipleInputs())
			Bytes.byteSwap(data);
		registers.decodeRange(data, address, numUnits);
	}

	public final void writeMultipleRegisters(
		int address, int count)
		throws ModbusException
	{
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");
		int advance = registers.advanceAddress(address, count);
		int offset = registers.getHoldingIndex(address);
		byte[] data = registers.encodeRange(address, count);
		ModbusRequest request = new ModbusRequest(
			unitId, 16,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(advance);
		// The byte count field is a single byte, so only the low 8 bits of the data length go into
		// it.
		request.writeByte((byte)data.length);
		request.writeBytes(data);
		port.respond(request);
	}

	public final void writeSingleRegister(int address)
		throws ModbusException
	{
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");
		int offset = registers.getHoldingIndex(address);
		byte[] data = registers.encodeRange(address, 1);
		ModbusRequest request = new ModbusRequest(
			unitId, 6,
			nextTransactionId());
		request.writeShort(offset);
		// Function 6 carries the encoded value straight after the address, with no quantity or
		// byte count.
		request.writeBytes(data);
		port.respond(request);
	}

	public final void maskWriteRegister(int address, long andMask, long orMask)
		throws ModbusException
	{
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");
		int offset = registers.getHoldingIndex(address);
		int size = registers.getValueSize(address);
		// The AND mask fills the first half of the buffer and the OR mask the second.
		byte[] buffer = new byte[size << 1];
		registers.encodeValue(size, andMask, buffer, 0, 0);
		registers.encodeValue(size, orMask, buffer, size, 0);
		ModbusRequest request = new ModbusRequest(
			unitId, 22,
			nextTransactionId());
		request.writeShort(offset);
		request.writeBytes(buffer);
		port.respond(request);
	}

	public final void writeMultipleCoils(int address, int quantity)
		throws ModbusException
	{
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");

// Unit size in bytes, and the number of bytes needed to hold the bits.

		final int coilSize = registers.getCoilSize();
		final int numBytes = (quantity + 7) / 8;

// and here, we have the number of bits per unit

		final int numBitsPerByte = coilSize == 0 ? 1 : (coilSize << 3);

		int offset = registers.findIndexOf(new AddressKey(address, 0));

// Number of units covering the bits, and the number of bytes
// their encoding should take:

		final int numUnits = (quantity + numBitsPerByte - 1) / numBitsPerByte;
		// With a unit size of 0 each unit is one bit, so 10 units pack into 2 bytes. Otherwise
		// each unit takes coilSize bytes, and any other encoded length is rejected below.
		final int groupBytes = coilSize == 0 ? (numUnits + 7) / 8 : numUnits * coilSize;
		byte[] groupData = registers.encodeRange(address, numUnits);

// Check the encoded length and, where necessary, swap the bytes:

		if (groupData.length != groupBytes)
			throw new ModbusException(3,
				"Response is wrong length");
		if (registers.hasMultipleCoils())
			Bytes.byteSwap(groupData);

// Now we can send the request:

		ModbusRequest request = new ModbusRequest(
			unitId, 15,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(quantity);
		// This is the requested bit count rounded up to bytes, not the length of the encoded data.
		request.writeByte((byte)numBytes);
		request.writeBytes(groupData);
		port.respond(request);
	}

	public final void writeSingleCoil(int address)
		throws ModbusException
	{
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");

// This represents the unit size in bytes.

		final int coilSize = registers.getCoilSize();
		final int numBytes = coilSize == 0 ? 1 : coilSize;
		int offset = registers.findIndexOf(new AddressKey(address, 0));

		byte[] data = registers.encodeRange(address, 1);

// Check the encoded length and, where necessary, swap the bytes:

		if (data.length != numBytes)
			throw new ModbusException(3,
				"Response is wrong length");
		if (registers.hasMultipleCoils())
			Bytes.byteSwap(data);
		// Only bit 0 of the first byte is used; Modbus sends ON as 0xFF00 and OFF as 0.
		int newValue = ((data[0] & 0x01) != 0) ? 0xFF00 : 0;

// Now we can send the request:

		ModbusRequest request = new ModbusRequest(
			unitId, 5,
			nextTransactionId());
		request.writeShort(offset);
		request.writeShort(newValue);
		port.respond(request);
	}

	public final void readWriteMultipleRegisters(
		int readAddress, int readCount,
		int writeAddress, int writeCount)
		throws ModbusException
	{
		rejectBroadcastRead();
		RequestHandler port = transport;
		if (port == null)
			throw new ModbusException(10,
				"Connection not open");
		int readAdvance = registers.advanceAddress(
			readAddress, readCount);
		int readOffset = registers.getHoldingIndex(readAddress);
		int writeAdvance = registers.advanceAddress(
			writeAddress, writeCount);
		int writeOffset = registers.getHoldingIndex(writeAddress);
		// The write data is encoded before sending; the read data comes back in the same exchange
		// and is decoded afterwards.
		byte[] data = registers.encodeRange(writeAddress, writeCount);
		ModbusRequest request = new ModbusRequest(
			unitId, 23,
			nextTransactionId());
		request.writeShort(readOffset);
		request.writeShort(readAdvance);
		request.writeShort(writeOffset);
		request.writeShort(writeAdvance);
		request.writeByte((byte)data.length);
		request.writeBytes(data);

		ModbusResponse response = port.respond(request);
		int size = response.readUnsignedByte(0);
		data = response.readBytes(1, size);

// Now copy the data into the Register values in the map:

		registers.decodeRange(data, readAddress, readCount);
	}

// Stop everything - clear up the connection etc.

	public final void disconnect()
	{
		RequestHandler port = transport;
		// The field is cleared before reset, so later calls find no transport and fail with code
		// 10.
		transport = null;
		if (port != null)
			port.reset();
	}
}
