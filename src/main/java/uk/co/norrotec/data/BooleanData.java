package uk.co.norrotec.data;

/** Interface to a boolean value */

public interface BooleanData extends ValueData {
	/** Return the value */

	boolean getValue();

	/** Set the value */

	void setValue(boolean b);
}
