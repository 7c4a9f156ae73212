package uk.co.norrotec.util;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;

import uk.co.norrotec.event.ListListener;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * A <code>Variable</code> that is backed by a Swing <code>ListModel</code>, and
 * reflects the last selected item of the model. The value can also be changed.
 * Note: <code>setValue()</code> does not update the given model, only this
 * variable.
 * 
 **/
public class SelectionVariable<T> implements Variable<T> {
	private final ListModel listModel;
	private final boolean autoSelect;
	private int lastSelectedIndex;
	private final ValueEventSource listeners;
	private T value;

	/**
	 * Create a variable.
	 * 
	 * @param model
	 *            the backing list
	 * @param autoSelect
	 *            if true, autoselect an item in the list
	 */
	public SelectionVariable(ListModel model, boolean autoSelect) {
		listModel = model;
		this.autoSelect = autoSelect;
		value = null;
		lastSelectedIndex = -1;
		listeners = new ValueEventSource();

		// The listener is added before the first check, so every later change to the model
		// re-syncs the cached value. The listener refers to this variable, so the model keeps it
		// reachable.
		model.addListDataListener(new ListListener() {
			@Override
			public void listChanged(ListDataEvent e) {
				checkSelection();
			}
		});
		checkSelection();
	}

	/**
	 * Compare two objects for equality
	 * 
	 * @param item1
	 *            first object
	 * @param item2
	 *            second object
	 * @return true if equal or both null, false otherwise
	 */
	private boolean eq(T item1, T item2) {
		if (item1 == item2)
			return true;
		if (item1 == null || item2 == null)
			return false;
		return item1.equals(item2);
	}

	/**
	 * Called when the underlying list changes. Ensures that the cached value
	 * and the value returned from the list model are in sync.
	 */
	private synchronized void checkSelection() {
		int size;
		Object item;

		// find the current value in the list
		size = listModel.getSize();
		// An index of -1 (nothing selected) is read as the first item, and an index past the end
		// is clamped to the last. For an empty model the two steps leave -1, and item is null.
		if (lastSelectedIndex < 0) {
			lastSelectedIndex = 0;
		}
		if (lastSelectedIndex >= size)
			lastSelectedIndex = size - 1;
		item = (size == 0) ? null : listModel.getElementAt(lastSelectedIndex);

		// does the current value need to be changed?
		if (!eq((T) item, value) && (autoSelect || value != null)) {
			// Without autoSelect the value is cleared rather than taking the item found at the
			// index.
			value = autoSelect ? (T) item : null;
			listeners.fireValueChanged(this);
		}
	}

	@Override
	synchronized public T getValue() {
		return value;
	}

	/**
	 * Set the variable. If autoSelect is false, this may result in no item in
	 * the model selected.
	 * 
	 * @param item
	 *            value to set, which should be in the list
	 */
	@Override
	synchronized public void setValue(T item) {
		if (!eq(item, value)) {
			value = item;
			if (item == null) {
				lastSelectedIndex = -1;
			} else {
				lastSelectedIndex = listModel.getSize() - 1;
				// Searches from the end by identity, not equals, so with duplicates the last
				// occurrence wins. If the item is not found, the index ends at -1.
				while (lastSelectedIndex >= 0
						&& listModel.getElementAt(lastSelectedIndex) != item) {
					--lastSelectedIndex;
				}
			}

			listeners.fireValueChanged(this);
		}
	}

	public ListModel getListModel() {
		return listModel;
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
