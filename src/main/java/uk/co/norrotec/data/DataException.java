package uk.co.norrotec.data;

/**
 * This exception is thrown when an error is detected when accessing data
 * values.
 */

public final class DataException extends Exception {
	/**
	 * The reason becomes the message returned by getMessage.
	 */
	public DataException(String reason) {
		super(reason);
	}
}
