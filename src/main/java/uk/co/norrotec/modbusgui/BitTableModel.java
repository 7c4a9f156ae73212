/*
 * Table model of single-bit values with one row per address, whose first address and row count
 * follow two bounded-int sources. Column 0 shows the address and the other column the bit, and
 * edits accept only 0 or 1 typed in binary.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;
import uk.co.norrotec.value.BoundedInt;

@SuppressWarnings("serial")
public final class BitTableModel extends RegisterTableModel implements
	DataEventListener {
    private byte[] values;
    private BoundedInt addressSource;
    private BoundedInt countSource;
    private int firstAddress;
    private int count;

    public BitTableModel(BoundedInt addressSource, BoundedInt countSource,
	    boolean editable) {
	super(editable);
	this.addressSource = addressSource;
	this.countSource = countSource;
	values = null;

	addressSource.addListener(this);
	countSource.addListener(this);
	// Called with null to build the first array from the sources' current values; onEvent does not
	// use its argument.
	onEvent(null);
    }

    public void onEvent(DataEvent event) {
	int address;
	int newCount;

	address = addressSource.getValue();
	newCount = countSource.getValue();
	// A fresh zeroed array replaces the old one whenever the address or count changes, so earlier
	// bits are dropped; if neither changed, the values are kept and only a redraw is fired. For
	// example, address 10 and count 3 give rows 10, 11 and 12.
	if ((values == null) || (firstAddress != address) || (count != newCount)) {
	    firstAddress = address;
	    count = newCount;
	    values = new byte[count];
	}
	fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
	return values.length;
    }

    @Override
    public Object getValueAt(int row, int col) {
	if (col == 0) {
	    return (firstAddress + row) + "";
	} else {
	    return values[row] + "";
	}
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
	if (col == 0) { // Address cannot be modified.
	    return;
	}
	try {
	    // Parsed in base 2, so "0" and "1" pass, "2" fails to parse, and "10" parses to 2 and is
	    // rejected.
	    int bit = Integer.parseInt((String) value, 2);
	    if (bit != 0 && bit != 1) {
		throw new NumberFormatException();
	    }
	    values[row] = (byte) bit;
	} catch (NumberFormatException e) {
	    JOptionPane.showMessageDialog(null, "0 or 1 required",
		    "Illegal value", JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * Returns the array field itself, so writes into it show on the next redraw.
     */
    public byte[] getValues() {
	return values;
    }
}
