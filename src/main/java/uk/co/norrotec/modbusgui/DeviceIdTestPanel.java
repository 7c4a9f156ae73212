package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;

public class DeviceIdTestPanel extends JPanel implements TableVerifier
{
    /**
     * Table comparing expected and actual device identification objects
     */
    private final JTable table;

    /**
     * Displays messages for the table
     */
    private final StatusBar statusBar;

    /**
     * Mirrors text being entered in a table cell.
     */
    private final MirrorField mirror;

    /**
     * Label above the table, or null
     */
    private final JLabel label;

    /**
     * Distinguishes between the editor and other versions of this panel.
     */
    private final boolean isEditor;

    /**
     * Table model using a {@code DeviceId}
     */
    private final Model model;

    /**
     * Column ID number.
     */
    private static final int COLUMN_ID = 0;

    /**
     * Column name string.
     */
    private static final int COLUMN_NAME = 1;

    /**
     * Column expected value string.
     */
    private static final int COLUMN_EXPECTED = 2;

    /**
     * Column actual value string.
     */
    private static final int COLUMN_ACTUAL = 3;

    /**
     * Column error string.
     */
    private static final int COLUMN_ERROR = 4;

    /**
     * Number of columns.
     */
    private static final int COLUMNS = 5;

    /**
     * Expected device id.
     */
    private DeviceId expectedDeviceId;

    /**
     * Actual device id: the panel uses this and {@link expectedDeviceId}
     * to build a table of comparisons.
     */
    private DeviceId actualDeviceId;

    /**
     * Types of error.
     */
    private enum Error
    {
        /**
         * No error.
         */
        NONE,
        
        /**
         * Expected object is missing.
         */
        MISSING,

        /**
         * Object was not expected.
         */
        EXTRA,

        /**
         * Object value is different from that expected.
         */
        WRONG
    }

    /**
     * Table row data
     */
    private static class Row
    {
        /**
         * Object ID number (shown in column {@code COLUMN_ID}).
         */
        final int id;

        /**
         * Object name (shown in column {@code COLUMN_NAME}).
         */
        final String name;

        /**
         * Expected value of the object (shown in column
         * {@code COLUMN_EXPECTED}).
         */
        final String expectedValue;

        /**
         * Actual value of the object (shown in column
         * {@code COLUMN_ACTUAL}).
         */
        final String actualValue;

        /**
         * Kind of error (if any) for this object
         */
        final Error error;
        
        /**
         * If set, the expected name has not yet been applied.
         */
        boolean nameUnapplied;
        
        /**
         * If set, the expected value has not yet been applied.
         */
        boolean valueUnapplied;
        
        /**
         * Creates a row record.
         * 
         * @param id ID
         * @param expectedName ID name
         * @param expectedValue Expected value
         * @param actualValue Actual value
         * @param error Error code
         */
        Row(int id, String expectedName, String expectedValue, String actualValue, Error error)
        {
            this.id = id;
            this.name = expectedName;
            this.expectedValue = expectedValue;
            this.actualValue = actualValue;
            this.error = error;
            this.nameUnapplied = false;
            this.valueUnapplied = false;
        }
    }

    /**
     * Table of data
     */
    private ArrayList<Row> rows;

    /**
     * Value listeners
     */
    private final ValueEventSource listeners;

    /**
     * Id of row currently selected in the table, or -1.
     */
    private int selectedId;

    /**
     * Tells the comparison whether to mark missing objects as errors
     */
    private boolean highlight;

    /**
     * Tells us if cells can be edited
     */
    private boolean enabled;

    /**
     * Builds a new test panel
     * 
     * @param text Label text, or null
     * @param expectedId Expected device ID
     * @param actualId Actual device ID
     * @param statusBar Displays exception messages on failures
     * @param mirror Mirrors text being entered in a table cell.
     * @param isEditor Distinguishes between the editor and other
     * versions of this panel.
     * @param rows Number of rows to display
     */
    public DeviceIdTestPanel(String text, DeviceId expectedId, DeviceId actualId, StatusBar statusBar, MirrorField mirror,
            boolean isEditor, int rows)
    {
        // The expected id is cloned so that edits here never change the caller's object. The
        // actual id is kept as passed.
        this.expectedDeviceId = expectedId.clone();
        this.actualDeviceId = actualId;
        this.statusBar = statusBar;
        this.mirror = mirror;
        this.isEditor = isEditor;
        this.selectedId = -1;
        this.highlight = true;
        this.listeners = new ValueEventSource();
        // This must run before the model and table are created, because the model reads rows.
        buildComparison();
        this.model = new Model();
        table = new WTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The panel starts editable. setEnabled with permit false turns editing off.
        enabled = true;
        int width = setupColumns();
        // The viewport height is a whole number of rows. For example, 10 rows of 16 pixels give
        // 160 pixels.
        table.setPreferredScrollableViewportSize(new Dimension(width, rows * table.getRowHeight()));
        setLayout(new BorderLayout());
        if (text != null)
        {
            label = new JLabel(text + ":");
            add(label, BorderLayout.NORTH);
            label.setLabelFor(table);
        }
        else
            label = null;
        add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override public void valueChanged(ListSelectionEvent e)
            {
                if (e.getValueIsAdjusting())
                    return;
                int row = table.getSelectedRow();
                // The selection cannot be emptied while selectedId still has a row, because the
                // listener reselects that row. If it has no row, selectRow(-1) does nothing,
                // because nothing is selected.
                if (row < 0)
                    selectRow(getRowForId(selectedId));
                else
                {
                    int id = DeviceIdTestPanel.this.rows.get(row).id;
                    // Listeners are told only when the selected id changes, not on every selection
                    // event.
                    if (id != selectedId)
                    {
                        selectedId = id;
                        listeners.fireValueChanged(new ValueEvent(this));
                    }
                }
            }
        });
    }

    /**
     * Checks if any value differ from those in the {@code actualId}
     * argument.  {@code nameUnapplied} and {@code valueUnapplied} are
     * set when the expected name or value does not match the one in
     * the argument.
     * 
     * @param actualId Device ID for comparison against expected strings.
     * 
     * @return {@code true} if any value differ from those in the map 
     */
    public boolean haveValuesChanged(DeviceId actualId)
    {
        boolean changed = false;

        TableCellEditor editor = table.getCellEditor();
        if (editor instanceof WCellEditor)
        {
            // An edit still open in a cell also counts as a change.
            if (((WCellEditor)editor).hasValueChanged())
                changed = true;
        }

        for (int i = 0; i < rows.size(); i += 1)
        {
            Row row = rows.get(i);
            // Extra rows have no expected object, so they have nothing to compare.
            if (row.error == Error.EXTRA)
                continue;
            row.nameUnapplied = !expectedDeviceId.getName(row.id).equals(actualId.getName(row.id));
            if (row.nameUnapplied)
                changed = true;
            row.valueUnapplied = !expectedDeviceId.get(row.id).equals(actualId.get(row.id));
            if (row.valueUnapplied)
                changed = true;
        }
        // Repaints every row so the renderer shows the new unapplied marks.
        model.fireTableRowsUpdated(0, model.getRowCount() - 1);
        return changed;        
    }

    @Override public String verify(String text, int row, int column, boolean stillEditing)
    {
        if (stillEditing)
        {
            statusBar.clear();
            return text;
        }
        else
        {
            try
            {
                // Verification applies the text to expectedDeviceId straight away. When setValueAt
                // later gets the same text, fromString finds it unchanged and does nothing.
                model.fromString(text, row, column);
                statusBar.clear();
                return text;
            }
            catch (ValueException ex)
            {
                statusBar.showException(ex);
                // Null rejects the text, and the message stays in the status bar.
                return null;
            }
        }
    }

    /**
     * Sets up column properties.
     * 
     * @return Column width total for preferred scrollable viewport
     */
    private int setupColumns()
    {
        WTableCellRenderer renderer = new WTableCellRenderer()
        {
            @Override public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean selected, boolean hasFocus, int row, int column)
            {
                Component c = super.getTableCellRendererComponent(table, value, selected,
                        hasFocus, row, column);
                assert (JLabel)c == this;
                int columnModel = table.convertColumnIndexToModel(column);
                switch (columnModel)
                {
                    case COLUMN_ID:
                    case COLUMN_ERROR:
                        setHorizontalAlignment(SwingConstants.CENTER);
                        break;
                    default:
                        setHorizontalAlignment(SwingConstants.LEFT);
                        break;
                }
                // The view row is used directly as a model index. This holds only while the table
                // has no sorter or filter.
                Row rowObject = rows.get(row);
                boolean unapplied =
                    (columnModel == COLUMN_NAME && rowObject.nameUnapplied) ||
                    (columnModel == COLUMN_EXPECTED && rowObject.valueUnapplied); 
                boolean error = false;
                // An Extra row is marked in every column. A Missing row is marked only in the
                // error column. A Wrong row is marked in the actual and error columns.
                switch (rowObject.error)
                {
                    case MISSING:
                        error = columnModel == COLUMN_ERROR;
                        break;
                    case EXTRA:
                        error = true;
                        break;
                    case WRONG:
                        error = columnModel == COLUMN_ACTUAL || columnModel == COLUMN_ERROR;
                        break;
                    default:
                        break;
                }
                // Error colouring takes priority over unapplied, and unapplied takes priority over
                // selection.
                c.setBackground(error ? Gui.COLOUR_BACKGROUND_ERROR :
                    unapplied ? Gui.COLOUR_BACKGROUND_UNAPPLIED :
                        selected ? Gui.COLOUR_BACKGROUND_SELECTED : Gui.COLOUR_BACKGROUND_NORMAL);
                return c;
            }
        };
        table.setDefaultRenderer(String.class, renderer);

        int width = 0;
        for (int ix = 0; ix < COLUMNS; ix += 1)
        {
            TableColumn column = table.getColumnModel().getColumn(ix);
            int deflt = 20;
            // Every column matches a case, so the default width of 20 is always replaced.
            switch (ix)
            {
                case COLUMN_ID:
                    deflt = Gui.getTextWidth(4); // space for 2 hex digits
                    column.setMaxWidth(deflt);
                    break;

                case COLUMN_NAME: // Changeable, editable, mirrors
                case COLUMN_EXPECTED: // Changeable, editable, mirrors
                    deflt = Gui.getTextWidth(15); // 15 chars
                    // Each editable column gets its own editor. Each editor sends its events to
                    // this panel's listeners, and its text is checked by verify.
                    WCellEditor cellEditor = new WCellEditor(listeners);
                    cellEditor.setVerifier(this);
                    cellEditor.setMirror(mirror);
                    column.setCellEditor(cellEditor);
                    break;

                case COLUMN_ACTUAL:
                    deflt = Gui.getTextWidth(15); // 15 chars
                    break;
                case COLUMN_ERROR:
                    deflt = Gui.getTextWidth(6); // "Wrong "
                    column.setMaxWidth(deflt);
                    break;
            }
            column.setPreferredWidth(deflt);
            // The total is 4 + 15 + 15 + 15 + 6 = 55 character widths.
            width += deflt;
        }
        return width;
    } // setupColumns

    /**
     * Ends editing in all table cells.
     * 
     * @return {@code true} if edits were applied OK, {@code false} 
     * if edit verification failed and the field is to remain active.
     */
    public boolean stopEditing()
    {
        TableCellEditor editor = table.getCellEditor();
        if (editor != null)
            return editor.stopCellEditing();
        // With no cell being edited, there is nothing to reject.
        return true;
    }

    /**
     * Cancels editing in all table cells.
     */
    private void cancelEditing()
    {
        TableCellEditor editor = table.getCellEditor();
        
        if (editor != null)
            editor.cancelCellEditing();
    }

    /**
     * Builds the combined table of expected and actual values.  This
     * is a copy of the data from the {@code expectedDeviceId} and
     * {@code actualDeviceId}, combined.  It needs rebuilding each time
     * either of those values are changed.
     */
    private void buildComparison()
    {
        // Every rebuild creates fresh rows, so all nameUnapplied and valueUnapplied marks are
        // cleared until haveValuesChanged runs again.
        rows = new ArrayList<Row>();
        ArrayList<Integer> expectedIds = expectedDeviceId.getIds();
        ArrayList<Integer> actualIds = actualDeviceId.getIds();
        int ex = 0;
        int ax = 0;
        // 1000 marks the end of a list of ids
        while (ex < expectedIds.size() || ax < actualIds.size())
        {
            // Both id lists must be in ascending order, since this is a merge that always advances
            // the smaller id. For example, expected 0,1,3 and actual 0,2,3 give rows 0 (both), 1
            // (Missing), 2 (Extra) and 3 (both). 1000 stands for an exhausted list, so every real
            // id must be below 1000.
            int expectedId = ex < expectedIds.size() ? expectedIds.get(ex) : 1000;
            int actualId = ax < actualIds.size() ? actualIds.get(ax) : 1000;
            assert expectedId != 1000 || actualId != 1000 :
                expectedId + " " + actualId;
            if (expectedId == actualId)
            {
                String expectedValue = expectedDeviceId.get(expectedId);
                String actualValue = actualDeviceId.get(expectedId);
                rows.add(new Row(expectedId, expectedDeviceId.getName(expectedId), expectedValue, actualValue,
                        expectedValue.equals("") || expectedValue.equals(actualValue)
                            ? Error.NONE : Error.WRONG));                
                ++ex;
                ++ax;
            }
            else if (expectedId < actualId)
            {
                assert expectedId != 1000;
                rows.add(new Row(expectedId, expectedDeviceId.getName(expectedId),
                        expectedDeviceId.get(expectedId), "", highlight ? Error.MISSING : Error.NONE));                
                ++ex;
            }
            else
            {
                assert actualId != 1000;
                rows.add(new Row(actualId, actualDeviceId.getName(actualId),
                        "", actualDeviceId.get(actualId), Error.EXTRA));
                ++ax;
            }
        }
    }

    /**
     * Returns a list of ids, set when table was built.
     * 
     * @return List of ids
     */
    public ArrayList<Integer> getIds()
    {
        // Ids come out in row order, which is ascending. They include Extra ids that are not
        // expected.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i += 1)
            ids.add(Integer.valueOf(rows.get(i).id));
        return ids;
    }

    /**
     * Sets the actual device ID object.
     * 
     * @param actualId New actual device ID object
     */
    void setActualDeviceId(DeviceId actualId)
    {
        this.actualDeviceId = actualId;
        buildComparison();
        // The data change clears the table selection. The selection listener then restores the row
        // for selectedId, if it still exists.
        model.fireTableDataChanged();
    }

    /**
     * Sets the expected device ID object.
     * 
     * @param expectedId New expected device ID object
     */
    void setExpectedDeviceId(DeviceId expectedId)
    {
        // Editing is cancelled first so that an open editor's text is not applied to the replaced
        // rows.
        cancelEditing();
        this.expectedDeviceId = expectedId.clone();
        buildComparison();
        // Clearing selectedId stops setSelectedId(0) from returning early, so row 0 is selected
        // again after the data change. If id 0 has no row, selectedId stays -1.
        selectedId = -1;
        model.fireTableDataChanged();
        setSelectedId(0);
        listeners.fireValueChanged(new ValueEvent(this));
    }

    /**
     * Returns the {@code actualDeviceId} object.
     * 
     * @return {@code actualDeviceId} object
     */
    DeviceId getActualDeviceId()
    {
        return actualDeviceId;
    }

    /**
     * Returns a copy of the {@code expectedDeviceId} object.
     * 
     * @return {@code expectedDeviceId} object
     */
    DeviceId getExpectedDeviceId()
    {
        // Returns a copy, so callers cannot change the expected id that the table is built from.
        return expectedDeviceId.clone();
    }

    /**
     * Returns {@code true} if an object with the given ID is expected.
     * 
     * @param id Desired id.
     * 
     * @return {@code true} if an object with the given ID is expected.
     */
    boolean isExpected(int id)
    {
        // Negative ids are never expected. A null value means there is no object with that id.
        return id >= 0 && expectedDeviceId.get(id) != null;
    }

    /**
     * Adds an object with the given id. If an object already exists
     * no action is taken.
     * 
     * @param id Desired id
     */
    void addId(int id)
    {
        if (!isExpected(id))
        {
            // A new object starts with an empty value, which is never marked Wrong.
            expectedDeviceId.put(id, "");
            buildComparison();
            model.fireTableDataChanged();
            listeners.fireValueChanged(new ValueEvent(this));
        }
    }

    /**
     * Removes an object with the given id. If no object exists
     * no action is taken.
     * 
     * @param id Desired id
     */
    void removeId(int id)
    {
        if (isExpected(id))
        {
            // Putting null removes the object, so isExpected becomes false for this id.
            expectedDeviceId.put(id, null);
            buildComparison();
            model.fireTableDataChanged();
            listeners.fireValueChanged(new ValueEvent(this));
        }
    }

    /**
     * Returns the id of the selected row, or -1.
     * 
     * @return Id of selected row, or -1
     */
    public int getSelectedId()
    {
        return selectedId;
    }

    /**
     * Returns the row number for the given id, or -1.
     * 
     * @param id Desired id
     * 
     * @return Row number, or -1
     */
    private int getRowForId(int id)
    {
        for (int i = 0; i < rows.size(); i += 1)
        {
            if (rows.get(i).id == id)
                return i;
        }
        return -1;
    }

    /**
     * Selects a row in the table.
     * 
     * @param row Desired row number
     */
    private void selectRow(int row)
    {
        // Returning early when the row is already selected avoids firing another selection event.
        if (row == table.getSelectedRow())
            return;
        if (row >= 0)
        {
            table.getSelectionModel().setSelectionInterval(row, row);
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
        else
            table.getSelectionModel().clearSelection();
    }

    /**
     * Selects the row for the given object ID.
     * 
     * @param id Desired ID
     */
    public void setSelectedId(int id)
    {
        if (id == selectedId)
            return;
        int row = getRowForId(id);
        selectRow(row);
        // selectedId changes only if the id has a row. Otherwise the selection is cleared, and the
        // old id is kept.
        if (row >= 0)
            selectedId = id;
    }

    /**
     * Enables or disables the editing panel.
     * 
     * @param value {@code true} to enable, {@code false} to disable
     * @param permit If not set, editing is disabled.
     */
    public void setEnabled(boolean value, boolean permit)
    {
        // Cells are editable only when the panel is enabled and editing is permitted. The panel
        // and its label follow value alone.
        this.enabled = value && permit;
        super.setEnabled(value);
        if (label != null)
            label.setEnabled(value);
    }
    
    /**
     * Creates a cell text value from an ID number.  A negative ID
     * returns the empty string.
     * 
     * @param id ID to convert
     */
    public static String idToString(int id)
    {
        if (id < 0)
            return "";
        // Ids are shown as at least two lower-case hex digits. For example, 10 becomes "0a".
        return String.format("%02x", id);
    }

    /**
     * Tells the comparison whether to mark missing objects as errors.
     * 
     * @param highlight If {@code true} missing objects get
     * {@code Error.MISSING}; otherwise {@code Error.NONE}
     */
    public void highlightErrors(boolean highlight)
    {
        this.highlight = highlight;
        buildComparison();
        // The highlight setting changes only each row's error, never the set of rows, so an update
        // of the existing rows is enough.
        model.fireTableRowsUpdated(0, model.getRowCount() - 1);
    }

    /**
     * Table model for test.
     */
    class Model extends AbstractTableModel implements HasCellLabels
    {
        @Override public int getColumnCount()
        {
            return COLUMNS;
        }

        @Override public int getRowCount()
        {
            return rows.size();
        }

        @Override public String getValueAt(int row, int column)
        {
            Row rowObject = rows.get(row);
            switch (column)
            {
                case COLUMN_EXPECTED:
                    return rowObject.expectedValue;

                case COLUMN_NAME:
                    return rowObject.name;
                    
                case COLUMN_ID:
                    return idToString(rowObject.id);
                    
                case COLUMN_ACTUAL:
                    return rowObject.actualValue;

                case COLUMN_ERROR:
                    switch (rowObject.error)
                    {
                        case NONE:
                            return "";
                        case MISSING:
                            return "Missing";
                        case EXTRA:
                            return "Extra";
                        case WRONG:
                            return "Wrong";
                    }
            }
            // This is also reached for the error column, because that inner switch has no default.
            return "";
        }

        @Override public void setValueAt(Object value, int row, int column)
        {
            try
            {
                fromString((String)value, row, column);
            }
            catch (ValueException ex)
            {
                // setValueAt cannot throw a checked exception, so a rejected value surfaces as an
                // unchecked one.
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Writes a table cell string value.
         * 
         * @param text New text value
         * @param row Table cell row
         * @param column Table cell column
         * @throws ValueException If the value in the text field is invalid
         */
        void fromString(String text, int row, int column) throws ValueException
        {
            Row rowObject = rows.get(row);
            switch (column)
            {
                case COLUMN_NAME:
                    if (!text.equals(expectedDeviceId.getName(rowObject.id)))
                    {
                        expectedDeviceId.setName(rowObject.id, text);
                        buildComparison();
                        // Editing a name or value never adds or removes ids, so the row count is
                        // unchanged and a single-row update is enough.
                        model.fireTableRowsUpdated(row, row);
                        listeners.fireValueChanged(new ValueEvent(this));
                    }
                    break;
                case COLUMN_EXPECTED:
                    if (text.equals(expectedDeviceId.get(rowObject.id)))
                        return;
                    
                    try
                    {
                        // The limit is on UTF-8 bytes, not characters. For example, 128 two-byte
                        // characters make 256 bytes and are rejected.
                        int length = text.getBytes("UTF-8").length;
                        if (length > 255)
                            throw new ValueException("Value too long: must be < 256 characters");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        // Every Java platform must support UTF-8, so this exception cannot occur.
                        throw new AssertionError("Unreachable");
                    }
                    expectedDeviceId.put(rowObject.id, text);
                    buildComparison();
                    model.fireTableRowsUpdated(row, row);
                    listeners.fireValueChanged(new ValueEvent(this));
                    break;
            }
        }

        @Override public String getColumnName(int column)
        {
            switch (column)
            {
                case COLUMN_ID:
                    return "ID";
                    
                case COLUMN_NAME:
                    return "Name";
                    
                case COLUMN_EXPECTED:
                    return "Expected Value";

                case COLUMN_ACTUAL:
                    return "Actual Value";

                case COLUMN_ERROR:
                    return "Error";

                default:
                    return "";
            }
        }

        @Override public String getCellLabel(int row, int column)
        {
            // Returns an empty label for a row index beyond the current rows.
            if (row >= rows.size())
                return "";
            Row rowObject = rows.get(row);
            return idToString(rowObject.id) + " " + getColumnName(column);
        }

        @Override public Class<?> getColumnClass(int column)
        {
            return String.class;
        }

        @Override public boolean isCellEditable(int row, int column)
        {
            if (!enabled)
                return false;
            // Extra rows have no expected object, so they cannot be edited. Only the name and
            // expected value columns can be edited.
            return rows.get(row).error != Error.EXTRA && (column == COLUMN_NAME || column == COLUMN_EXPECTED);
        }
    } // class Model

    /**
     * Adds an event listener
     * 
     * @param listener Listener to add
     */
    public void addValueListener(ValueListener listener)
    {
        listeners.addListener(listener);
    }

    /**
     * Removes an event listener
     * 
     * @param listener Listener to remove
     */
    public void removeValueListener(ValueListener listener)
    {
        listeners.removeListener(listener);
    }
}
