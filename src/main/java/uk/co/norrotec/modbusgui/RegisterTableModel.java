/*
 * Base table model for two-column Address/Value tables of strings. Only the value column can be
 * edited, and only if the model was built editable. refreshLater lets any thread queue a full
 * data-changed event on the AWT event thread through TableRefresher.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public abstract class RegisterTableModel extends AbstractTableModel {
    private boolean editable;

    public RegisterTableModel(boolean editable) {
        this.editable = editable;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        // Any column index other than 0 is named Value.
        return column == 0 ? "Address" : "Value";
    }

    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return (editable && column == 1);
    }

    public final void refreshLater() {
        EventQueue.invokeLater(new TableRefresher(this));
    }
}
