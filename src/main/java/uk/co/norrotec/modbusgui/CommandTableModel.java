package uk.co.norrotec.modbusgui;

import javax.swing.table.AbstractTableModel;

import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * The column layout depends on the flags, and -1 marks a column that is absent. With isFile and
 * isTester: File 0, Address 1, Expected 2, Actual 3. With neither flag: Address 0, Value 1.
 */
public abstract class CommandTableModel extends AbstractTableModel {
    protected final int COL_FILE;
    protected final int COL_ADDRESS;
    protected final int COL_EXPECTED;
    protected final int COL_ACTUAL;

    protected final boolean isTester;
    protected final boolean isEditor;
    protected final boolean isWrite;
    protected final boolean isFile;
    private final int columnCount;
    private boolean expectedEnabled;

    public CommandTableModel(final boolean isTester, final boolean isEditor,
            final boolean isWrite, final boolean isFile) {
        this.isTester = isTester;
        this.isEditor = isEditor;
        this.isWrite = isWrite;
        this.isFile = isFile;
        if (isFile) {
            COL_FILE = 0;
            COL_ADDRESS = 1;
            if (isTester) {
                COL_EXPECTED = 2;
                COL_ACTUAL = 3;
            } else {
                COL_ACTUAL = 2;
                COL_EXPECTED = -1;
            }
        } else {
            // No file column
            COL_FILE = -1;
            COL_ADDRESS = 0;
            if (isTester) {
                COL_EXPECTED = 1;
                COL_ACTUAL = 2;
            } else {
                COL_ACTUAL = 1;
                COL_EXPECTED = -1;
            }
        }
        // Must equal the highest column index plus one for each combination of flags set above.
        columnCount = isFile
                ? (isTester ? 4 : 3)
                : (isTester ? 3 : 2);
        expectedEnabled = true;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public String getColumnName(final int column) {
        if (column == COL_FILE) {
            return "File";
        }
        if (column == COL_ADDRESS) {
            return "Address";
        }
        if (column == COL_EXPECTED) {
            return "Expected";
        }
        if (column == COL_ACTUAL) {
            return isTester ? "Actual" : "Value";
        }
        return "";
    }

    public int getColumnWidth(final int column) {
        // Value columns get a fixed width of 17 characters; the others are sized to fit their
        // heading.
        if (column == COL_ACTUAL || column == COL_EXPECTED) {
            return Gui.getTextWidth(17);
        }
        return Gui.getTextWidth(getColumnName(column));
    }

    @Override
    public Class getColumnClass(final int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        // In tester mode only the Expected column is editable, and only while it is enabled.
        // Otherwise only the Value column of a write command is editable.
        if (isTester) {
            return columnIndex == COL_EXPECTED && expectedEnabled;
        }
        return columnIndex == COL_ACTUAL && isWrite;
    }

    /**
     * Does not fire a table event; it affects only later isCellEditable checks.
     */
    public void enableExpected(final boolean enable) {
        expectedEnabled = enable;
    }

    /**
     * Checks a value and converts it to a string.
     *
     * @param value the string to be converted.
     * @param row the row being edited.
     * @param col the column being edited.
     * @return the converted string value.
     * @throws ValueException if the value is not acceptable.
     */
    public abstract String fromString(String value, int row, int col)
            throws ValueException;

    /**
     * Determines if the given cell is in error.
     *
     * @param row the row to be checked.
     * @param col the column to be checked.
     * @return <code>true</code> if the given cell is in error, otherwise
     * <code>false</code>.
     */
    public abstract boolean isError(int row, int col);

    /**
     * Determines if a cell value has been edited but not applied.
     *
     * @param row the row to be checked.
     * @param col the column to be checked.
     * @return <code>true</code> if the cell has unapplied changes,
     * otherwise <code>false</code>.
     */
    public abstract boolean isUnapplied(int row, int col);

    /**
     * Checks if any of the array of actual values has changed.
     *
     * @param data the values to be compared against those in the table.
     * @return <code>true</code> if any of the values have changed,
     * otherwise <code>false</code>.
     */
    public abstract boolean haveActualValuesChanged(Numeric.Value[] data);

    /**
     * Checks if any of the array of expected values has changed.
     *
     * @param data the values to be compared against those in the table.
     * @return <code>true</code> if any of the values have changed,
     * otherwise <code>false</code>.
     */
    public abstract boolean haveExpectedValuesChanged(Numeric.PatVal[] data);

    /**
     * Obtains the expected values.
     *
     * @return an array containing expected values.
     */
    public abstract Numeric.PatVal[] getExpectedData();

    /**
     * Obtains the actual values.
     *
     * @return an array containing actual values.
     */
    public abstract Numeric.Value[] getActualData();
}
