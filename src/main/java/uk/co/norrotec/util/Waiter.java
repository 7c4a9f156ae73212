package uk.co.norrotec.util;

/**
 * A callback to be informed that something it waits for has happened.
 */
public interface Waiter {
	
	/**
	 * Informs the waiter.
	 */
	public void inform();
}
