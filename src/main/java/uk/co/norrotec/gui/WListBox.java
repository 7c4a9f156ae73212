package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.norrotec.event.Event;

/**
 * Class to manage a list box with string labels and values of arbitrary type.
 */
public class WListBox<T> extends WAbstractComponent<T> {

    private final JList listBox;
    /**
     * Parallel to the labels. A null entry marks a blank row, which the selection listener skips
     * over.
     */
    private final T[] values;
    private T value;
    /**
     * Row selected before the current event. Comparing against it tells whether the user moved up
     * or down, which sets the search direction for skipping blank rows.
     */
    private int lastIndex;
    private int alignment = SwingConstants.LEFT;

    /**
     * Constructor
     *
     * @param label
     *            label for the list box
     * @param vals
     *            array of the possible values of T
     * @param labels
     *            array of labels for each entry
     */
    public WListBox(String label, T[] vals, Object[] labels) {
        super();

        Event.checkIsEventDispatchThread();
        if (labels.length != vals.length) {
            throw new IllegalArgumentException(
                    "vals & items have different sizes");
        }
        listBox = new JList(labels);
        listBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        initialize(new JScrollPane(listBox), label);
        // Cloned so that later changes to the caller's array cannot alter the values behind the
        // rows.
        values = vals.clone();
        // The first value, or null for an empty list. No row is selected yet, so this may not
        // match the display until setValue is called.
        value = (values.length == 0) ? null : values[0];

        setMaximumRowCount(5);
        lastIndex = 0;
        listBox.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignore intermediate events while the selection is still being dragged; only the
                // final row counts.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int index = listBox.getSelectedIndex();
                // An index of -1 means the selection was cleared, which maps to a null value.
                T selectedValue = (index < 0) ? null : values[index];

                /* If a blank row was selected, move to the nearest non-blank
                   row, searching upwards first if moving up */
                if (selectedValue == null && index >= 0) {
                    int i = index;

                    // Moving up or staying put: search upwards first. If nothing non-blank lies
                    // above, restart from the original row and search downwards.
                    if (i <= lastIndex) {
                        for (; i >= 0 && values[i] == null; i--)
                            ;
                        if (i < 0) {
                            i = index;
                        }
                    }
                    // Downward search. It does nothing when the upward search already stopped on a
                    // non-blank row.
                    for (; i < values.length && values[i] == null; i++)
                        ;
                    // If every row from here down is blank, the blank row stays selected and the
                    // value becomes null.
                    if (i < values.length) {
                        // This re-enters the listener for row i. The nested call updates value and
                        // fires, so the comparison below then sees no change and does not fire
                        // again.
                        listBox.setSelectedIndex(i);
                        index = i;
                        selectedValue = values[index];
                    }
                }
                lastIndex = index;
                // Null-safe comparison, so listeners are notified only when the value really
                // changes.
                if ((selectedValue == null) ?
                        (value != null) : !selectedValue.equals(value)) {
                    value = selectedValue;
                    fireValueChanged(false);
                }
            }
        });
        final ListCellRenderer renderer = listBox.getCellRenderer();

        listBox.setCellRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Separator labels are drawn as themselves rather than through the default
                // renderer.
                if (value instanceof JSeparator) {
                    return (JSeparator) value;
                }
                Component result = renderer.getListCellRendererComponent(list,
                        value, index, isSelected, cellHasFocus);

                // Alignment is read on every paint, so a change made by setAlignment shows on the
                // next repaint.
                if (result instanceof JLabel) {
                    ((JLabel) result).setHorizontalAlignment(alignment);
                }
                return result;
            }
        });
    }

    /**
     * Set the maximum number of rows to be displayed. Note that the display
     * will have this many rows even if there are fewer entries in the list.
     *
     * @param rowCount
     *            maximum number of rows, or 0 to match list size
     */
    public void setMaximumRowCount(int rowCount) {
        // Zero means "all rows". For an empty list this gives a visible row count of zero.
        if (rowCount == 0) {
            rowCount = values.length;
        }
        listBox.setVisibleRowCount(rowCount);
    }

    /**
     * Set the horizontal alignment of the entries
     *
     * @param alignment
     *            one of the SwingConstants
     */
    @Override
    public void setAlignment(int alignment) {
        Event.checkIsEventDispatchThread();
        this.alignment = alignment;
    }

    /**
     * Define tooltips for individual entries
     *
     * @param toolTips
     *            array of tooltip texts
     */
    @Override
    public void setToolTipText(String[] toolTips) {
        Event.checkIsEventDispatchThread();
        Gui.setToolTipText(listBox, toolTips);
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * Set the current value
     *
     * @param value
     *            value to be selected
     */
    @Override
    public void setValue(T value) {
        Event.checkIsEventDispatchThread();
        // Clearing the selection re-enters the listener with index -1. Value is already null, so
        // no change event is fired.
        if (value == null) {
            this.value = null;
            listBox.clearSelection();
            return;
        }
        for (int i = 0; i < values.length; ++i) {
            // The first matching row is selected. Because this.value is set before
            // setSelectedIndex, the listener sees no change and setValue does not notify
            // listeners.
            if (value.equals(values[i])) {
                this.value = value;
                listBox.setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException("Unrecognized value: " + value);
    }
}
