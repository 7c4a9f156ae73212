package uk.co.norrotec.modbus;

import uk.co.norrotec.util.LogLevel;
import uk.co.norrotec.util.Logger;

/**
 * A class representing a Modbus request message.
 * <p>
 * A response is expected unless the slave number is zero (broadcast);
 * {@link #setExpectsResponse(boolean)} changes this.
 * 
 * @see uk.co.norrotec.modbus.ModbusPacket
 * @see uk.co.norrotec.modbus.ModbusResponse
 */
public final class ModbusRequest extends ModbusPacket
{
	/**
	 * True if a response is expected.
	 */
	private boolean expectsResponse;

	/**
	 * Constructor for ModbusRequest.
	 * A slave number of zero means broadcast.
	 * 
	 * @param slave			the slave number to send the message to.
	 * @param function		the function code for this message
	 * @param transactionId	the message transaction ID
	 */
	public ModbusRequest (int slave, int function, int transactionId)
	{
		super (slave, function, transactionId);
		// Broadcast (slave 0) expects no response by default.
		expectsResponse = slave != 0;
	}

	/**
	 * Simple constructor for ModbusRequest.
	 * The transaction ID is set to zero.
	 * 
	 * @param slave			the slave number to send the message to.
	 * @param function		the function code for this message
	 * @see #ModbusRequest(int, int, int)
	 */
	public ModbusRequest (int slave, int function)
	{
		this (slave, function, 0);
	}

	/**
	 * Create a response with the slave, function code and
	 * transaction ID of this request.
	 * 
	 * @return the constructed response
	 */
	public final ModbusResponse createResponse ()
	{
		// Slave, function and transaction ID are copied so a reply can be matched to this request.
		return (new ModbusResponse (slave, function, transactionId));
	}
	
	/**
	 * Create an echo response.
	 * If this request is of a type which has an echo response,
	 * the echo is automatically extracted and added to a new
	 * response.
	 * 
	 * @return the constructed response
	 */
	public final ModbusResponse createEchoResponse ()
	{
		ModbusResponse response = createResponse ();
		
		try
		{
			// Single writes, diagnostics and mask write echo all their data. Multiple writes echo
			// only address and count, the first 4 bytes. Other functions get an empty response.
			switch (function)
			{
				case Modbus.FUNC_WRITE_SINGLE_COIL:
				case Modbus.FUNC_WRITE_SINGLE_REGISTER:
				case Modbus.FUNC_DIAGNOSTICS:
				case Modbus.FUNC_MASK_WRITE_REGISTER:
					response.writeBytes (getData ());
					break;

				case Modbus.FUNC_WRITE_MULTIPLE_COILS:
				case Modbus.FUNC_WRITE_MULTIPLE_REGISTERS:
					// If the request is too short, a read throws; the exception is swallowed
					// below, and the response holds only what was written before it.
					response.writeShort (readUnsignedShort (0));
					response.writeShort (readUnsignedShort (2));
					break;
			}
		}

		catch (ModbusException e)
		{
		}
		
		return (response);
	}

	/**
	 * Change the setting of the expectsResponse flag of the request.
	 * <p>
	 * The default is true unless the slave number is zero.
	 *
	 * @param flag	true if a response is expected
	 */
	public final void setExpectsResponse (boolean flag)
	{
		expectsResponse = flag;
	}
	
	/**
	 * Get the value of the expectsResponse flag of this request.
	 * @return true if a response is expected
	 */
	public final boolean getExpectsResponse ()
	{
		return (expectsResponse);
	}
	
	/**
	 * Check that this message is correctly formed.
	 * If it isn't, throw a ModbusException with a telling message.
	 * <p>
	 * For other function codes, any length is acceptable.
	 * 
	 * @throws ModbusException
	 */
	public final void validate () throws ModbusException
	{
		boolean valid = true;
		
		switch (function)
		{
			case Modbus.FUNC_READ_COILS:
			case Modbus.FUNC_READ_DISCRETE_INPUTS:
			case Modbus.FUNC_READ_HOLDING_REGISTERS:
			case Modbus.FUNC_READ_INPUT_REGISTERS:
			case Modbus.FUNC_WRITE_SINGLE_COIL:
				// Address plus count or value, 2 bytes each.
				valid = getLength () == 4;
				break;
				
			case Modbus.FUNC_WRITE_SINGLE_REGISTER:
				valid = getLength () >= 3;
				break;
				
			case Modbus.FUNC_WRITE_MULTIPLE_COILS:
			case Modbus.FUNC_WRITE_MULTIPLE_REGISTERS:
				// 5 is address (2) + count (2) + byte count (1). For example, byte count 4 needs
				// length 9. The first test guards the read at offset 4.
				valid = getLength () >= 5  &&
					getLength () == 5 + readUnsignedByte (4);
				break;

			case Modbus.FUNC_DIAGNOSTICS:
				valid = getLength () >= 2;
				break;
				
			case Modbus.FUNC_GET_COMM_EVENT_COUNTER:
			case Modbus.FUNC_READ_EXCEPTION_STATUS:
			case Modbus.FUNC_REPORT_SLAVE_ID:
				// These requests carry no data.
				valid = getLength () == 0;
				break;
				
			case Modbus.FUNC_MASK_WRITE_REGISTER:
				valid = getLength () >= 4;
				break;
				
			case Modbus.FUNC_READ_WRITE_MULTIPLE_REGISTERS:
				// 9 is read address, read count, write address and write count (2 bytes each) plus
				// the byte count. For example, byte count 6 needs length 15.
				valid = getLength () >= 9  &&
					getLength () == 9 + readUnsignedByte (8);
				break;
		}

		if (!valid)
			throw new ModbusException (Modbus.ERROR_ILLEGAL_DATA_VALUE, "Bad request length " + getLength ());
	}

	/**
	 * Decode the message body and write the result
	 * to the log, indented by six spaces.
	 * <p>
	 * Catch any exceptions.
	 */
	final void logDetails (Logger log)
	{
		if (log == null)
			return;
		
		if (log.getLevel ().getValue () > LogLevel.CONFIG.getValue ())
			return;
		
		StringBuffer sb = new StringBuffer ();
		sb.append ("Request: ");
		// A null description is appended as the text "null".
		sb.append (describe ());
		
		// If a read runs past a short message, the exception is swallowed and the part already
		// built is still logged.
		try
		{
			switch (function)
			{
				case Modbus.FUNC_READ_COILS:
				case Modbus.FUNC_READ_DISCRETE_INPUTS:
				case Modbus.FUNC_READ_HOLDING_REGISTERS:
				case Modbus.FUNC_READ_INPUT_REGISTERS:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", count ");
					sb.append (readUnsignedShort (2));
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
					
				case Modbus.FUNC_DIAGNOSTICS:
					sb.append (": data ");
					// Reads the data word at offset 2, after the subfunction at offset 0.
					sb.append (readUnsignedShort (2));
					break;
					
				case Modbus.FUNC_WRITE_MULTIPLE_COILS:
				case Modbus.FUNC_WRITE_MULTIPLE_REGISTERS:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", count ");
					sb.append (readUnsignedShort (2));
					sb.append (", byte count ");
					sb.append (readUnsignedByte (4));
					sb.append (", data bytes ");
					sb.append (length - 5);
					break;
					
				case Modbus.FUNC_MASK_WRITE_REGISTER:
					sb.append (": address ");
					sb.append (readUnsignedShort (0));
					sb.append (", data bytes ");
					sb.append (length - 2);
					break;

				case Modbus.FUNC_READ_WRITE_MULTIPLE_REGISTERS:
					sb.append (": read address ");
					sb.append (readUnsignedShort (0));
					sb.append (", read count ");
					sb.append (readUnsignedShort (2));
					sb.append (": write address ");
					sb.append (readUnsignedShort (4));
					sb.append (", write count ");
					sb.append (readUnsignedShort (6));
					sb.append (", byte count ");
					sb.append (readUnsignedByte (8));
					sb.append (", data bytes ");
					sb.append (length - 9);
					break;
			}
		}
		
		catch (ModbusException e) {}
		
		logLine (log, sb.toString ());
	}
}
