package uk.co.norrotec.io;

import java.io.InterruptedIOException;

import uk.co.norrotec.util.Helpful;

/**
 * A read or write timed out, with the help page that explains it.
 */
@SuppressWarnings("serial")
public class HInterruptedIOException extends InterruptedIOException implements Helpful {
	private final String helpId;

	public HInterruptedIOException(String helpId, String message) {
		super(message);
		this.helpId = helpId;
	}

	@Override
	public String getHelpId() {
		return helpId;
	}
}
