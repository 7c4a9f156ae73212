package uk.co.norrotec.data;

/**
 * Represents a data event that carries only its source.
 */

public final class DataEvent extends BaseDataEvent {
	/**
	 * Constructor. The source is passed to the superclass constructor.
	 */

	public DataEvent(Object source) {
		// Only the source is kept. EventObject throws IllegalArgumentException for a null source.
		super(source);
	}
}
