/*
 * Presents a list of file groups as a table with one row per value. Each row shows its file
 * number, a derived address and its data, plus a separate expected value when the model belongs to
 * a tester. The constructor and setGroups hand the groups to buildData, which sizes the value
 * arrays, derives the per-row file and address arrays, marks every row unapplied and fires a full
 * table change. Type, radix and address-spacing changes keep the existing values but rebuild
 * addresses or redraw rows. The cell readers and the type, radix, flag and data setters check that
 * they run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;

public class CommandFileTableModel extends CommandTableModel {
    /**
     * Source of the rows; never null, because both the constructor and setGroups reject null.
     */
    private FileGroup[] groups;
    /**
     * Total number of values across all groups; it is the row count and the length of every
     * per-row array.
     */
    private int size;
    /**
     * Starts as undef values in a tester and as zeros otherwise.
     */
    private Value[] actualData;
    /**
     * Only created when isTester is set and stays null otherwise, which is why each use here is
     * guarded by isTester.
     */
    private Value[] expectedData;
    /**
     * One flag per row, set to true by buildData, setActualData and setExpectedData, and
     * recomputed row by row by haveValuesChanged.
     */
    private boolean[] unapplied;

    // These next two arrays are built from the file group array,
    // one element per value
    // for faster access.
    private int[] files;
    /**
     * Depends on both the type's size and bigValueFlags, so it is rebuilt when either of them
     * changes.
     */
    private int[] addresses;

    private Type type;
    private int radix;
    private BigValueFlags bigValueFlags;

    public CommandFileTableModel(BigValueFlags bigValueFlags,
            FileGroup[] groups, Type type, int radix,
            boolean isTester, boolean isEditor, boolean isWrite) {

        super (isTester, isEditor, isWrite, true);

        Event.checkIsEventDispatchThread();

        this.bigValueFlags = bigValueFlags;

        this.groups = groups;
        if (groups == null) {
            throw new NullPointerException();
        }

        this.type = type;
        this.radix = radix;

        // buildData must come last, because buildAddresses reads type and bigValueFlags, which are
        // assigned above.
        buildData();
    }

    public void setGroups (FileGroup[] groups) {
        if (groups == null) {
            throw new NullPointerException();
        }

        this.groups = groups;

        // Every existing value is discarded, because buildData allocates fresh arrays for the new
        // row count.
        buildData();
    }

    private void buildData() {
        // Sum of nvalues over all groups.
        size = FileGroup.countValues (groups);

        if (this.isTester) {
            actualData = this.type.createUndefArray (size);
            expectedData = this.type.createUndefArray (size);
        } else {
            actualData = this.type.createZeroArray (size);
        }

        // Runs after size is set, because both per-row arrays are allocated at that length.
        buildAddresses();
        buildUnapplied();

        // A full data change rather than a row update, since the number of rows may differ from
        // before.
        this.fireTableDataChanged();
    }

    /**
     * Set all data to undef (tester) or zeros (simulator)
     */
    public void reset() {
        actualData = this.isTester ? type.createUndefArray (size) : type.createZeroArray (size);
        fireTableRowsUpdated (0, getRowCount() - 1);
    }

    /**
     * Set all expected data to undef
     */
    public void resetExpected() {
        assert this.isTester;
        expectedData = type.createUndefArray (size);
        fireTableRowsUpdated (0, getRowCount() - 1);
    }

    public void setRadix (int radix) {
        Event.checkIsEventDispatchThread();

        this.radix = radix;

        fireTableRowsUpdated (0, getRowCount() - 1);
    }

    public void setType (Type type) {
        Event.checkIsEventDispatchThread();

        // Compared by identity, so setting the current type again does nothing.
        if (type != this.type) {
            this.type = type;

            for (int ix = 0; ix < size; ix ++) {
                try {
                    // Each value is converted to the new type; a value that cannot be converted
                    // becomes the new type's zero rather than failing the whole change.
                    actualData[ix] = type.createValue (actualData[ix]);
                } catch (ValueException ex) {
                    actualData[ix] = type.zero;
                }

                if (isTester) {
                    try {
                        expectedData[ix] = type.createValue (expectedData[ix]);
                    } catch (ValueException ex) {
                        expectedData[ix] = type.zero;
                    }
                }
            }

            // Address spacing depends on the type's size, so addresses must be recomputed after
            // the type changes.
            buildAddresses();

            fireTableRowsUpdated (0, getRowCount() - 1);
        }
    }

    public void setBigValueFlags (BigValueFlags bigValueFlags) {
        Event.checkIsEventDispatchThread();

        if (! this.bigValueFlags.equals (bigValueFlags)) {
            this.bigValueFlags = bigValueFlags;

            buildAddresses();

            fireTableRowsUpdated (0, getRowCount() - 1);
        }
    }

    private void buildAddresses() {
        files = new int[size];
        addresses = new int[size];

        int ix = 0;

        // Example: with an increment of 2, a group at address 100 holding 3 values gives rows with
        // addresses 100, 102 and 104, all with the group's file number.
        int increment = this.bigValueFlags.addressIncrement (this.type.getSize());

        for (FileGroup group : this.groups) {
            for (int jx = 0; jx < group.nvalues; jx ++) {
                files[ix] = group.fileNum;
                addresses[ix] = group.address + jx * increment;
                ix ++;
            }
        }

        // Checks that countValues agrees with the sum of nvalues used here.
        assert ix == size;
    }

    private void buildUnapplied() {
        unapplied = new boolean[size];

        for (int ix = 0; ix < size; ix ++) {
            // Every row starts flagged until haveValuesChanged compares it with a command's
            // values.
            unapplied[ix] = true;
        }
    }

    @Override
    public int getRowCount() {
        Event.checkIsEventDispatchThread();

        return size;
    }

    @Override
    public String getValueAt (int rowx, int column) {
        Event.checkIsEventDispatchThread();

        if (column == CommandTableModel.COL_FILE) {
            // Rows at or beyond size return an empty string instead of indexing past the arrays.
            return rowx >= size ? "" : files[rowx] + "";
        } else if (column == CommandTableModel.COL_ADDRESS) {
            return rowx >= size ? "" : addresses[rowx] + "";
        } else if (isTester && column == CommandTableModel.COL_EXPECTED) {
            return rowx >= size ? "" : expectedData[rowx].toString (radix);
        } else {
            return rowx >= size ? "" : actualData[rowx].toString (radix);
        }
    }

    @Override
    public int getColumnWidth (int column) {
        int width = super.getColumnWidth (column);
        // Sets a minimum of 6 characters for the file and address columns and 9 for data columns;
        // the superclass width is never narrowed.
        int chars = column == CommandTableModel.COL_FILE || column == CommandTableModel.COL_ADDRESS ? 6 : 9;
        int cellwidth = Gui.getTextWidth (chars);
        if (width < cellwidth) {
            width = cellwidth;
        }
        return width;
    }

    /**
     * This method, like all access to the model, happens on the event dispatching
     * thread so things like size will not change
     * whilst the method is executing.
     */
    @Override
    public String fromString (String s, int rowx, int column) throws ValueException {
        Event.checkIsEventDispatchThread();

        // File and address are derived from the groups, so the input is returned unchanged and
        // nothing is stored.
        if (column == CommandTableModel.COL_FILE || column == CommandTableModel.COL_ADDRESS) {

            return s;

        } else if (isTester && column == CommandTableModel.COL_EXPECTED) {

            // Unlike the actual column, an empty string is not rejected here but is passed on to
            // type.fromString.
            expectedData[rowx] = type.fromString (s, radix);

            // Returns the parsed value rendered in the current radix, so the cell shows the
            // normalised form of what was typed.
            return expectedData[rowx].toString (radix);

        } else {

            if (s.equals ("")) {
                throw new ValueException ("Value missing");
            }

            actualData[rowx] = type.fromString (s, radix);

            return actualData[rowx].toString (radix);
        }
    }

    /**
     * Set value in cell - but we should never need to do this because the
     * model is always in a complete state - no rows added or deleted and
     * all fields filled in, all on the event dispatching thread.
     */
    @Override
    public void setValueAt (Object value, int rowx, int column) {
        try {
            // The value must be a String. A ValueException is rethrown unchecked because
            // setValueAt cannot declare it.
            fromString ((String) value, rowx, column);
        } catch (ValueException ex) {
            throw new IllegalStateException (ex);
        }
    }

    @Override
    public Value[] getActualData() {
        // A copy, so callers cannot change the model's values without going through a setter.
        return actualData.clone();
    }

    @Override
    public Value[] getExpectedData() {
        if (isTester == false) {
            throw new IllegalStateException ("Not tester");
        }
        // Returns the model's own array, so a caller's changes to it show in the table without any
        // event.
        return expectedData;
    }

    public void setActualData (Value[] actualData) {
        Event.checkIsEventDispatchThread();

        for (int ix = 0; ix < size; ix ++) {
            // The existing array keeps its length. Example: with size 4 and a 2-element input,
            // rows 2 and 3 become undef; input elements beyond size are ignored.
            this.actualData[ix] = ix < actualData.length ? actualData[ix] : type.undef;
        }
        buildUnapplied();

        this.fireTableDataChanged();
    }

    public void setExpectedData (Value[] expectedData) {
        Event.checkIsEventDispatchThread();

        if (this.isTester == false) {
            throw new IllegalStateException ("Not tester");
        }

        // Unlike setActualData, an exact length is required here.
        if (expectedData.length != size) {
            throw new IllegalArgumentException ("expectedData is wrong size: " + expectedData.length + " instead of " + size);
        }

        this.expectedData = expectedData.clone();
        buildUnapplied();

        this.fireTableDataChanged();
    }

    /**
     * Whether a cell contains an error
     */
    @Override
    public boolean isError (int row, int column) {
        // Only the actual column of a tester can be in error, and only where the expected value
        // does not match the actual one.
        return isTester
            && (column == CommandTableModel.COL_ACTUAL)
            && (row >= size ? false : (expectedData[row].matches (actualData[row]) == false));
    }

    /**
     * Whether a cell contains an unapplied change
     */
    @Override
    public boolean isUnapplied (int row, int column) {
        // Requires an editor model, an editable cell and the row's unapplied flag.
        return isEditor
            && isCellEditable (row, column)
            && (row >= size ? false : unapplied[row]);
    }

    @Override
    public boolean haveValuesChanged (Value[] newValues) {
        // A tester compares against its expected values and a simulator against its actual ones.
        Value[] old = isTester ? expectedData : actualData;
        boolean changed = false;

        for (int ix = 0; ix < size; ix ++) {
            // Example: with size 3 and a 2-element newValues, row 2 counts as changed; new values
            // beyond size are ignored.
            boolean diff = ix >= newValues.length || (newValues[ix].equals (old[ix]) == false);
            if (diff) {
                changed = true;
            }
            unapplied[ix] = diff;
        }

        // All rows are redrawn, since any row's unapplied flag may have changed.
        fireTableRowsUpdated (0, getRowCount() - 1);

        return changed;
    }
}
// End of CommandFileTableModel
