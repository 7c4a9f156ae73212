package uk.co.norrotec.data;

/**
 * Interface to an option value. An option is represented both by a textual
 * value, and an integer which gives its selection state.
 */

public interface OptionData extends ValueData {
	/**
	 * Return the currently selected option
	 * 
	 * @return the currently selected option
	 */

	String getOption();

	/**
	 * Set the currently selected option.
	 * 
	 * @param option
	 *            the option to set
	 * @exception DataException
	 *                if the option cannot be set
	 */

	void setOption(String option) throws DataException;

	/**
	 * Return the index of the currently selected option
	 * 
	 * @return the index of the currently selected option
	 */

	int getIndex();

	/**
	 * Sets the currently selected option by its index.
	 * 
	 * @param index
	 *            the index of the option to set
	 */

	void setIndex(int index);
}
