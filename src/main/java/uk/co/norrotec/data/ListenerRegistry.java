/*
 * Adds and removes DataListener instances of any subtype, such as IndexListener.
 */
package uk.co.norrotec.data;

public interface ListenerRegistry {

	void addListener(DataListener l);

	void removeListener(DataListener l);
}
