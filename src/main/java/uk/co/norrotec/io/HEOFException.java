package uk.co.norrotec.io;

import java.io.EOFException;

import uk.co.norrotec.util.Helpful;

/**
 * The connection was closed, by this end or by the peer, with the help page that explains it.
 */
@SuppressWarnings("serial")
public class HEOFException extends EOFException implements Helpful {
	private final String helpId;

	public HEOFException(String helpId, String message) {
		super(message);
		this.helpId = helpId;
	}

	@Override
	public String getHelpId() {
		return helpId;
	}
}
