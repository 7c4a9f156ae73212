package uk.co.norrotec.data;

/**
 * Represents a data event that includes an index.
 */

public final class IndexedEvent extends BaseDataEvent {
	/**
	 * Set once in the constructor and never changed afterwards, so the event is read-only.
	 */
	private int index;

	/** Constructor. The source is passed to the superclass constructor. */

	public IndexedEvent(Object source, int index) {
		super(source);
		this.index = index;
	}

	/**
	 * Returns the index associated with this event.
	 * 
	 * @return the index of this event
	 */

	public final int getIndex() {
		return index;
	}
}
