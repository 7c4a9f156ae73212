package uk.co.norrotec.data;

/** Interface to a Record value. */

public interface RecordData {
	/** Return the value */

	Object[] getValues() throws CloneNotSupportedException;

	/**
	 * Return the names. Like getValues, this may throw CloneNotSupportedException.
	 */
	String[] getNames() throws CloneNotSupportedException;

	void put(String key, Object value);

	Object getField(String key);
}
