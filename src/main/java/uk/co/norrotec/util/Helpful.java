package uk.co.norrotec.util;

/**
 * Something, usually an exception, that names the help page which explains it.
 */
public interface Helpful {

	/**
	 * @return The help identifier, or null if no help is available.
	 */
	String getHelpId();
}
