package uk.co.norrotec.modbus;

import java.io.IOException;

import uk.co.norrotec.licence.KeyGenerator;
import uk.co.norrotec.util.Helpful;

/**
 * A Modbus error: either an exception response from a slave, or a failure of this side (invalid
 * response, time-out, I/O failure) given the exception code that best describes it.
 */
public class ModbusException extends Exception implements Helpful
{
	/**
	 * No error: code 0, as shown for a normal response.
	 */
	public static final ModbusException NO_ERROR = new ModbusException(0, null, null, false);

	private int code;
	private String helpId;
	private String explanation;
	private boolean isResponse;

	public ModbusException(int code, String helpId, String explanation, boolean isResponse)
	{
		this.code = code;
		this.helpId = helpId;
		this.explanation = explanation;
		this.isResponse = isResponse;
	}

	public ModbusException(int code, String helpId, String explanation)
	{
		this(code, helpId, explanation, false);
	}

	public ModbusException(int code, String explanation)
	{
		this(code, null, explanation, false);
	}

	public ModbusException(int code)
	{
		this(code, null);
	}

	/**
	 * An I/O failure: code 10, no path to the slave.
	 */
	public ModbusException(IOException cause)
	{
		this(10, cause instanceof Helpful ? ((Helpful)cause).getHelpId() : null,
			cause.getMessage(), false);
		initCause(cause);
	}

	/**
	 * The exception response a slave sent.
	 */
	public ModbusException(ModbusMessage response)
	{
		this(response.getErrorCode(), Modbus.getHelpId(response.getErrorCode()), null, true);
	}

	public final String getExplanation()
	{
		return explanation;
	}

	@Override
	public String getHelpId()
	{
		return helpId;
	}

	public final boolean isResponse()
	{
		return isResponse;
	}

	@Override
	public String getMessage()
	{
		// The text for the code comes first; a non-null explanation is appended on its own line.
		String message = KeyGenerator.errorText(code);
		if (explanation != null)
			message += "\n" + explanation;
		return message;
	}

	public final int getErrorCode()
	{
		return code;
	}

	/**
	 * Whether an exception received matches this expected one. Responses match on their code;
	 * other failures match if both are time-outs (code 11) or both are not.
	 */
	public boolean matches(ModbusException e)
	{
		if (e == null || e.isResponse != isResponse)
			return false;
		if (isResponse)
			return e.code == code;
		return (e.code == 11) == (code == 11);
	}

	/**
	 * Equal code and kind; the help ID and explanation are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ModbusException))
			return false;
		ModbusException e = (ModbusException)o;
		return e.code == code && e.isResponse == isResponse;
	}

	@Override
	public int hashCode()
	{
		return code * 2 + (isResponse ? 1 : 0);
	}
}
