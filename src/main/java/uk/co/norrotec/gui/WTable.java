/*
 * JTable subclass that selects whole rows, allowing several ranges. On a plain click it starts
 * editing at once when the cell's editor is a DefaultCellEditor built on a text component, and
 * puts focus in that editor.
 */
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
 * A table that starts editing a text cell when the cell is selected.
 */
public class WTable extends JTable {
    public WTable() {
        this(null, null, null);
    }

    public WTable(final TableModel dm) {
        this(dm, null, null);
    }

    public WTable(final TableModel dm, final TableColumnModel cm) {
        this(dm, cm, null);
    }

    public WTable(final TableModel dm, final TableColumnModel cm, final ListSelectionModel sm) {
        super(dm, cm, sm);
        // Editing stops when the table loses focus, and typing into a selected cell hands keyboard
        // focus to its editor.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setSurrendersFocusOnKeystroke(true);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
    }

    public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle, final boolean extend) {
        super.changeSelection(rowIndex, columnIndex, toggle, extend);
        // Ctrl- and Shift-clicks only change the selection, so building a multi-row selection
        // never opens an editor.
        if (toggle || extend) return;
        final TableCellEditor editor = getCellEditor(rowIndex, columnIndex);
        if (editor instanceof DefaultCellEditor) {
            final Component c = ((DefaultCellEditor) editor).getComponent();
            if (c instanceof JTextComponent) {
                // editCellAt returns false for a non-editable cell, and focus then stays on the
                // table.
                if (editCellAt(rowIndex, columnIndex)) {
                    final Component editorComponent = getEditorComponent();
                    editorComponent.requestFocusInWindow();
                }
            }
        }
    }
}
