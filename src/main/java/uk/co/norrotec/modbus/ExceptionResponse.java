package uk.co.norrotec.modbus;

import uk.co.norrotec.licence.KeyGenerator;
import uk.co.norrotec.util.LogLevel;
import uk.co.norrotec.util.Logger;

/**
 * A Modbus exception response.
 */

public final class ExceptionResponse
    extends ModbusResponse
{
    /** exception code from original message */

    private int exceptionCode;

    /** further description of error */

    private String description;

    /**
     * Create a Modbus exception response.
     *
     * @param	slave		slave address
     * @param	function	function code
     * @param	transactionId	transaction identifier
     * @param	exceptionCode	Modbus exception code
     */

    public ExceptionResponse(int slave, int function, int transactionId,
	    int exceptionCode)
    {
	// Setting the high bit marks an exception response. OR is idempotent, so a function code that
	// already has 0x80 stays unchanged.
	super(slave, function | 0x80, transactionId);
	this.exceptionCode = exceptionCode;
	// Nothing in this class sets the description, so getDescription returns null.
	description = null;
	// The exception code becomes a data byte, and only its low 8 bits are kept.
	data[length++] = (byte) exceptionCode;
    }

    /**
     * @return	exception code
     */

    public final int getExceptionCode()
    {
	return exceptionCode;
    }

    /**
     * Return additional information about the exception code.
     *
     * @return description, or null
     */

    public final String getDescription()
    {
	return description;
    }

    /**
     * Check for valid response.
     *
     * @exception	ModbusException
     *		if response is invalid
     */

    public final void validate()
	    throws ModbusException
    {
	// A valid response has at least the exception code byte.
	if (getLength() <= 0)
	    throw new ModbusException(3, "Bad response length");
    }

    /**
     * Log responses, with brief error description.
     *
     * @param	log		device to write log entry to
     */

    final void logDetails(Logger log)
    {
	// Nothing is logged without a logger or when its level value is above CONFIG's.
	if (log == null || log.getLevel().getValue() > LogLevel.CONFIG.getValue())
	    return;
	StringBuffer buffer = new StringBuffer();
	buffer.append("Error: ");
	buffer.append(KeyGenerator.errorText(exceptionCode));
	if (description != null)
	{
	    buffer.append(" - ");
	    buffer.append(description);
	}
	logLine(log, buffer.toString());
    }
}
