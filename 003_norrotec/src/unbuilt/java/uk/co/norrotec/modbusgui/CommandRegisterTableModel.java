/*
 * Holds the values behind the register table of a read/write register command. Column 0 shows each
 * row's register address; in tester mode column 1 shows expected values and column 2 shows actual
 * values, otherwise column 1 shows actual values. Any change to the start address, size, type or
 * big-value flags rebuilds the per-row addresses and fires a table data change, so the addresses
 * always match the current row count. Edited cells are parsed with the current type and radix
 * through fromString, and isError compares expected with actual values.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;

/**
	Table model for handling table data in R/W Register command.
 */

public class CommandRegisterTableModel extends CommandTableModel {
	/**
	 * In tester mode this array and expectedData can differ in length; the table shows as many
	 * rows as the longer one.
	 */
	private Value[] actualData;
	private Value[] expectedData;
	private int[] addresses;
	private int address;
	private Type type;
	private int radix;
	private BigValueFlags bigValueFlags;
	
	public CommandRegisterTableModel(BigValueFlags bigValueFlags,
			int address, Type type, int radix, int size,
			boolean isTester, boolean isMaster) {
		super(isTester, isMaster);
		Event.checkIsEventDispatchThread();
		this.bigValueFlags = bigValueFlags;
		this.address = address;
		this.type = type;
		this.radix = radix;
		// Must run after type is set, because the arrays are created by the type.
		buildData(size);
	}
	
	private void buildData(int size) {
		if (isTester) {
			actualData = type.createUndefArray(size);
			expectedData = type.createUndefArray(size);
		} else {
			actualData = type.createZeroArray(size);
		}
		// Addresses are built after the arrays exist, because getRowCount reads their lengths.
		buildAddresses();
		fireTableDataChanged();
	}
	
	public void reset() {
		actualData = type.createUndefArray(actualData.length);
		fireTableDataChanged();
	}
	
	public void resetExpected() {
		assert isTester;
		expectedData = type.createUndefArray(expectedData.length);
		fireTableDataChanged();
	}
	
	public void setAddress(int address) {
		Event.checkIsEventDispatchThread();
		this.address = address;
		buildAddresses();
		fireTableDataChanged();
	}
	
	public void setSize(int size) {
		Event.checkIsEventDispatchThread();
		// An unchanged size does nothing and fires no event.
		if (size != actualData.length) {
			Value[] values = isTester ?
					type.createUndefArray(size) :
					type.createZeroArray(size);
			// Copies only the overlapping prefix: growing from 4 to 6 keeps rows 0 to 3 and fills
			// rows 4 and 5 with undefined (tester) or zero values, while shrinking drops the tail.
			for (int i = 0; i < size && i < actualData.length; ++i) {
				values[i] = actualData[i];
			}
			actualData = values;
			if (isTester) {
				values = type.createUndefArray(size);
				for (int i = 0; i < size && i < expectedData.length; ++i) {
					values[i] = expectedData[i];
				}
				expectedData = values;
			}
			buildAddresses();
			fireTableDataChanged();
		}
	}
	
	public void setRadix(int radix) {
		Event.checkIsEventDispatchThread();
		this.radix = radix;
		fireTableDataChanged();
	}
	
	public void setType(Type type) {
		Event.checkIsEventDispatchThread();
		if (type != this.type) {
			this.type = type;
			// Each stored value is converted to the new type; a value the new type rejects with
			// IllegalArgumentException becomes zero.
			for (int i = 0; i < getRowCount(); ++i) {
				if (i < actualData.length) try {
					actualData[i] = type.createValue(actualData[i]);
				} catch (IllegalArgumentException exception) {
					actualData[i] = type.zero;
				}
				if (isTester && i < expectedData.length) {
					try {
						expectedData[i] = type.createValue(expectedData[i]);
					} catch (IllegalArgumentException exception) {
						expectedData[i] = type.zero;
					}
				}
			}
			// The address step depends on the type's size, so addresses must be rebuilt.
			buildAddresses();
			fireTableDataChanged();
		}
	}
	
	public void setBigValueFlags(BigValueFlags bigValueFlags) {
		Event.checkIsEventDispatchThread();
		if (!this.bigValueFlags.equals(bigValueFlags)) {
			this.bigValueFlags = bigValueFlags;
			buildAddresses();
			fireTableDataChanged();
		}
	}
	
	private void buildAddresses() {
		addresses = new int[getRowCount()];
		int address = this.address;
		// The address step comes from the flags and the type size; with start 100 and a step of 2,
		// the rows get 100, 102, 104 and so on.
		int addressIncrement = bigValueFlags
				.addressIncrement(type.getSize());
		for (int i = 0; i < addresses.length; ++i) {
			addresses[i] = address;
			address += addressIncrement;
		}
	}
	
	@Override
	public int getRowCount() {
		Event.checkIsEventDispatchThread();
		if (isTester) {
			return Math.max(actualData.length, expectedData.length);
		} else {
			return actualData.length;
		}
	}
	
	@Override
	public int getColumnWidth(int column) {
		int width = super.getColumnWidth(column);
		// The address column is at least the width of 6 characters and value columns of 12.
		int minWidth = Gui.getTextWidth(column == 0 ? 6 : 12);
		if (width < minWidth) {
			width = minWidth;
		}
		return width;
	}
	
	@Override
	public String getValueAt(int row, int column) {
		Event.checkIsEventDispatchThread();
		if (column == 0) {
			return row >= addresses.length ? "" : addresses[row] + "";
		} else if (isTester && column == 1) {
			return row >= expectedData.length ? ""
					: expectedData[row].toString(radix);
		} else {
			return row >= actualData.length ? ""
					: actualData[row].toString(radix);
		}
	}
	
	@Override
	public String fromString(String value, int row, int column)
	throws ValueException {
		Event.checkIsEventDispatchThread();
		// Edits to the address column are returned unchanged and never stored.
		if (column == 0)
			return value;
		if (isTester && column == 1) {
			// Editing past the end of the expected values grows the array to row + 1, with
			// undefined values filling any gap.
			if (row >= expectedData.length) {
				Value[] newData = type.createUndefArray(row + 1);
				System.arraycopy(expectedData, 0, newData, 0, expectedData.length);
				expectedData = newData;
			}
			expectedData[row] = type.fromString(value, radix);
			return expectedData[row].toString(radix);
		} else {
			// Actual values may not be empty, while an empty expected value is passed on to the
			// type's parser.
			if (value.equals(""))
				throw new ValueException("Value missing");
			actualData[row] = type.fromString(value, radix);
			// Returns the parsed value reformatted in the current radix, so the cell shows the
			// normalised text.
			return actualData[row].toString(radix);
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		try {
			fromString((String)value, row, column);
		} catch (ValueException exception) {
			// The checked parse error is rethrown unchecked, because this override cannot declare
			// it.
			throw new IllegalStateException(exception);
		}
	}
	
	public Numeric.Value[] getActualData() {
		// Actual values are returned as a copy, while expected values and addresses are returned
		// as the model's own arrays.
		return actualData.clone();
	}
	
	public Numeric.Value[] getExpectedData() {
		if (isTester)
			return expectedData;
		else
			throw new IllegalStateException("Not tester");
	}
	
	public int[] getAddresses() {
		return addresses;
	}
	
	public void setActualData(Numeric.Value[] data) {
		Event.checkIsEventDispatchThread();
		// The array is stored as given, and the row count and addresses follow its length.
		actualData = data;
		buildAddresses();
		fireTableDataChanged();
	}
	
	public void setExpectedData(Numeric.Value[] data) {
		assert isTester;
		Event.checkIsEventDispatchThread();
		expectedData = data;
		buildAddresses();
		fireTableDataChanged();
	}
	
	@Override
	public boolean isError(int row, int column) {
		if (!isTester || column != 2)
			return false;
		// A row beyond both arrays is not an error, a row beyond only one is, and otherwise the
		// expected value must match the actual one.
		if (row >= actualData.length && row >= expectedData.length)
			return false;
		if (row >= actualData.length || row >= expectedData.length)
			return true;
		if (!expectedData[row].matches(actualData[row]))
			return true;
		return false;
	}
}
