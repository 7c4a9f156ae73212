/*
 * Abstract base for tables of address rows with a value column: a plain sender shows address and
 * value, a tester shows address, expected and actual. Only column 1 can be edited. Subclasses turn
 * the typed text into a value and decide which cells count as errors.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.table.AbstractTableModel;

import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.util.ValueException;

public abstract class CommandTableModel extends AbstractTableModel {
    protected final boolean isTester;
    protected final boolean editable;
    protected boolean expectedEnabled;
    
    public CommandTableModel (boolean isTester, boolean editable) {
        this.isTester = isTester;
        this.editable = editable;
        this.expectedEnabled = true;
    }
    
    @Override
    public int getColumnCount() {
        return isTester ? 3 : 2;
    }
    
    @Override
    public String getColumnName (int column) {
        switch (column) {
            case 0:
                return "Address";
            case 1:
                return isTester ? "Expected" : "Value";
            case 2:
                return "Actual";
            default:
                return "";
        }
    }
    
    /**
     * In tester mode, columns 1 and 2 both get the width of the wider of their two headings so
     * they line up; column 0, and any column in non-tester mode, is sized to its own heading.
     */
    public int getColumnWidth (int column) {
        return (column != 0 && isTester) 
            ? Math.max(Gui.getTextWidth(getColumnName(1)), Gui.getTextWidth(getColumnName(2)))
            : Gui.getTextWidth(getColumnName(column));
    }
        
    @Override
    public Class getColumnClass(int column) {
        return String.class;
    }
    
    @Override
    public boolean isCellEditable (int row, int column) {
        // Only column 1 is editable: in tester mode while expected editing is enabled, or in any
        // mode when the model was built as editable.
        return (column == 1 && ((isTester && expectedEnabled) || editable));
    }
    
    /**
     * Expected values are editable by default; this switches that on or off for tester mode.
     */
    public void enableExpected (boolean enable) {
        expectedEnabled = enable;
    }
    
    public abstract String fromString (String value, int row, int column) throws ValueException;
    
    public abstract boolean isError (int row, int column);
}
