package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueListener;

/**
 * A generic storage class for variables that can be get and set, and which
 * generate events when they change.
 * 
 * @param <T>
 *            the type of the stored value
 */
public interface Variable<T> {

	T getValue();
	/**
	 * Listeners are notified after the stored value has changed.
	 */
	void setValue(T value);
	void addValueListener(ValueListener l);
	void removeValueListener(ValueListener l);

}
