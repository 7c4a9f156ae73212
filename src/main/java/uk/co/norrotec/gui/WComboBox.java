/*
 * A combo box whose displayed items are paired by index with the values it reports, so items[i]
 * shows values[i]. The action listener turns each selection into a value and notifies listeners
 * only when that value actually changes. A null entry in values makes its item unselectable where
 * possible, and the selection is moved to a nearby non-null entry. setValue selects by value and
 * rejects any value not in the list.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.Event;

/**
 * Combo-box for selecting one of a small set of values. Each value has a text
 * representation, but this need not be the same as the internal default value
 * representation.
 */
public class WComboBox<T> extends WAbstractComponent<T> {

	private final JComboBox comboBox;
	private final T values[];
	private T value;
	private int lastIndex;
	private int alignment = SwingConstants.LEFT;

	public WComboBox(String label, T[] val, Object[] items) {
		Event.checkIsEventDispatchThread();
		if (items.length != val.length) {
			throw new IllegalArgumentException("vals & items have different sizes");
		}
		comboBox = new JComboBox<T>();
		comboBox.setVerifyInputWhenFocusTarget(true);
		initialize(comboBox, label);
		// A copy, so later changes to the caller's array do not alter the choices. The initial
		// value is values[0], matching the first item.
		values = val.clone();
		value = (values.length == 0) ? null : values[0];
		for (Object item : items) {
			comboBox.addItem(item);
		}
		lastIndex = 0;
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				int i = comboBox.getSelectedIndex();
				T tryValue = (i < 0) ? null : values[i];

				// A null entry in values marks a disabled item: move the
				// selection to the nearest enabled item, searching upwards
				// first if the selection did not move down, then downwards.
				if (tryValue == null && i >= 0) {
					// For example, with values [a, null, b] and lastIndex 2, choosing index 1
					// searches up to 0 and selects a. With lastIndex 0, the downward search
					// selects b instead. If no non-null entry is found, the selection stays and
					// the value becomes null.
					if (i <= lastIndex) {
						while (i >= 0 && values[i] == null) {
							i--;
						}
						if (i < 0) {
							i = comboBox.getSelectedIndex();
						}
					}
					while (i < values.length && values[i] == null) {
						i++;
					}
					if (i < values.length) {
						comboBox.setSelectedIndex(i);
						tryValue = values[i];
					}
				}

				lastIndex = comboBox.getSelectedIndex();

				// Null-safe comparison, so reselecting the same value fires nothing.
				if (tryValue == null ? value != null : !tryValue
						.equals(value)) {
					value = tryValue;
					fireValueChanged(false);
				}
			}
		});

		final ListCellRenderer renderer = comboBox.getRenderer();
		comboBox.setRenderer(new ListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Separator items are drawn as themselves. Alignment is read at render time, so
				// setAlignment applies on the next repaint.
				if (value instanceof JSeparator) {
					return (JSeparator) value;
				}
				Component c = renderer.getListCellRendererComponent(list, value,
						index, isSelected, cellHasFocus);
				if (c instanceof JLabel) {
					((JLabel) c).setHorizontalAlignment(alignment);
				}
				return c;
			}
		});
	}

	//
	// Public methods
	//

	public void setMaximumRowCount(int count) {
		// Zero means show every value without scrolling.
		if (count == 0) {
			count = values.length;
		}
		comboBox.setMaximumRowCount(count);
	}

	//
	// Methods implementing the WComponent interface
	//

	@Override
	public void setAlignment(int value) {
		Event.checkIsEventDispatchThread();
		alignment = value;
	}

	@Override
	public void setToolTipText(String[] text) {
		Event.checkIsEventDispatchThread();
		Gui.setToolTipText(comboBox, text);
	}

	//
	// Methods implementing the Variable interface
	//

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T value) {
		Event.checkIsEventDispatchThread();
		if (value == null) {
			this.value = null;
			comboBox.setSelectedIndex(-1);
			return;
		}

		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i])) {
				// The value is stored before the selection moves, so the action listener, if it
				// runs, finds it unchanged and fires no event.
				this.value = value;
				comboBox.setSelectedIndex(i);
				return;
			}
		}
		throw new IllegalArgumentException("Unrecognized value: " + value);
	}

	@Override
	public void setBackground(Color c) {
		// Reference comparison: only the normal colour constant is swapped for the panel colour.
		if (c == Gui.COLOUR_BACKGROUND_NORMAL) {
			c = Gui.COLOUR_BACKGROUND_PANEL;
		}
		comboBox.setBackground(c);
	}
}
