package uk.co.norrotec.ui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import uk.co.norrotec.data.Accessor;
import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.ChangeListener;
import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.data.IndexListener;
import uk.co.norrotec.data.IndexedEvent;
import uk.co.norrotec.data.ListenerRegistry;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.ValueData;
import uk.co.norrotec.modbus.Monitor;

/**
 * Presents a collection of records, each containing some number of fields,
 * as a table.
 */
public final class RecordTableModel implements TableModel, ChangeListener,
        DataEventListener, IndexListener {

    /**
     * One internal name per column (short strings)
     */
    private String[] keys;

    /**
     * One user-visible name per column (may be long strings)
     */
    private String[] columnNames;

    /**
     * One entry per column describing the same
     */
    private FormItem[] items;

    /**
     * The data itself
     */
    private ArrayData data;

    /**
     * List of objects to notify if table's contents change.
     */
    private List listeners;

    /**
     * Class for columns containing boolean values
     */
    private static Class booleanClass;

    /** 
     * Class for columns containing non-boolean values
     */
    private static Class stringClass;
    
    /**
     * Creates a new RecordTableModel.
     * 
     * @param form describes the fields for each record
     * @param data the set of records
     */
    public RecordTableModel(FieldForm form, ArrayData data) {
        // Columns follow the order of getTags, and a field without a label uses its key as
        // column name. Only data that is a ListenerRegistry reports changes to this model.
        keys = form.getTags();
        this.data = data;
        columnNames = new String[keys.length];
        items = new FormItem[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            items[i] = form.getItem(keys[i]);
            columnNames[i] = items[i].getLabel();
            if (columnNames[i] == null) {
                columnNames[i] = keys[i];
            }
        }
        listeners = new LinkedList();
        if (data instanceof ListenerRegistry)
            ((ListenerRegistry) data).addListener(this);
    }

    /**
     * @see uk.co.norrotec.data.DataEventListener#onEvent(uk.co.norrotec.data.DataEvent)
     */
    public final void onEvent(DataEvent event) {
        // Maps a field change to one cell. The source must be an Accessor whose getOwner() is a record
        // still in the array. Events that fail a check are ignored.
        Object source = event.getSource();

        if (!(source instanceof Accessor))
            return;
        Object parent = ((Accessor) source).getOwner();
        if (!(parent instanceof RecordData))
            return;
        RecordData rec = (RecordData) parent;
        int row = data.indexOf(rec);
        if (row < 0)
            return;
        int col;
        // Identity comparison: the event must come from the very object stored under a column key.
        for (col = 0; col < keys.length; ++col)
            if (rec.getField(keys[col]) == source)
                break;
        if (col == keys.length)
            return;
        TableModelEvent tableEvent = new TableModelEvent(this, row, row, col,
                TableModelEvent.UPDATE);
        fireTableEvent(tableEvent);
    }

    /**
     * @see uk.co.norrotec.data.IndexListener#onAdded(uk.co.norrotec.data.IndexedEvent)
     */
    public final void onAdded(IndexedEvent event) {
        // Events from any other array are ignored. The index becomes a one-row insert across all
        // columns.
        if (event.getSource() != data)
            return;
        int row = event.getIndex();
        TableModelEvent tableEvent = new TableModelEvent(this, row, row,
                TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
        fireTableEvent(tableEvent);
    }

    /**
     * @see uk.co.norrotec.data.IndexListener#onRemoved(uk.co.norrotec.data.IndexedEvent)
     */
    public final void onRemoved(IndexedEvent event) {
        if (event.getSource() != data)
            return;
        // Same checks as onAdded, but reported as a one-row delete.
        int row = event.getIndex();
        TableModelEvent tableEvent = new TableModelEvent(this, row, row,
                TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
        fireTableEvent(tableEvent);
    }

    /**
     * @see uk.co.norrotec.data.IndexListener#onChanged(uk.co.norrotec.data.IndexedEvent)
     */
    public final void onChanged(IndexedEvent event) {
        if (event.getSource() != data)
            return;
        int row = event.getIndex();
        // The single-row constructor marks every column of that row as updated.
        TableModelEvent tableEvent = new TableModelEvent(this, row);
        fireTableEvent(tableEvent);
    }


    
    /**
     * Listeners run in the order they were added, on the calling thread. Adding or removing table
     * listeners during dispatch can make the iteration fail.
     */
    private void fireTableEvent(TableModelEvent theEvent) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            TableModelListener l = (TableModelListener) i.next();
            l.tableChanged(theEvent);
        }
    }

    /**
     * @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener)
     */
    public final void addTableModelListener(TableModelListener l) {
        listeners.add(l);
    }

    /**
     * @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener)
     */
    public final void removeTableModelListener(TableModelListener l) {
        listeners.remove(l);
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public final int getColumnCount() {
        return keys.length;
    }

    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public final String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public final int getRowCount() {
        return data.size();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public final Class getColumnClass(int columnIndex) {
        // BooleanItem columns report Boolean, so JTable renders them as check boxes; all other
        // columns report String.
        if (items[columnIndex] instanceof BooleanItem) {
            // Looked up once and cached in a static field shared by all instances.
            if (booleanClass == null)
                booleanClass = classForName("java.lang.Boolean");
            return booleanClass;
        } else {
            if (stringClass == null)
                stringClass = classForName("java.lang.String");
            return stringClass;
        }
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Boolean fields return Boolean.TRUE or Boolean.FALSE to match getColumnClass; any other
        // field is shown through toString.
        RecordData rec = (RecordData) data.get(rowIndex);
        Object obj = rec.getField(keys[columnIndex]);

        if (obj instanceof BooleanData) {
            if (((BooleanData) obj).getValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else {
            return obj.toString();
        }
    }

    /**
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Boolean cells expect a Boolean from the editor. Other cells pass the value's text to the
        // field's setText. Any exception, including a failed cast, is reported in a dialog instead
        // of being thrown.
        RecordData rec = (RecordData) data.get(rowIndex);
        Object obj = rec.getField(keys[columnIndex]);

        try {
            if (obj instanceof BooleanData) {
                BooleanData bool = (BooleanData) obj;
                boolean value = ((Boolean) aValue).booleanValue();
                bool.setValue(value);
            } else {
                ValueData val = (ValueData) obj;
                val.setText(aValue.toString());
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, Monitor.describe(e),
                    "Illegal value", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editability follows the column's item, so disabling that item locks the column in every
        // row.
        return items[columnIndex].isEnabled();
    }

    /**
     * A missing class becomes a NoClassDefFoundError carrying the original exception as cause, so
     * callers handle no checked exception.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

}
