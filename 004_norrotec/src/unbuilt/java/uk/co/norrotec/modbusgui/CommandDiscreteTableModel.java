/*
 * Backs an editable table of one-bit values, one row per address counting up from base, shown and
 * parsed as base-2 text. It always holds actual values and, in tester mode, also expected values,
 * plus one unapplied flag per row of whichever array is edited: expected in tester mode, actual
 * otherwise. Cell edits go through fromString, resizing and replacing go through setSize and the
 * setters, and each of these rebuilds the flags with buildUnapplied and fires a table event.
 * haveValuesChanged recomputes the flags against reference data, and isError marks actual cells
 * that do not match expected ones.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandDiscreteTableModel extends CommandTableModel {

    private Numeric.Value[] actualData;
    private Numeric.Value[] expectedData;
    /**
     * True means the row differed from the reference data passed to the last haveValuesChanged
     * call, or the row was added by a later resize.
     */
    private boolean[] unapplied;
    private int base;
    private int size;

    public CommandDiscreteTableModel(int base, int size, boolean isTester,
            boolean isEditor, boolean isWrite) {
        super(isTester, isEditor, isWrite, false);
        this.base = base;
        this.size = size;
        if (isTester) {
            actualData = Numeric.Type.int1.createUndefArray(size);
            expectedData = Numeric.Type.int1.createUndefArray(size);
        } else {
            actualData = Numeric.Type.int1.createZeroArray(size);
        }
        // Allocated at full size so that buildUnapplied, which reads this array's length and
        // copies existing flags, starts every row as false.
        unapplied = new boolean[size];
        buildUnapplied();
    }

    /**
     * Resizes the flags to the edited array's length, keeping existing flags and marking added
     * rows true, e.g. 4 flags with expectedData grown to 6 gives rows 4 and 5 true; shrinking
     * drops the tail.
     */
    private void buildUnapplied() {
        int newLen;

        newLen = isTester ? expectedData.length : actualData.length;
        boolean [] newUnapplied = new boolean [newLen];
        for (int i = 0; i < newLen; i++) {
            if (i < unapplied.length) {
                newUnapplied[i] = unapplied[i];
            } else {
                newUnapplied[i] = true;
            }
        }
        unapplied = newUnapplied;
    }

    @Override
    public int getRowCount() {
        Event.checkIsEventDispatchThread();

        if (isTester) {
            // The arrays can differ in length because fromString grows expectedData alone and each
            // setter replaces only one array; the shorter side shows blank cells.
            return Math.max(actualData.length, expectedData.length);
        } else {
            return actualData.length;
        }
    }

    @Override
    public String getValueAt(int row, int col) {
        Event.checkIsEventDispatchThread();

        if (col == COL_ADDRESS) {
            int address = base + row;
            return address + "";
        } else if (isTester && col == COL_EXPECTED) {
            return row >= expectedData.length ? "" : expectedData[row] + "";
        } else {
            return row >= actualData.length ? "" : actualData[row] + "";
        }
    }

    @Override
    public int getColumnWidth(int column) {
        int w = super.getColumnWidth(column);
        // The minimum is six characters for the address column and two for the value columns.
        int minW = Gui.getTextWidth((column == COL_ADDRESS ? 6 : 2));
        if (w < minW) {
            w = minW;
        }
        return w;
    }

    @Override
    public String fromString(String txt, int row, int col)
            throws ValueException {
        Event.checkIsEventDispatchThread();

        if (col == COL_ADDRESS) {
            return txt;     // ignored
        } else if (isTester && col == COL_EXPECTED) {
            // Editing past the end grows the array to row + 1 and fills the gap with undefined
            // values, e.g. length 3 and row 5 gives length 6 with rows 3 to 5 flagged unapplied.
            if (row >= expectedData.length) {
                Numeric.Value[] newData = Numeric.Type.int1.createUndefArray(row + 1);
                System.arraycopy(expectedData, 0, newData, 0, expectedData.length);
                expectedData = newData;
                buildUnapplied();
            }
            // Parses base-2 text and returns the stored value re-rendered in base 2, which the
            // table can show in place of what was typed.
            expectedData[row] = Numeric.Type.int1.fromString(txt, 2);
            return expectedData[row].toString(2);
        } else {
            // Empty text is rejected before parsing, and unlike the expected column, this array is
            // not grown, so row must already be within actualData.
            if (txt.equals("")) {
                throw new ValueException("Value missing");
            }
            actualData[row] = Numeric.Type.int1.fromString(txt, 2);
            return actualData[row].toString(2);
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        try {
            fromString((String) value, row, col);
        } catch (ValueException e) {
            // setValueAt cannot throw the checked ValueException, so it is wrapped.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Numeric.Value[] getActualData() {
        // Returns a copy of the array; getExpectedData returns the array itself.
        return(Numeric.Value[]) actualData.clone();
    }

    @Override
    public Numeric.Value[] getExpectedData() {
        return expectedData;
    }

    public void reset() {
        actualData = isTester ? Numeric.Type.int1.createUndefArray(actualData.length)
                : Numeric.Type.int1.createZeroArray(actualData.length);
        fireTableRowsUpdated(0, getRowCount() - 1);
    }

    public void resetExpected() {
        assert isTester;
        expectedData = Numeric.Type.int1.createUndefArray(expectedData.length);
        fireTableRowsUpdated(0, getRowCount() - 1);
    }

    public void setBase(int newBase) {
        Event.checkIsEventDispatchThread();

        base = newBase;

        // Update rows with new base for addresses
        fireTableRowsUpdated(0, getRowCount() - 1);
    }

    public void setSize(int newSize) {
        Event.checkIsEventDispatchThread();

        // An unchanged size returns without firing any event.
        if (newSize == actualData.length) {
            return;
        }

        Numeric.Value[] newActualData = isTester ? Numeric.Type.int1.createUndefArray(newSize)
                : Numeric.Type.int1.createZeroArray(newSize);
        // Copies the shared prefix only, e.g. 4 to 6 copies rows 0 to 3 and leaves rows 4 and 5
        // fresh; 6 to 4 copies rows 0 to 3.
        for (int i = 0; i < newSize; i++) {
            if (i < actualData.length) {
                newActualData[i] = actualData[i];
            } else {
                break;
            }
        }
        actualData = newActualData;

        if (isTester) {
            Numeric.Value[] newExpectedData = Numeric.Type.int1.createUndefArray(newSize);
            for (int i = 0; i < newSize; i++) {
                if (i < expectedData.length) {
                    newExpectedData[i] = expectedData[i];
                } else {
                    break;
                }
            }
            expectedData = newExpectedData;
        }

        buildUnapplied();
        // A full data-changed event is fired because the row count may have changed.
        fireTableDataChanged();
    }

    public void setActualData(Numeric.Value[] newActualData) {
        Event.checkIsEventDispatchThread();

        // Cloned so later changes to the caller's array do not reach the table.
        actualData = (Numeric.Value[]) newActualData.clone();
        buildUnapplied();
        fireTableDataChanged();
    }

    public void setExpectedData(Numeric.Value[] newExpectedData) {
        if (!isTester) {
            throw new IllegalStateException("Not tester");
        }
        Event.checkIsEventDispatchThread();

        expectedData = (Numeric.Value[]) newExpectedData.clone();
        buildUnapplied();
        fireTableDataChanged();
    }

    @Override
    public boolean isError(int row, int col) {
        if (! isTester) {
            return false;
        }
        if (col == COL_ACTUAL) {
            // With 4 actual and 6 expected values, row 5 gives true and row 7 gives false.
            if (row >= actualData.length && row >= expectedData.length) {
                return false;   // both data lengths fall short
            }
            if (row >= actualData.length || row >= expectedData.length) {
                return true;    // one data length falls short
            }
            // Uses matches, while haveValuesChanged compares with equals.
            return ! actualData[row].matches(expectedData[row]);
        } else {
            return false;
        }
    }

    @Override
    public boolean isUnapplied(int row, int col) {
        // The bounds check covers rows past the flag array, such as extra actual rows in tester
        // mode.
        return isEditor && isCellEditable(row, col)
                && row < unapplied.length && unapplied[row];
    }

    @Override
    public boolean haveValuesChanged(Numeric.Value[] refData) {
        Numeric.Value[] data = isTester ? expectedData : actualData;
        assert data.length == unapplied.length : data.length + " " + unapplied.length;
        boolean diff = false;
        int i;
        for (i = 0; i < data.length; i++) {
            // Rows past the end of refData always count as changed, e.g. refData of length 2
            // against 4 rows marks rows 2 and 3.
            boolean b = ( i >= refData.length || ! refData[i].equals(data[i]) );
            if (b) {
                diff = true;
            }
            unapplied[i] = b;
        }

        // Might need to colour this data
        fireTableRowsUpdated(0, getRowCount() - 1);

        return diff;
    }
}
