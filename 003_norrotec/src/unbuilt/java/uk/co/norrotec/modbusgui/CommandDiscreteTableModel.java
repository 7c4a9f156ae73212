/*
 * Shows Modbus discrete values as a Swing table model, with one row per address and a first column
 * holding the address, base plus the row index. In tester mode it keeps two arrays, expected
 * values in column 1 and actual values after it, and isError flags rows in column 2 where they
 * differ. Otherwise it keeps only the actual array, filled with zero values rather than undefined
 * ones. Edits arrive through setValueAt, which calls fromString to parse the text into the array
 * and grows the array if the row lies past its end. All reads and writes except getColumnWidth and
 * isError check that they run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;

@SuppressWarnings("serial")
public class CommandDiscreteTableModel extends CommandTableModel {
	/**
	 * Values read back from the slave, one per row; tester mode starts it undefined, other modes
	 * start it at zero.
	 */
	private Value[] actualData;
	/**
	 * Expected values, set only in tester mode and left null otherwise, so each use of it is
	 * guarded by isTester.
	 */
	private Value[] expectedData;
	/**
	 * Address shown in row 0; row r shows base + r.
	 */
	private int base;
	private int size;
	
	public CommandDiscreteTableModel(int base, int size,
	                              boolean isTester, boolean editable) {
		super(isTester, editable);
		this.base = base;
		this.size = size;
		if(isTester) {
		    // The tester starts with both arrays undefined, so nothing counts as known until it is
		    // set or read.
		    this.actualData = Type.int1.createUndefArray(size);
			this.expectedData = Type.int1.createUndefArray(size);
		} else {
			this.actualData = Type.int1.createZeroArray(size);
		}
	}
	
	public int getRowCount() {
		Event.checkIsEventDispatchThread();
		if(isTester) {
			// Uses the longer array so rows that exist in only one of them still appear, and
			// isError can flag them.
			return Math.max(actualData.length, expectedData.length);
		} else {
			return actualData.length;
		}
	}
	
	public String getValueAt(int row, int column) {
		Event.checkIsEventDispatchThread();
		if(column == 0) {
			int address = base + row;
			return address + "";
		} else if(isTester && column == 1) {
			// A row past the end of an array shows as an empty cell rather than throwing.
			return row >= expectedData.length ? ""
					: expectedData[row] + "";
		} else {
			return row >= actualData.length ? ""
					: actualData[row] + "";
		}
	}
	
	public int getColumnWidth(int column) {
		int width = super.getColumnWidth(column);
		// Keeps the address column at least as wide as Gui.getTextWidth(6) and the other columns
		// at least Gui.getTextWidth(2), even if the superclass asks for less.
		int minWidth = Gui.getTextWidth(column == 0 ? 6 : 2);
		if(width < minWidth) {
			width = minWidth;
		}
		return width;
	}
	
	/**
	 * Parses the edited text into the array for that column and returns the text form the cell
	 * should show; the address column is returned unchanged and never stored.
	 */
	public String fromString(String string, int row, int column)
			throws ValueException {
		Event.checkIsEventDispatchThread();
		if(column == 0) {
			return string;
		} else if(isTester && column == 1) {
			if(row >= expectedData.length) {
				// Grows the array up to the edited row, so editing row 9 of an 8-element array
				// gives 10 elements, with 8 undefined.
				expectedData = grow(expectedData, row + 1);
			}
			// An empty string is not rejected here, unlike the actual column, and whatever
			// Type.int1.fromString makes of it is stored.
			expectedData[row] = Type.int1.fromString(string, 2);
			return expectedData[row].toString(2);
		} else if(string.equals("")) {
			// The actual column refuses empty input, which setValueAt turns into an
			// IllegalStateException.
			throw new ValueException("Value missing");
		} else {
			if(row >= actualData.length) {
				actualData = grow(actualData, row + 1);
			}
			actualData[row] = Type.int1.fromString(string, 2);
			return actualData[row].toString(2);
		}
	}
	
	/**
	 * Copies data into the front of a new undefined array of the given length; length must be at
	 * least data.length or the copy throws.
	 */
	private static Value[] grow(Value[] data, int length) {
		Value[] newData = Type.int1.createUndefArray(length);
		for(int i = 0; i < data.length; ++ i) {
			newData[i] = data[i];
		}
		return newData;
	}
	
	@Override
	public void setValueAt(Object value, int row, int column) {
		try {
			fromString((String) value, row, column);
		} catch(ValueException ex) {
			// The table's setValueAt cannot throw checked exceptions, so a parse failure is
			// wrapped unchecked.
			throw new IllegalStateException(ex);
		}
	}
	
	public Value[] getActualData() {
		// Returns a copy, so callers cannot change the model's array through it.
		return actualData.clone();
	}
	
	public Value[] getExpectedData() {
		return expectedData;
	}
	
	public void reset() {
		// Clears to undefined values even outside tester mode, where the constructor starts at
		// zero.
		actualData = Type.int1.createUndefArray(actualData.length);
	}
	
	public void resetExpected() {
		assert isTester;
		expectedData = Type.int1.createUndefArray(expectedData.length);
	}
	
	public void setBase(int base) {
		Event.checkIsEventDispatchThread();
		this.base = base;
		fireTableDataChanged();
	}
	
	public void setSize(int size) {
		Event.checkIsEventDispatchThread();
		// Only acts when the length changes; the kept prefix is copied and any new rows are zero
		// (non-tester) or undefined (tester), so growing from 8 to 16 keeps rows 0-7.
		if(size != this.actualData.length) {
			Value[] newData = isTester
					? Type.int1.createUndefArray(size)
					: Type.int1.createZeroArray(size);
			for(int i = 0; i < size && i < this.actualData.length; ++ i) {
				newData[i] = this.actualData[i];
			}
			this.actualData = newData;
			if(isTester) {
				newData = Type.int1.createUndefArray(size);
				for(int i = 0; i < size && i < this.expectedData.length; ++ i) {
					newData[i] = this.expectedData[i];
				}
				this.expectedData = newData;
			}
			fireTableDataChanged();
		}
	}
	
	public void setActualData(Value[] data) {
		Event.checkIsEventDispatchThread();
		this.actualData = data;
		fireTableDataChanged();
	}
	
	public void setExpectedData(Value[] data) {
		if(!isTester) {
			throw new IllegalStateException("Not tester");
		}
		Event.checkIsEventDispatchThread();
		this.expectedData = data;
		fireTableDataChanged();
	}
	
	@Override
	public boolean isError(int row, int column) {
		// Only the tester's third column can show an error: a row with neither value is fine, a
		// row with only one counts as a mismatch, and otherwise Value.matches decides.
		if(isTester && column == 2) {
			if(row >= this.actualData.length &&
					row >= this.expectedData.length) {
				return false;
			}
			if(row >= this.actualData.length ||
					row >= this.expectedData.length) {
				return true;
			}
			return ! this.actualData[row].matches(this.expectedData[row]);
		} else {
			return false;
		}
	}
}
