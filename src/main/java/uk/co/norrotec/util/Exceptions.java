package uk.co.norrotec.util;

/**
 * Descriptions of exceptions for messages: their text, their help page and their kind.
 */
public final class Exceptions {

	private Exceptions() {
	}

	/**
	 * Returns the text of an exception for a message. An exception without text, such as a
	 * NullPointerException, is described by its name.
	 * 
	 * @param t
	 *            the exception
	 * @return the text of the exception, or its name if it has none
	 */
	public static String getMessage(Throwable t) {
		String message = t.getLocalizedMessage();
		if (message == null || message.equals(""))
			return getName(t);
		return message;
	}

	/**
	 * Returns the help identifier of an exception.
	 * 
	 * @param t
	 *            the exception
	 * @return the help identifier of a {@link Helpful} exception, otherwise null
	 */
	public static String getHelpId(Throwable t) {
		if (t instanceof Helpful)
			return ((Helpful) t).getHelpId();
		return null;
	}

	/**
	 * Returns the name of the kind of an exception: its class name without the package, for
	 * example "FileNotFoundException".
	 * 
	 * @param t
	 *            the exception
	 * @return the name
	 */
	public static String getName(Throwable t) {
		return t.getClass().getSimpleName();
	}
}
