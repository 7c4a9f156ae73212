/*
 * Holds the rows of a register command table: one address, one actual value and, in tester mode,
 * one expected pattern per row, plus a per-row unapplied flag. Addresses are derived from the base
 * address and a step taken from bigValueFlags and the type size, so buildAddresses is rerun
 * whenever the address, type, flags or row arrays change. Cell edits arrive as strings through
 * fromString, which parses them with the current type and radix. Most public methods check they
 * run on the event dispatch thread and fire a table change event after changing state.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandRegisterTableModel
	extends CommandTableModel
	implements HasCellLabels
{
	private int		address;
	private int []		addresses;
	/**
	 * One flag per row; buildUnapplied keeps existing flags and marks any added rows true.
	 */
	private boolean [] 	unapplied;

	private Numeric.Value []	actualData;
	private Numeric.Pattern []	expectedData;

	private Numeric.Type		type;
	private int			radix;

	private BigValueFlags		bigValueFlags;

	public CommandRegisterTableModel (
		BigValueFlags bigValueFlags, int address,
		Numeric.Type type, int radix, int rows,
		boolean tester, boolean editor, boolean isWrite)
	{
		super (tester, editor, isWrite, false);
		Event.checkIsEventDispatchThread ();

		this.bigValueFlags = bigValueFlags;
		this.address = address;
		this.type = type;
		this.radix = radix;
		buildData (rows);
	}

	private void buildData (int rows)
	{
		if (isTester) {
			actualData = type.createUndefArray (rows);
			expectedData = type.createEmptyPatternArray (rows);
		} else
			actualData = type.createZeroArray (rows);
		// getRowCount reads the data arrays, so they must be assigned before addresses are built.
		buildAddresses ();
		// unapplied must exist before buildUnapplied reads its length; since it already has rows
		// entries, every flag starts false.
		unapplied = new boolean [rows];
		buildUnapplied ();
		fireTableDataChanged ();
	}

	public void reset ()
	{
		actualData = isTester ?
			type.createUndefArray (actualData.length) :
			type.createZeroArray (actualData.length);
		// Only actual values are replaced; expected patterns and unapplied flags are left as they
		// were.
		fireTableRowsUpdated (0, getRowCount () - 1);
	}

	public void resetExpected ()
	{
		assert isTester;
		expectedData =
			type.createEmptyPatternArray (expectedData.length);
		fireTableRowsUpdated (0, getRowCount () - 1);
	}

	public void setAddress (int address)
	{
		Event.checkIsEventDispatchThread ();

		this.address = address;
		buildAddresses ();
		fireTableRowsUpdated (0, getRowCount () - 1);
	}

	public void setSize (int rows)
	{
		Event.checkIsEventDispatchThread ();

		if (rows != actualData.length) {
			Numeric.Value [] newActual;
			newActual = isTester ?
				type.createUndefArray (rows) :
				type.createZeroArray (rows);

			// Keeps the first min(old, new) rows: shrinking 10 to 4 keeps rows 0 to 3, growing 4
			// to 10 keeps 4 and leaves 6 undefined or zero.
			for (int r = 0; r < rows && r < actualData.length; ++r)
				newActual [r] = actualData [r];
			actualData = newActual;

			if (isTester) {
				Numeric.Pattern [] newExpected;
				newExpected = type.createEmptyPatternArray (rows);
				for (int r = 0; r < rows && r < expectedData.length; ++r)
					newExpected [r] = expectedData [r];
				expectedData = newExpected;
			}

			buildAddresses ();
			buildUnapplied ();
			fireTableDataChanged ();
		}
	}

	public void setRadix (int radix)
	{
		Event.checkIsEventDispatchThread ();

		this.radix = radix;
		fireTableRowsUpdated (0, getRowCount () - 1);
	}

	public void setType (Numeric.Type type)
	{
		Event.checkIsEventDispatchThread ();

		if (type != this.type) {
			this.type = type;
			for (int r = 0; r < getRowCount (); ++r) {
				if (r < actualData.length) try {
					actualData [r] =
						type.createValue (actualData [r]);
				} catch (ValueException ve) {
					actualData [r] = type.zero;
				}
				if (isTester && r < expectedData.length) {
					try {
						// A pattern is converted by rendering it in the current radix and
						// reparsing it under the new type; on failure it becomes the empty
						// pattern, as values fall back to zero.
						expectedData [r] = type.createPattern (expectedData [r].toString (radix), radix);
					} catch (ValueException ve) {
						expectedData [r] = type.emptyPattern;
					}
				}
			}
			buildAddresses ();
			fireTableRowsUpdated (0, getRowCount () - 1);
		}
	}

	public void setBigValueFlags (BigValueFlags flags)
	{
		Event.checkIsEventDispatchThread ();

		if (!bigValueFlags.equals (flags)) {
			bigValueFlags = flags;
			buildAddresses ();
			fireTableRowsUpdated (0, getRowCount () - 1);
		}
	}

	private void buildAddresses ()
	{
		addresses = new int [getRowCount ()];
		int addr = address;
                // Rows are evenly spaced: with base 100 and a step of 2, rows get 100, 102, 104.
                int addressStep = bigValueFlags.addressIncrement(type.getSize());
		for (int r = 0; r < addresses.length; r++) {
			addresses [r] = addr;
			addr += addressStep;
		}
	}

	private void buildUnapplied ()
	{
		// The flag count follows expectedData in tester mode and actualData otherwise.
		int rows = isTester ? expectedData.length : actualData.length;
		boolean [] newUnapplied = new boolean [rows];
		for (int r = 0; r < rows; ++r) {
			if (r < unapplied.length)
				newUnapplied [r] = unapplied [r];
			else
				newUnapplied [r] = true;
		}
		unapplied = newUnapplied;
	}

	public int getRowCount ()
	{
		Event.checkIsEventDispatchThread ();		

		if (!isTester)
			return actualData.length;
		// The arrays can differ in length after setActualData or setExpectedData; getValueAt shows
		// the missing cells as empty strings.
		return Math.max (actualData.length, expectedData.length);
	}

	public String getValueAt (int r, int c)
	{
		Event.checkIsEventDispatchThread ();		

		if (c == COL_ADDRESS) {
			if (r >= addresses.length)
				return "";
			return addresses [r] + "";
		}
		if (isTester && c == COL_EXPECTED) {
			if (r >= expectedData.length)
				return "";
			return expectedData [r].toString (radix);
		}
		if (r >= actualData.length)
			return "";
		return actualData [r].toString (radix);
	}

	public String getCellLabel (int r, int c)
	{
		if (r >= addresses.length)
			return "";
		return addresses [r] + " " + getColumnName (c);
	}

	public int getColumnWidth (int c)
	{
		int w = super.getColumnWidth (c);
		// Gives the address column room for at least 6 characters and the other columns 12.
		int needed = Gui.getTextWidth (c == COL_ADDRESS ? 6 : 12);
		if (w < needed)
			w = needed;
		return w;
	}

	public String fromString (String v, int r, int c)
		throws ValueException
	{
		Event.checkIsEventDispatchThread ();		

		// Edits to rows without an actual value, or to the address column, are not stored and the
		// input is echoed back.
		if (r >= actualData.length)
			return v;
		if (c == COL_ADDRESS)
			return v;
		if (isTester && c == COL_EXPECTED) {
			if (r >= expectedData.length) {
				// A row that has an actual value but no expected entry grows the expected array to
				// r + 1 empty patterns, and buildUnapplied then marks the new rows true.
				Numeric.Pattern [] grown = type.createEmptyPatternArray (r + 1);
				System.arraycopy (expectedData, 0, grown, 0, expectedData.length);
				expectedData = grown;
				buildUnapplied ();
			}
			expectedData [r] = type.createPattern (v, radix);
			return expectedData [r].toString (radix);
		}
		// An empty string is a valid expected pattern but is rejected as an actual value.
		if (v.equals (""))
			throw new ValueException ("Value missing");
		actualData [r] = type.fromString (v, radix);
		return actualData [r].toString (radix);
	}

	public void setValueAt (Object ov, int r, int c)
	{
		if (r >= actualData.length)
			return;
		try {
			fromString ((String) ov, r, c);
		} catch (ValueException ve) {
			// Parse failures are rethrown unchecked because setValueAt cannot declare
			// ValueException.
			throw new IllegalStateException (ve);
		}
	}

	public Numeric.Value [] getActualData ()
	{
		// Returns a copy of the array, so callers cannot replace rows of the model.
		return actualData.clone ();
	}
	
	public Numeric.Pattern [] getExpectedData ()
	{
		if (!isTester)
			throw new IllegalStateException ("Not tester");
		return expectedData;
	}

	public void setActualData (Numeric.Value [] data)
	{
		Event.checkIsEventDispatchThread ();		

		actualData = data.clone ();
		buildAddresses ();
		buildUnapplied ();
		fireTableDataChanged ();
	}

	public void setExpectedData (Numeric.Pattern [] data)
	{
		if (!isTester)
			throw new IllegalStateException ("Not tester");
		Event.checkIsEventDispatchThread ();		

		expectedData = data.clone ();
		buildAddresses ();
		buildUnapplied ();
		fireTableDataChanged ();
	}

	public void setExpectedData (Numeric.Value [] data)
	{
		setExpectedData (Numeric.createPatternArray (data));
	}

	public boolean isError (int r, int c)
	{
		if (!isTester || c != COL_ACTUAL)
			return false;
		// A row present in neither array is not an error, a row present in only one is, and
		// otherwise the expected pattern must match the actual value.
		if (r >= actualData.length && r >= expectedData.length)
			return false;
		if (r >= actualData.length || r >= expectedData.length)
			return true;
		if (!expectedData [r].matches (actualData [r]))
			return true;
		return false;
	}

	public boolean isUnapplied (int r, int c)
	{
		// Unapplied highlighting only shows in editor mode and only on editable cells.
		return isEditor && isCellEditable (r, c) &&
			r < unapplied.length && unapplied [r];
	}

	public boolean haveActualValuesChanged (Numeric.Value [] newData)
	{
		assert actualData.length == unapplied.length :
			actualData.length + " " + unapplied.length;
		boolean changed = false;
		// Each row is flagged unapplied where newData differs or is too short; current [1, 2, 3]
		// against new [1, 5] gives false, true, true and returns true, while extra entries in
		// newData are ignored.
		for (int r = 0; r < actualData.length; ++r) {
			boolean chgd =
				r >= newData.length ||
				!newData [r].equals (actualData [r]);
			if (chgd)
				changed = true;
			unapplied [r] = chgd;
		}
		fireTableRowsUpdated (0, getRowCount () - 1);
		return changed;
	}

	public boolean haveExpectedValuesChanged (Numeric.PatVal [] newData)
	{
		assert isTester;
		assert expectedData.length == unapplied.length :
			expectedData.length + " " + unapplied.length;
		boolean changed = false;
		// Same comparison as for actual values, but against expected patterns, so the flags then
		// track the expected column.
		for (int r = 0; r < expectedData.length; ++r) {
			boolean chgd =
				r >= newData.length ||
				!newData [r].equals (expectedData [r]);
			if (chgd)
				changed = true;
			unapplied [r] = chgd;
		}
		fireTableRowsUpdated (0, getRowCount () - 1);
		return changed;
	}
}
