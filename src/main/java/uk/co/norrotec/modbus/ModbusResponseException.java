package uk.co.norrotec.modbus;

// Exception built from a Modbus exception response; the code is taken
// from the first data byte of the response.

public class ModbusResponseException extends ModbusException
{
// may throw while reading the response
	public ModbusResponseException(ModbusPacket response)
		throws ModbusException
	{
		// Byte 0 of the response data supplies the exception code.
		super(response.readUnsignedByte(0));
	}

	@Override
	public String getMessage()
	{
		return "Error response: " + super.getMessage();
	}
}
