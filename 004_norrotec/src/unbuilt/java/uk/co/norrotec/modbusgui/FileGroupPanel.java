/*
 * Shows an editable three-column table of file register groups (file number, address, count),
 * backed by a list the panel owns, with Add and Delete buttons beside it. Typed values go from a
 * cell editor to verify, which parses them through the table model and shows range errors on the
 * status bar; the model then puts a new FileGroup in the row and notifies the value listeners. The
 * owner fills the table with setGroups on the event dispatch thread and reads it back with
 * getGroups. It calls haveValuesChanged with the saved groups, which also keeps them as the
 * baseline against which cells are shaded as unapplied in editor mode.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.util.ValueException;

/**
 * Panel for editing Modbus file register groups.
 */

public class FileGroupPanel extends GridBagPanel implements TableVerifier {

    private final WTable table;
    private final Model model;
    private final StatusBar statusBar;

    private static final int COLUMN_FILE = 0;
    private static final int COLUMN_ADDRESS = 1;
    private static final int COLUMN_NVALUES = 2;
    private static final int COLUMNS = 3;

    private static final int VISIBLE_ROWS = 4;

    /**
     * When false, isUnapplied returns false for every cell, so nothing is highlighted.
     */
    private final boolean isEditor;
    /**
     * One FileGroup per table row; an edit replaces the element with a new FileGroup instead of
     * altering the old one.
     */
    private final ArrayList<FileGroup> groups;
    private final ValueEventSource listeners;
    private boolean isChanging;
    /**
     * Kept apart from the component's own state because the model's isCellEditable and
     * enableButtons both read it.
     */
    private boolean enabled;

    private JButton addButton;
    private JButton deleteButton;

    /**
     * Panel for editing Modbus file register groups.
     * @param isEditor the groups are in an {@link Editor} window, enabling
     *          unapplied values to be highlighted
     * @param statusBar is used to display error messages
     */

    public FileGroupPanel(boolean isEditor, StatusBar statusBar) {

        ButtonPanel buttonPanel;

        this.isEditor = isEditor;
        this.statusBar = statusBar;
        groups = new ArrayList<FileGroup>();
        listeners = new ValueEventSource();

        model = new Model();
        table = new WTable(model);
        // Delete removes only the single selected row, so multiple selection is not allowed.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        enabled = true;

        // Enter moves to the next column
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                "selectNextColumn");

        setupColumns();

        // The viewport height is four row heights, so four groups are visible before scrolling.
        table.setPreferredScrollableViewportSize(
                new Dimension(200, table.getRowHeight() * VISIBLE_ROWS));

        add(new JLabel("File Register Groups:"), createConstraints(0, 0));
        add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
                createConstraints(0, 1));

        buttonPanel = ButtonPanel.createVertical();
        add(buttonPanel, createConstraints(1, 1));

        addButton = buttonPanel.addButton("Add", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A pending edit that fails verification blocks the add, so an invalid cell is
                // never left behind while the list changes.
                if (!stopEditing())
                    return;
                // New groups start as file 1, address 0, count 0; the file number starts at 1
                // because fromString rejects file numbers below 1.
                groups.add(new FileGroup(1, 0, 0));
                model.fireTableDataChanged();
                // Selects the new last row and scrolls it into view so the user can edit it at
                // once.
                setSelectedRow(groups.size() - 1);
                fireValueChanged();
                enableButtons();
            }
        });
        addButton.setMnemonic(KeyEvent.VK_A);
        addButton.setToolTipText("Add a register group");

        deleteButton =
            buttonPanel.addButton("Delete", null, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int index;

                    index = table.getSelectedRow();
                    if (index < 0)
                        return;
                    // Editing is cancelled, not committed, before the removal so the editor cannot
                    // write its value into a row that has gone or shifted up.
                    cancelEditing();
                    groups.remove(index);
                    model.fireTableDataChanged();
                    fireValueChanged();
                    enableButtons();
                }
            });
        deleteButton.setMnemonic(KeyEvent.VK_D);
        deleteButton.setToolTipText("Delete selected register group");

        // Delete is enabled only while a row is selected, so every selection change re-checks the
        // buttons.
        table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        enableButtons();
                    }
                });
    }

    // Notify listeners that something has changed.

    private void fireValueChanged() {
        listeners.fireValueChanged(new ValueEvent(this));
    }

    /**
     * Check if any values have changed. The values entered in the table
     * are compared with the saved values passed to this method. A side
     * effect is that all unapplied values in the table are cleared.
     * @param savedGroups is the saved set of file register groups
     * @return whether any values have changed
     */

    public boolean haveValuesChanged(FileGroup[] savedGroups) {
        boolean result = false;
        TableCellEditor editor;

        editor = table.getCellEditor();
        // An editor still open with a changed value counts as a change even when the list itself
        // matches the saved groups.
        if (editor instanceof WCellEditor)
            if (((WCellEditor) editor).hasValueChanged())
                result = true;

        // This also stores savedGroups as the new highlight baseline.
        if (model.haveValuesChanged(savedGroups))
            result = true;
        // Repaints every row so the renderer checks each cell against the new baseline.
        model.fireTableRowsUpdated(0, model.getRowCount() - 1);
        return result;
    }

    // This method is called while editing to validate the edited value

    public String verify(String value, int row, int column, boolean cancel) {
        // On cancel, any error message is cleared and the text is returned unchanged.
        if (cancel) {
            statusBar.clear();
            return value;
        }
        try {
            // fromString both checks and stores the value, so a valid entry is already in the list
            // when verify returns; on a ValueException the message is shown and null is returned
            // in place of the value.
            model.fromString(value, row, column);
        } catch (ValueException e) {
            statusBar.showException(e);
            return null;
        }
        statusBar.clear();
        return value;
    }

    // Setup columns, title, renderer, editor and width for each column

    @SuppressWarnings("serial")
    private void setupColumns() {
        WTableCellRenderer renderer;

        // One renderer is shared by all three columns.
        renderer = new WTableCellRenderer() {

            /** Determine background colour based on selection and changed */

            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {

                Component result;
                int modelCol;

                result = super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);
                // The view column is converted to a model column so highlighting still follows the
                // right field if the columns are reordered.
                modelCol = table.convertColumnIndexToModel(column);
                // An unapplied cell keeps its highlight even when selected, because that test
                // comes first.
                result.setBackground(model.isUnapplied(row, modelCol) ?
                        Gui.COLOUR_BACKGROUND_UNAPPLIED : isSelected ?
                        Gui.COLOUR_BACKGROUND_SELECTED :
                        Gui.COLOUR_BACKGROUND_NORMAL);
                return result;
            }
        };
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);

        for (int i = 0; i < COLUMNS; i++) {
            TableColumn column;
            WCellEditor editor;

            column = table.getColumnModel().getColumn(i);
            // Cell renderer: right-aligned; unapplied changes are highlighted
            column.setCellRenderer(renderer);
            // Event-based editor: event sent when editing finishes
            editor = new WCellEditor(listeners);
            editor.setVerifier(this);
            column.setCellEditor(editor);
            column.setPreferredWidth(Gui.getTextWidth(8));
        }
    }

    /**
     * Stop any cell editing.
     * @return true if editing was successfully stopped
     */

    public boolean stopEditing() {
        TableCellEditor editor;

        editor = table.getCellEditor();
        // With no active editor there is nothing pending, so stopping succeeds.
        if (editor == null)
            return true;
        // Returns false when the editor refuses to stop, leaving the cell in edit mode.
        return editor.stopCellEditing();
    }

    // Cancel any editing
    
    private void cancelEditing() {
        TableCellEditor editor;

        editor = table.getCellEditor();
        if (editor != null)
            editor.cancelCellEditing();
    }
    
    FileGroup[] getGroups() {
        FileGroup[] result;
        
        // A new array is made on each call; the FileGroup objects in it are the same ones held in
        // the list.
        result = new FileGroup[groups.size()];
        return groups.toArray(result);
    }
    
    private void setSelectedRow(int index) {
        table.getSelectionModel().setSelectionInterval(index, index);
        table.scrollRectToVisible(table.getCellRect(index, 0, true));
    }

    void setGroups(FileGroup[] groups) {
        // Must be called on the event dispatch thread; the check is made before any state changes.
        Event.checkIsEventDispatchThread();
        // A pending edit is dropped so that it cannot be written into one of the replaced rows.
        cancelEditing();
        this.groups.clear();
        // The references are copied into the panel's own list, so later changes to the caller's
        // array do not change the table.
        Collections.addAll(this.groups, groups);
        model.fireTableDataChanged();
        // Row 0 is selected only when there is one, which also enables Delete.
        if (groups.length != 0)
            setSelectedRow(0);
        enableButtons();
    }
    
    /**
     * Check that the current values are valid. Cell editors are terminated,
     * which causes the values to be checked.
     * @return true if the current values are valid
     */

    public boolean checkValues() {
        return stopEditing();
    }
    
    public void setEnabled(boolean enabled) {
        // The flag is stored before enableButtons runs, and isCellEditable reads it too, so
        // disabling also blocks cell edits.
        this.enabled = enabled;
        super.setEnabled(enabled);
        enableButtons();
    }
    
    private void enableButtons() {
        addButton.setEnabled(enabled);
        // Delete also needs a selected row; Add depends only on the enabled flag.
        deleteButton.setEnabled(enabled &&
                table.getSelectedRow() >= 0);
    }

    // The table model for the WTable

    @SuppressWarnings("serial")
    class Model extends AbstractTableModel {

        // Base values for the table, used for highlighting unapplied changes

        private FileGroup[] savedGroups = null;

        // Methods implemented from AbstractTableModel

        public int getColumnCount() {
            return COLUMNS;
        }

        public int getRowCount() {
            return groups.size();
        }

        public String getValueAt(int row, int column) {
            // A row index past the end of the list yields an empty string instead of an exception.
            if (row >= groups.size())
                return "";
            FileGroup group = groups.get(row);
            int result = 0;
            switch (column) {
                case COLUMN_FILE:       result = group.fileNum; break;
                case COLUMN_ADDRESS:    result = group.address; break;
                case COLUMN_NVALUES:    result = group.nvalues; break;
                default:                throw new AssertionError("Unreachable");
            }
            // Values are always shown in decimal.
            return "" + result;
        }

        public void setValueAt(Object value, int row, int column) {
            try {
                // The text has already been through verify, which ran the same parse, so a
                // ValueException here is turned into an unchecked exception.
                fromString((String) value, row, column);
            } catch (ValueException e) {
                // Should not be reached since the cell editor checks values
                throw new IllegalStateException(e);
            }
        }

        void fromString(String valueStr, int row, int column)
                throws ValueException {

            FileGroup oldGroup;

            // A row past the end of the list is ignored without error.
            if (row >= groups.size())
                return;
            oldGroup = groups.get(row);
            // File numbers must be 1 to 65535, addresses and counts 0 to 65535: for example "0" is
            // rejected in the File column but accepted in Address.
            int min = column == COLUMN_FILE ? 1 : 0;
            FileGroup newGroup = null;
            try {
                // Text such as "12a" or "" throws NumberFormatException, which becomes "Must be an
                // integer"; the range ValueException passes through the catch unchanged.
                int value = Integer.parseInt(valueStr);
                if (value < min || value > 0xffff)
                    throw new ValueException("Must be in the range " + min
                            + " to 65535");
                switch (column) {
                    case COLUMN_FILE:
                        newGroup = new FileGroup(value,
                                oldGroup.address, oldGroup.nvalues);
                        break;
                    case COLUMN_ADDRESS:
                        newGroup = new FileGroup(oldGroup.fileNum,
                                value, oldGroup.nvalues);
                        break;
                    case COLUMN_NVALUES:
                        newGroup = new FileGroup(oldGroup.fileNum,
                                oldGroup.address, value);
                        break;
                }
            } catch (NumberFormatException e) {
                throw new ValueException("Must be an integer");
            }
            // Listeners are told only of a real change, so the second parse of the same text,
            // first from verify and then from setValueAt, sends no extra event.
            if (!newGroup.equals(oldGroup)) {
                groups.set(row, newGroup);
                fireValueChanged();
            }
        }

        public String getColumnName(int column) {
            switch (column) {
                case COLUMN_FILE:       return "File";
                case COLUMN_ADDRESS:    return "Address";
                case COLUMN_NVALUES:    return "Count";
                default:                return "";
            }
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public boolean isCellEditable(int row, int column) {
            // Every cell is editable while the panel is enabled, and none while it is disabled.
            return FileGroupPanel.this.enabled;
        }

        private boolean isUnapplied(int row, int column) {
            FileGroup group;
            FileGroup saved;

            // Nothing is highlighted outside an editor or before haveValuesChanged has given a
            // baseline.
            if (!isEditor || savedGroups == null)
                return false;
            if (row >= groups.size())
                return false;
            // Rows beyond the baseline count as new, so every cell in them is highlighted: with 2
            // saved groups and 3 rows, all of row 2 is shaded.
            if (row >= savedGroups.length)
                return true;    // Newly added row
            // Rows are matched to saved groups by index, so after an early row is deleted the
            // later rows are compared with different saved entries.
            group = groups.get(row);
            saved = savedGroups[row];
            switch (column) {
                case COLUMN_FILE:
                    return group.fileNum != saved.fileNum;
                case COLUMN_ADDRESS:
                    return group.address != saved.address;
                case COLUMN_NVALUES:
                    return group.nvalues != saved.nvalues;
                default:
                    return false;
            }
        }

        // Methods not inherited from AbstractTableModel

        // Check if any values have changed. Highlight all table entries which
        // differ from the saved values.

        private boolean haveValuesChanged(FileGroup[] storeGroups) {

            savedGroups = storeGroups;
            // Arrays.equals compares element by element with FileGroup.equals, so the same groups
            // in another order count as changed; a null argument reports a change and turns
            // highlighting off.
            return !Arrays.equals(storeGroups, getGroups());
        }

    }


    // Add a value changed listener

    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }


    // Remove a value changed listener

    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }


}
