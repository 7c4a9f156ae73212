package uk.co.norrotec.modbus;

/**
 * Represents a Modbus register.
 */
public interface ModbusRegister
{
	/**
	 * Gets the file number for this register.
	 * 
	 * @return the file number for this register.
	 */
	int getFileNum();

	/**
	 * Gets the address for this register.
	 * 
	 * @return the address for this register
	 */
	int getAddress();

	/**
	 * Determines if the register value is a float.
	 * 
	 * @return {@code true} if the register value is a float,
	 *         {@code false} if it is an integer.
	 */
	boolean isFloat();

	/**
	 * Sets the integer value of this register.
	 * 
	 * @param value
	 *            the new integer value of the register.
	 */
	void setValue(long value);

	/**
	 * Sets the float value of this register.
	 * 
	 * @param value
	 *            the new float value of the register.
	 */
	void setValue(double value);

	/**
	 * Gets the register's contents as a <code>long</code>.
	 * 
	 * @return the integer value of the register
	 */
	long getLongValue();

	/**
	 * Gets the register's contents as a <code>double</code>.
	 * 
	 * @return the floating-point value of the register
	 */
	double getDoubleValue();

	/**
	 * Gets the size of the value in this register.
	 * 
	 * @return the size of the register value.
	 */
	int getValueSize();

	/**
	 * Determines if this register's value is signed or unsigned.
	 * 
	 * @return {@code true} if the register value is signed, {@code false} if it
	 *         is unsigned.
	 */
	boolean isSigned();

	/**
	 * Gets the numeric radix in which to display the integer value of this
	 * register.
	 * 
	 * @return the radix to use in displaying the value.
	 */
	int getRadix();

	/**
	 * Determines if it is allowed to save a new value to this register.
	 * 
	 * @return {@code true} if new values are allowed, {@code false} if not.
	 */
	boolean isWritable();
}
