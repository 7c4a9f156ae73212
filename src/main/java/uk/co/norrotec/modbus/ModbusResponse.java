package uk.co.norrotec.modbus;

import uk.co.norrotec.util.LogLevel;
import uk.co.norrotec.util.Logger;

/**
 * A class representing a Modbus response message.
 * <p>
 * A response matching a request can be created using
 * {@link uk.co.norrotec.modbus.ModbusRequest#createResponse()}.
 * 
 * @see uk.co.norrotec.modbus.ModbusPacket
 * @see uk.co.norrotec.modbus.ModbusRequest
 */
public class ModbusResponse extends ModbusPacket
{
	/**
	 * Constructor for ModbusResponse.
	 * Bit 7 (0x80) of the function code set means exception response.
	 * 
	 * @param slave			the slave number of the slave sending the message
	 * @param function		the function code for this message
	 * @param transactionId	the message transaction ID
	 * 
	 * @see uk.co.norrotec.modbus.ModbusRequest#createResponse()
	 */
	public ModbusResponse (int slave, int function, int transactionId)
	{
		super (slave, function, transactionId);
	}
	
	/**
	 * Simple constructor for ModbusResponse.
	 * The transaction ID is set to zero.
	 * 
	 * @param slave			the slave number of the slave sending the message
	 * @param function		the function code for this message
	 * 
	 * @see #ModbusResponse(int, int, int)
	 */
	public ModbusResponse (int slave, int function)
	{
		this (slave, function, 0);
	}

	/**
	 * Check that this message is correctly formed.
	 * <p>
	 * For read functions, the byte count field in the response
	 * must match the length of the response.
	 * If it isn't, throw a ModbusException with a telling message.
	 * <p>
	 * For other function codes, any length is acceptable.
	 * 
	 * @throws ModbusException
	 */
	public void validate () throws ModbusException
	{
		boolean valid = true;
		
		switch (function)
		{
			case Modbus.FUNC_READ_COILS:
			case Modbus.FUNC_READ_DISCRETE_INPUTS:
			case Modbus.FUNC_READ_HOLDING_REGISTERS:
			case Modbus.FUNC_READ_INPUT_REGISTERS:
			case Modbus.FUNC_REPORT_SLAVE_ID:
			case Modbus.FUNC_READ_WRITE_MULTIPLE_REGISTERS:
				// The byte count at offset 0 must match the rest of the message. For example, byte
				// count 4 needs length 5. length > 0 guards the read.
				valid = getLength () > 0  &&
					getLength () == 1 + readUnsignedByte (0);
				break;
				
			case Modbus.FUNC_WRITE_SINGLE_COIL:
				valid = getLength () == 4;
				break;
				
			case Modbus.FUNC_WRITE_SINGLE_REGISTER:
				valid = getLength () >= 3;
				break;
				
			case Modbus.FUNC_WRITE_MULTIPLE_COILS:
				// Multiple-write responses carry only address and count, 2 bytes each.
				valid = getLength () == 4;
				break;
				
			case Modbus.FUNC_WRITE_MULTIPLE_REGISTERS:
				valid = getLength () == 4;
				break;
				
			case Modbus.FUNC_DIAGNOSTICS:
				valid = getLength () >= 2;
				break;
				
			case Modbus.FUNC_GET_COMM_EVENT_COUNTER:
				// Status and count, 2 bytes each.
				valid = getLength () == 4;
				break;
				
			case Modbus.FUNC_READ_EXCEPTION_STATUS:
				valid = getLength () == 1;
				break;
				
			case Modbus.FUNC_MASK_WRITE_REGISTER:
				valid = getLength () >= 4;
				break;
				
		}

		// Codes with bit 7 set match no case above and pass.
		if (!valid)
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE, "Bad response length " + getLength ());
	}

	
	/**
	 * Log the message details appropriate to the function code.
	 * 
	 * @param log the log to write into
	 */
	void logDetails (Logger log)
	{
		if (log == null)
			return;
		
		if (log.getLevel ().getValue () > LogLevel.CONFIG.getValue ())
			return;
		
		StringBuffer sb = new StringBuffer ();
		sb.append ("Response: ");
		sb.append (describe ());
		try
		{
			switch (function)
			{
				case Modbus.FUNC_READ_COILS:
				case Modbus.FUNC_READ_DISCRETE_INPUTS:
				case Modbus.FUNC_READ_HOLDING_REGISTERS:
				case Modbus.FUNC_READ_INPUT_REGISTERS:
				case Modbus.FUNC_READ_WRITE_MULTIPLE_REGISTERS:
					sb.append (": byte count ");
					sb.append (readUnsignedByte (0));
					sb.append (", data bytes ");
					sb.append (length - 1);
					break;
					
				case Modbus.FUNC_REPORT_SLAVE_ID:
					sb.append (": byte count ");
					sb.append (readUnsignedByte (0));
					sb.append (", slave ");
					// Slave and run status sit after the byte count at offsets 1 and 2; data bytes
					// counts what follows them.
					sb.append (readUnsignedByte (1));
					sb.append (", run ");
					sb.append (Integer.toHexString (readUnsignedByte (2)));
					sb.append (", data bytes ");
					sb.append (length - 3);
					break;
					
				case Modbus.FUNC_WRITE_SINGLE_COIL:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", value ");
					sb.append (Integer.toHexString (readUnsignedShort (2)));
					break;
					
				case Modbus.FUNC_WRITE_SINGLE_REGISTER:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", data bytes ");
					sb.append (length - 2);
					break;
					
				case Modbus.FUNC_WRITE_MULTIPLE_COILS:
				case Modbus.FUNC_WRITE_MULTIPLE_REGISTERS:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", count ");
					sb.append (readUnsignedShort (2));
					break;
					
				case Modbus.FUNC_DIAGNOSTICS:
					sb.append (": data ");
					sb.append (readUnsignedShort (2));
					break;
					
				case Modbus.FUNC_GET_COMM_EVENT_COUNTER:
					sb.append (": status ");
					sb.append (readUnsignedShort (0));
					sb.append (", count ");
					sb.append (readUnsignedShort (2));
					break;
					
				case Modbus.FUNC_READ_EXCEPTION_STATUS:
					sb.append (": status ");
					sb.append (Integer.toHexString (readUnsignedByte (0)));
					break;
					
				case Modbus.FUNC_MASK_WRITE_REGISTER:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", data bytes ");
					sb.append (length - 2);
					break;
			}
		}
		
		catch (ModbusException e) {}
		
		logLine (log, sb.toString ());
	}
}
