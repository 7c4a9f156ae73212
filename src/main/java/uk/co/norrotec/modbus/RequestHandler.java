package uk.co.norrotec.modbus;

/**
 * Interface implemented by classes that respond to Modbus requests.
 */

public interface RequestHandler
{

    /**
     * Prepare response to client.
     *
     * @param	req		Modbus request
     * @return	response to request
     */

    public ModbusResponse respond(ModbusRequest req)
	throws ModbusException;

    /**
     * Reset the handler.
     */

    public void reset();
}
