package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.util.Helpful;

/**
 * A transient fault in the data received, such as a bad checksum or a broken frame: the
 * connection is still usable and the next message may be good.
 */
@SuppressWarnings("serial")
public class RecoverableIOException extends IOException implements Helpful {
	private final String helpId;

	public RecoverableIOException(String helpId, String message) {
		super(message);
		this.helpId = helpId;
	}

	@Override
	public String getHelpId() {
		return helpId;
	}
}
