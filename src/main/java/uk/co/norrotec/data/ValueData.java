package uk.co.norrotec.data;

/**
 * Interface to a data value that can be set and changed
 */

public interface ValueData {
	/** Set the value from the passed string. */

	void setText(String text) throws DataException;
}
