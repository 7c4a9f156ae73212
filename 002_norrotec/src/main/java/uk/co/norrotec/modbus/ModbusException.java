package uk.co.norrotec.modbus;

import uk.co.norrotec.licence.KeyGenerator;

public class ModbusException extends Exception
{
	private int code;
	private String detail;

	public ModbusException(int code, String detail)
	{
		this.code = code;
		this.detail = detail;
	}

	public ModbusException(int code)
	{
		this(code, null);
	}

	public final String getDetail()
	{
		return detail;
	}

	@Override
	public String getMessage()
	{
		// The text for the code comes first; a non-null detail is appended on its own line.
		String message = KeyGenerator.errorText(code);
		if (detail != null)
			message += "\n" + detail;
		return message;
	}

	public final int getCode()
	{
		return code;
	}
}
