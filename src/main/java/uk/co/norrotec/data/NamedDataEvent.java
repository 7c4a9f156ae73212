package uk.co.norrotec.data;

/**
 * Represents a data event constructed with a name. The name is not stored.
 */

public final class NamedDataEvent extends BaseDataEvent {
	/** Constructor. The source is passed to the superclass constructor. */

	public NamedDataEvent(Object source, String name) {
		// The name argument is dropped, and only the source reaches EventObject.
		super(source);
	}
}
