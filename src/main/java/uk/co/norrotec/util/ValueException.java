package uk.co.norrotec.util;

/**
 * This exception is thrown when a value is found to be invalid. It may carry
 * a help ID.
 * 
 **/
@SuppressWarnings("serial")
public class ValueException extends Exception implements Helpful {
	private final String helpId;

	public ValueException(String details) {
		super(details);
		// Without a help id, getHelpId returns null.
		this.helpId = null;
	}

	public ValueException(String helpId, String details) {
		super(details);
		this.helpId = helpId;
	}

	@Override
	public String getHelpId() {
		return helpId;
	}
}
