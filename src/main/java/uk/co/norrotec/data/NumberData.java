package uk.co.norrotec.data;

/** Interface to a numeric value */

public interface NumberData extends ValueData {
	/** Return the value */

	long getLong();

	/**
	 * Return the value as a double. This is the double form that sits alongside getLong.
	 */
	double getDouble();

	/**
	 * Set the value.
	 * 
	 * @param value
	 *            value to be set
	 * @throws DataException
	 *             if the value cannot be set
	 */

	void setLong(long value) throws DataException;

	/**
	 * Set the value.
	 * 
	 * @param value
	 *            value to be set
	 * @throws DataException
	 *             if the value cannot be set
	 */

	void setDouble(double value) throws DataException;
}
