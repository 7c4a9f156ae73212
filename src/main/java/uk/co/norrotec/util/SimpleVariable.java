package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * A generic storage class for variables that can be get and set, and which
 * generate events when they change.
 * 
 **/
public class SimpleVariable<T> implements Variable<T> {
	private final ValueEventSource listeners;
	private T value;

	/**
	 * Create a variable with a null value.
	 */
	public SimpleVariable() {
		value = null;
		listeners = new ValueEventSource();
	}

	/**
	 * Create a variable with a specified initial value.
	 */
	public SimpleVariable(T val) {
		value = val;
		listeners = new ValueEventSource();
	}

	@Override
	synchronized public T getValue() {
		return value;
	}

	/**
	 * Set the value. If an old value is present, and the new value is equal to
	 * the old, no value changed event will be fired.
	 * 
	 * @param val
	 *            the new value
	 */
	@Override
	synchronized public void setValue(T val) {
		// The identity check also covers both being null, so equals below is never called on a
		// null val.
		if (val == value) {
			// old and new are both null, or the same
			return;
		}

		// old or new is null and the other is not, or they are not equal
		if (val == null || value == null || !val.equals(value)) {
			value = val;
			listeners.fireValueChanged(this);
		}
	}

	@Override
	public void addValueListener(ValueListener l) {
		listeners.addListener(l);
	}

	@Override
	public void removeValueListener(ValueListener l) {
		listeners.removeListener(l);
	}
}
