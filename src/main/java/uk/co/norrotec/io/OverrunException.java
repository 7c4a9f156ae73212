package uk.co.norrotec.io;

/**
 * More data arrived than a message can hold: the receiver was overrun. It is counted apart from
 * other communication errors.
 */
@SuppressWarnings("serial")
public class OverrunException extends RecoverableIOException {

	public OverrunException(String helpId, String message) {
		super(helpId, message);
	}
}
