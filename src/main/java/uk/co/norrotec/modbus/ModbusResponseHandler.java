package uk.co.norrotec.modbus;

/**
 * Receives a finished transaction holding either a response or an exception.
 */
public interface ModbusResponseHandler
{
	/**
	 * Handles the result of a Modbus request, either a valid reply or an error
	 * reply.
	 * 
	 * @param transaction
	 *            the transaction containing the result of the Modbus request.
	 */
	void handleResponse(ModbusTransaction transaction);
}
