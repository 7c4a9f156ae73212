package uk.co.norrotec.modbus;

/**
 * Defines the interface required for an application to supply information about
 * its Modbus registers.
 */
public interface ModbusRegisters
{
	/**
	 * Gets a register.
	 *
	 * @param offset
	 *            the offset of the requested register
	 * @return the requested Modbus register
	 * @throws ModbusException
	 *             if the register cannot be supplied
	 */
	ModbusRegister getRegister(int offset) throws ModbusException;

	/**
	 * Returns an array containing all the registers held by this object.
	 * 
	 * @return an array containing all the registers held by this object.
	 */
	ModbusRegister[] getRegisters();
}
