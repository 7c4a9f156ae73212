package uk.co.norrotec.data;

/** Interface to an integer value */

public interface IntData extends ValueData {
	/** Return the value */

	int getValue();

	/** Set the value */

	void setValue(int i) throws DataException;
}
