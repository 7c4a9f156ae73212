package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.util.Helpful;

/**
 * An input or output failure, with the help page that explains it.
 */
@SuppressWarnings("serial")
public class HIOException extends IOException implements Helpful {
	private final String helpId;

	public HIOException(String helpId, String message) {
		super(message);
		this.helpId = helpId;
	}

	@Override
	public String getHelpId() {
		return helpId;
	}
}
