package uk.co.norrotec.gui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ListListener;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.SelectionVariable;

/**
 * Class to manage a combo-box which allows selection from a non-fixed list of
 * objects of class T. This is similar to JComboBox.
 */
public class WSelector<T> extends WAbstractComponent<T> {

    /**
     * Kept separately from selected so the list listener can be removed from the same model that
     * it was added to.
     */
    private ListModel listModel;
    private SelectionVariable<T> selected = null;
    private final ListEventSource listListeners = new ListEventSource();
    private final SelectorModel model = new SelectorModel();
    private final JComboBox comboBox = new JComboBox();
    /**
     * True while setValue runs, so the value event caused by our own change is not passed on to
     * listeners.
     */
    private boolean setting;
    private final ListListener listListener;
    private final ValueListener valueListener;

    /**
     * Combo model backed by the SelectionVariable. Combo box listeners are held in listListeners,
     * and the variable's list events are forwarded to them.
     */
    private class SelectorModel implements ComboBoxModel {
        @Override
        public int getSize() {
            if (listModel == null) {
                return 0;
            }
            return listModel.getSize();
        }

        @Override
        public Object getElementAt(int index) {
            if (listModel == null) {
                return null;
            }
            return listModel.getElementAt(index);
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listListeners.addListener(l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listListeners.removeListener(l);
        }

        @Override
        public void setSelectedItem(Object anItem) {
            if (selected != null) {
                // A user choice in the combo box. Setting is false here, so the variable's value
                // event reaches this component's listeners. The change event with -1, -1 makes the
                // combo box redisplay the selected item.
                selected.setValue((T) anItem);
                listListeners.fireChanged(this, -1, -1);
            }
        }

        @Override
        public T getSelectedItem() {
            return (selected == null) ? null : selected.getValue();
        }
    }

    /**
     * Constructor
     *
     * @param label
     *            label for the control
     * @param variable
     *            selection model
     */
    public WSelector(String label, SelectionVariable<T> variable) {
        super();

        comboBox.setModel(model);
        initialize(comboBox, label);
        setAlignment(SwingConstants.LEFT);
        setting = false;
        listListener = new ListListener() {
            @Override
            public void listChanged(ListDataEvent e) {
                // Forwards list changes so the combo box refreshes its entries.
                listListeners.fireEvent(e);
            }
        };
        valueListener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent e) {
                // Only changes not made through setValue are passed on.
                if (!setting) {
                    listeners.fireValueChanged(e);
                }
            }
        };
        setModel(variable);
    }

    /**
     * Constructor
     *
     * @param label
     *            label for the control
     * @param list
     *            list of values to be displayed in the combo box
     * @param allowNull
     *            true if 'null' selection is allowed
     */
    public WSelector(String label, ListModel list, boolean allowNull) {
        this(label, new SelectionVariable<T>(list, allowNull));
    }

    /**
     * Replace the existing model of the selection box with a new one
     *
     * @param selected
     *            replacement model
     */
    public void setModel(SelectionVariable<T> selected) {
        // Re-installing the same model would register the listeners twice.
        if (selected == this.selected) {
            return;
        }
        if (listModel != null) {
            listModel.removeListDataListener(listListener);
        }
        if (this.selected != null) {
            this.selected.removeValueListener(valueListener);
        }
        this.selected = selected;
        listModel = (selected == null) ? null : selected.getListModel();
        if (listModel != null) {
            listModel.addListDataListener(listListener);
        }
        if (selected != null) {
            selected.addValueListener(valueListener);
        }
        // Tells the combo box to reload both its entries and its selection from the new model.
        listListeners.fireChanged(this, -1, -1);
    }

    @Override
    public void setValue(T value) {
        if (selected != null) {
            setting = true;
            selected.setValue(value);
            listListeners.fireChanged(this, -1, -1);
            setting = false;
        }
    }

    @Override
    public T getValue() {
        return (selected == null) ? null : selected.getValue();
    }

    /**
     * Set the maximum number of rows to be displayed. The effect of this method
     * is to limit the size of the display; if there are more entries in the
     * list, a scrollbar will be displayed so they are accessible.
     *
     * @param rowCount
     *            maximum number of rows, or 0 to match list size
     */
    public void setMaximumRowCount(int rowCount) {
        // Zero uses the list size at this moment; later growth of the list is not tracked.
        if (rowCount == 0 && model != null) {
            rowCount = model.getSize();
        }
        comboBox.setMaximumRowCount(rowCount);
    }

    /**
     * Set the horizontal alignment of the items in the list
     *
     * @param alignment
     *            one of the SwingConstants values
     */
    @Override
    public void setAlignment(int alignment) {
        ListCellRenderer renderer = comboBox.getRenderer();

        // Has an effect only when the renderer is a JLabel, as the default one is.
        if (renderer instanceof JLabel) {
            ((JLabel) renderer).setHorizontalAlignment(alignment);
        }
    }
}
