package uk.co.norrotec.util;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ListListener;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * A combobox model that can act as a variable.
 * <p>
 * A single variable can be associated with a list model to create a
 * variable. When the list changes, the selection is checked against the
 * entry at the last selected position (kept within the list).
 * 
 * @param <T>
 *            The type of the values in the list.
 */
public class SelectionVariable<T> implements Variable<T>, ComboBoxModel {
	// Instance

	/** The list that drives this model. */
	private final ListModel listModel;
	/** True if a list change selects the entry at the last selected index. */
	private final boolean autoSelect;
	/** The index of the currently selected object. */
	private int lastSelectedIndex;
	/** The value listeners registered with this variable. */
	private final ValueEventSource listeners;
	/** The list listeners registered with this list model. */
	private final ListEventSource listListeners;
	/** The currently selected value. */
	private T value;

	/**
	 * Initialise a SelectionVariable on a list.
	 * 
	 * @param model
	 *                     The list model to be used.
	 * @param autoSelect
	 *                     If <code>true</code>, a change of the list selects
	 *                     the entry at the last selected index. Otherwise,
	 *                     the selection becomes <code>null</code>.
	 */
	public SelectionVariable(ListModel model, boolean autoSelect) {

		listModel = model;
		this.autoSelect = autoSelect;
		value = null;
		// -1 means no known position; checkSelection clamps it to 0 before use.
		lastSelectedIndex = -1;
		listListeners = new ListEventSource();
		listeners = new ValueEventSource();

		// Every change to the list rechecks the selection against the entry at lastSelectedIndex.
		model.addListDataListener(new ListListener() {

			public void listChanged(ListDataEvent e) {

				checkSelection();
			}
		});

		// With autoSelect on and a non-empty list, this selects the first entry.
		checkSelection();
	}

	/**
	 * Initialise a SelectionVariable on an empty list.
	 */
	@SuppressWarnings("rawtypes")
	public SelectionVariable() {

		// This list never has entries, so the value stays null until setValue is called.
		this(new AbstractListModel() {

			public int getSize() {
				return 0;
			}

			public Object getElementAt(int index) {
				return null;
			}
		}, true);
	}

	/**
	 * Report the list model.
	 * 
	 * @return The list model backing this combobox.
	 */
	public ListModel getListModel() {

		return listModel;
	}

	/**
	 * Ask if two values are equal.
	 * 
	 * @param a
	 *              One value.
	 * @param b
	 *              Another value.
	 * @return <code>true</code> if they are <code>.equals()</code>.
	 */
	private boolean eq(T a, T b) {

		// Comparing references first also covers both values being null.
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.equals(b);
	}

	/**
	 * Check the selection after the list has changed.
	 * <p>
	 * The last selected index is kept within the list. If the entry at that
	 * index differs from the current value, the value is updated and the
	 * listeners are notified.
	 */
	private synchronized void checkSelection() {

		int size = listModel.getSize();

		// Clamped into the list; an empty list ends at -1, which the size check below handles.
		if (lastSelectedIndex < 0) {
			lastSelectedIndex = 0;
		}
		if (lastSelectedIndex >= size) {
			lastSelectedIndex = size - 1;
		} // else lastSelectedIndex is in range.

		Object selected = size == 0 ? null : listModel.getElementAt(lastSelectedIndex);
		if (!eq((T) selected, value) && (autoSelect || value != null)) {

			// Set the new selection to the entry or null.

			value = autoSelect ? (T) selected : null;
			listeners.fireValueChanged(this);
			// Indices -1, -1 mark a selection change rather than an edit of the entries, following
			// the Swing convention for combo boxes.
			listListeners.fireChanged(this, -1, -1);
		} // else no change.
	}

	// ------------------------------------------------------------

	public synchronized T getValue() {

		return value;
	}

	public synchronized void setValue(T value) {

		// Listeners fire only when the value differs under eq.
		if (!eq(value, this.value)) {

			this.value = value;

			// We set the selection index to that of the found value. If the
			// value is not in the list, the index becomes -1.

			if (value == null) {
				lastSelectedIndex = -1;
			} else {
				// The list is searched from the end by reference, not by equals: the last
				// identical entry wins, and an equal but distinct object leaves the index at -1.
				lastSelectedIndex = listModel.getSize() - 1;
				while (lastSelectedIndex >= 0 && listModel.getElementAt(lastSelectedIndex) != value) {
					--lastSelectedIndex;
				}
			}

			listeners.fireValueChanged(this);
			listListeners.fireChanged(this, -1, -1);
		} // else no change.
	}

	public void addValueListener(ValueListener l) {

		listeners.addListener(l);
	}

	public void removeValueListener(ValueListener l) {

		listeners.removeListener(l);
	}

	// ListModel delegators.

	public int getSize() {

		return listModel.getSize();
	}

	public Object getElementAt(int index) {

		return listModel.getElementAt(index);
	}

	// Listeners are registered with the list model and for selection changes.

	public void addListDataListener(ListDataListener l) {

		// Registering with both delivers list edits from the underlying model and selection
		// changes from this object.
		listModel.addListDataListener(l);
		listListeners.addListener(l);
	}

	public void removeListDataListener(ListDataListener l) {

		listModel.removeListDataListener(l);
		listListeners.removeListener(l);
	}

	// ComboBoxModel methods.

	/** Update the current value associated with the combo list. */
	public void setSelectedItem(Object anItem) {

		// Routed through setValue so a choice made in the combo box updates lastSelectedIndex and
		// notifies the value listeners.
		setValue((T) anItem);
	}

	/** @return The current value associated with the combo list. */
	public synchronized T getSelectedItem() {

		return value;
	}
}
