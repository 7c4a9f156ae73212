package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Enhanced JTable implementation, which terminates editing when it loses the
 * focus, and starts editing a text cell (with its text selected) as soon as
 * the cell is selected.
 */
@SuppressWarnings("serial")
public class WTable extends JTable {

    /** Constructor */
    public WTable() {
        this(null, null, null);
    }

    /**
     * Constructor
     *
     * @param dm
     *            TableModel
     */
    public WTable(TableModel dm) {
        this(dm, null, null);
    }

    /**
     * Constructor
     *
     * @param dm
     *            TableModel
     * @param cm
     *            The TableColumnModel used to manage columns
     */
    public WTable(TableModel dm, TableColumnModel cm) {
        this(dm, cm, null);
    }

    /**
     * Constructor
     *
     * @param dm
     *            TableModel
     * @param cm
     *            The TableColumnModel used to manage columns
     * @param sm
     *            The ListSelectionModel used to manage selection state
     */
    public WTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);

        // Editing stops when focus leaves the table, so a pending cell edit is not left open.
        this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Keystrokes go to the cell editor component, so typing edits the cell directly.
        setSurrendersFocusOnKeystroke(true);
    }

    @Override
    public void changeSelection(int row, int column, boolean toggle,
            boolean extendSelection) {
        // Called first so the selection is already updated before editing starts.
        super.changeSelection(row, column, toggle, extendSelection);
        // Ctrl- or shift-style selections only change the selection; only a plain single-cell
        // selection starts an edit.
        if (toggle || extendSelection) {
            return;
        }
        TableCellEditor dce = getCellEditor(row, column);

        // Auto-editing applies only to text-based default editors; check box and combo editors are
        // left alone.
        if (dce instanceof DefaultCellEditor
                && ((DefaultCellEditor) dce)
                        .getComponent() instanceof JTextComponent) {
            if (editCellAt(row, column)) {
                Component editor = getEditorComponent();

                editor.requestFocusInWindow();
                // Selecting all means typing replaces the old contents.
                if (editor instanceof JTextComponent) {
                    ((JTextComponent) editor).selectAll();
                }
            }
        }
    }
}
