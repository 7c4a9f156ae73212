/*
 * Table model for a block of values addressed from base, with an actual column and, in tester
 * mode, an expected column. Edits arrive through setValueAt or fromString, which parse each cell
 * as int1; in tester mode, editing a row past the end grows the expected array. The unapplied
 * flags record, per row, whether a stored value differs from the live data last passed to
 * haveActualValuesChanged or haveExpectedValuesChanged. buildUnapplied resizes those flags after
 * each array change, and mutators fire table events so views refresh.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandDiscreteTableModel extends CommandTableModel
implements HasCellLabels {
	
	private Numeric.Value[] actualData;
	/**
	 * Null unless in tester mode; code that reads it checks isTester first or asserts it.
	 */
	private Numeric.Value[] expectedData;
	/**
	 * Per-row flags whose length follows expectedData in tester mode and actualData otherwise.
	 */
	private boolean[] unapplied;
	private int base;
	private int size;
	
	public CommandDiscreteTableModel(int base, int size, 
			boolean isTester, boolean isEditor, boolean isWrite) {
		super(isTester, isEditor, isWrite, false);
		this.base = base;
		this.size = size;
		if (isTester) {
			actualData = Numeric.Type.int1.createUndefArray(size);
			expectedData = Numeric.Type.int1.createUndefArray(size);
		} else {
			actualData = Numeric.Type.int1.createZeroArray(size);
		}
		// All rows start applied, because buildUnapplied keeps these false flags and only marks
		// rows past the old length.
		unapplied = new boolean[size];
		buildUnapplied();
	}
	
	private void buildUnapplied() {
		int nElems = isTester ? expectedData.length : actualData.length;
		boolean[] u = new boolean[nElems];
		// Existing flags are kept and new rows are marked unapplied. For example, growing from 3
		// to 5 rows keeps rows 0-2 and sets rows 3-4 to true, while shrinking drops the tail.
		for (int i = 0; i < nElems; ++i)
			if (i < unapplied.length)
				u[i] = unapplied[i];
			else
				u[i] = true;
		unapplied = u;
	}

	// interface TableModel
	
	/**
	 * Get the number of rows
	 * <p>
	 * The number of rows is the number of actual values, or, in
	 * tester mode, the larger of the numbers of actual and expected values.
	 */
	public int getRowCount() {
		Event.checkIsEventDispatchThread();
		if (isTester)
			return Math.max(actualData.length, expectedData.length);
		else
			return actualData.length;
	}

	public String getValueAt(int row, int col) {
	    String v;
		Event.checkIsEventDispatchThread();
		// Rows past the end of either array, which can happen in tester mode when the lengths
		// differ, show an empty string.
		if (col == COL_ADDRESS) {
		    int address = base + row;
			v = address + "";
		} else if (isTester && col == COL_EXPECTED) {
			v = (row >= expectedData.length) ? "" : expectedData[row] + "";
		} else {
			v = (row >= actualData.length) ? "" : actualData[row] + "";
		}
		return v;
	}
	
	public String getCellLabel(int row, int col) {
		String label = (base + row) + "";
		if (col == COL_EXPECTED)
			label += " Expected";
		else if (col == COL_ACTUAL)
			label += " Actual";
		return label;
	}
	
	public int getColumnWidth(int col) {
		int w = super.getColumnWidth(col);
		// The column is never narrower than Gui.getTextWidth(6) for addresses or
		// Gui.getTextWidth(2) for value columns.
		int sample = (col == COL_ADDRESS) ? 6 : 2;
		int cjw = Gui.getTextWidth(sample);
		if (w < cjw) w = cjw;
		return w;
	}

	/**
	 * Convert string to appropriate type and store
	 * 
	 * <p>
	 * Value is stored if valid, otherwise an exception is thrown and
	 * the stored value remains unchanged.
	 *
	 * @param value		new value as string
	 * @param row		row number
	 * @param col		column number
	 * @return possibly normalised value as string
	 * 			If an error is encountered parsing, throws
	 * 			exception
	 * @throws ValueException 
	 */
	public String fromString(String value, int row, int col)
			throws ValueException {
		Event.checkIsEventDispatchThread();
		if (col == COL_ADDRESS)
			return value;
		if (isTester && col == COL_EXPECTED) {
			// Editing beyond the expected array extends it to row + 1 undefined values. For
			// example, length 4 with row 6 edited gives length 7, with rows 4-5 undefined and
			// flagged unapplied.
			if (row >= expectedData.length) {
				Numeric.Value[] newData = Numeric.Type.int1.createUndefArray(row + 1);
				System.arraycopy(expectedData, 0, newData, 0, expectedData.length);
				expectedData = newData;
				buildUnapplied();
			}
			expectedData[row] = Numeric.Type.int1.fromString(value, 2);
			return expectedData[row].toString(2);
		} else {
		    // Only the actual branch rejects an empty string; this branch does not grow
		    // actualData, so row must already be within its length.
		    if (value.equals(""))
		        throw new ValueException("Value missing");
			actualData[row] = Numeric.Type.int1.fromString(value, 2);
			return actualData[row].toString(2);
		}
	}
	
	public void setValueAt(Object valueObject, int row, int col) {
		try {
			fromString((String)valueObject, row, col);
		} catch (ValueException e) {
			// TableModel.setValueAt cannot declare checked exceptions, so a parse failure is
			// rethrown unchecked.
			throw new IllegalStateException(e);		// unexpected
		}
	}

	public Numeric.Value[] getActualData() {
		// Array clone is shallow, so the caller gets a new array that shares the same elements.
		return actualData.clone();
	}

	public Numeric.Value[] getExpectedData() {
		return expectedData.clone();
	}

	public void reset() {
	    // The length is kept; in tester mode values become undefined, otherwise zero. Unapplied
	    // flags are not touched.
	    actualData = isTester ?
                Numeric.Type.int1.createUndefArray(actualData.length) :
                Numeric.Type.int1.createZeroArray(actualData.length);
        fireTableRowsUpdated(0, getRowCount() - 1);
    }

    public void resetExpected() {
        assert isTester;
        expectedData = 
                Numeric.Type.int1.createUndefArray(expectedData.length);
        fireTableRowsUpdated(0, getRowCount() - 1);
    }
	
	public void setBase(int base) {
		Event.checkIsEventDispatchThread();
		this.base = base;
		fireTableRowsUpdated(0, getRowCount() - 1);
	}

	public void setSize(int newSize) {
		Event.checkIsEventDispatchThread();
		// Only the actual length is compared; in tester mode expected is resized to the same
		// newSize. Surviving rows are copied and any new rows are filled as at construction.
		if (newSize != actualData.length) {
			Numeric.Value[] newData = isTester ?
			        Numeric.Type.int1.createUndefArray(newSize) :
		            Numeric.Type.int1.createZeroArray(newSize);
			for (int i = 0; i < newSize && i < actualData.length; ++i)
				newData[i] = actualData[i];
			actualData = newData;
			if (isTester) {
			    newData =
				        Numeric.Type.int1.createUndefArray(newSize);
				for (int i = 0; i < newSize && i < expectedData.length; ++i)
					newData[i] = expectedData[i];
				expectedData = newData;			    
			}
			buildUnapplied();
			this.fireTableDataChanged();
		}
	}

	public void setActualData(Numeric.Value[] data) {
		Event.checkIsEventDispatchThread();
		// In tester mode the flag length follows expectedData, so replacing actual data here
		// leaves the flags' length unchanged.
		actualData = data.clone();
		buildUnapplied();
		this.fireTableDataChanged();
	}

	public void setExpectedData(Numeric.Value[] data) {
		if (!isTester)
			throw new IllegalStateException("Not tester");
		Event.checkIsEventDispatchThread();
		expectedData = data.clone();
		buildUnapplied();
		this.fireTableDataChanged();
	}
	
	public boolean isError(int row, int col) {
		// Errors are reported only on the actual column in tester mode. A row present in exactly
		// one array is an error, a row in neither is not, and otherwise the expected value must
		// match the actual one.
		if (! isTester || col != COL_ACTUAL)
			return false;
		if (row >= actualData.length && row >= expectedData.length)
			return false;
		if (row >= actualData.length || row >= expectedData.length)
			return true;
		return ! expectedData[row].matches(actualData[row]);
	}

	public boolean isUnapplied(int row, int col) {
		return isEditor && isCellEditable(row, col) 
			&& row < unapplied.length
			&& unapplied[row];
	}
	
	public boolean haveActualValuesChanged(Numeric.Value[] livedata) {
		// buildUnapplied guarantees this length match outside tester mode. Every flag is
		// recomputed, and rows beyond livedata count as differing.
		assert actualData.length == unapplied.length
			: actualData.length + " " + unapplied.length;
		boolean changed = false;
		for (int i = 0; i < actualData.length; ++i) {
			boolean differs = i >= livedata.length
				|| ! livedata[i].equals(actualData[i]);
			if (differs) changed = true;
			unapplied[i] = differs;
		}
		fireTableRowsUpdated(0, getRowCount() - 1);
		return changed;
	}
	
	public boolean haveExpectedValuesChanged(Numeric.PatVal[] patterns) {
		assert isTester;
		assert expectedData.length == unapplied.length
			: expectedData.length + " " + unapplied.length;
		boolean changed = false;
		// The patterns are compared with equals row by row, the same way as
		// haveActualValuesChanged.
		Numeric.Value[] livedata = (Numeric.Value[])patterns;
		for (int i = 0; i < expectedData.length; ++i) {
			boolean differs = i >= livedata.length
				|| ! livedata[i].equals(expectedData[i]);
			if (differs) changed = true;
			unapplied[i] = differs;
		}
		fireTableRowsUpdated(0, getRowCount() - 1);
		return changed;
	}

}
