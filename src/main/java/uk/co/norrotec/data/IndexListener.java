/*
 * Callbacks for indexed additions, removals and changes, each given an IndexedEvent.
 */
package uk.co.norrotec.data;

/** Interface to an IndexListener. */

public interface IndexListener extends DataListener {
	void onAdded(final IndexedEvent e);

	void onRemoved(final IndexedEvent e);

	void onChanged(final IndexedEvent e);
}
