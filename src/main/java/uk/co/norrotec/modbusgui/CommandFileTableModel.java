package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.FileGroup;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Table model for the data tables of the file commands.
 * 
 */
public class CommandFileTableModel
        extends CommandTableModel
        implements HasCellLabels {
    /**
     * One entry per file range; the rows are the ranges' values laid end to end, in this order.
     */
    private FileGroup[] groups; // file ranges of data

    private int size;

    private Numeric.Value[] actualData;

    private Numeric.Pattern[] expectedData;

    private boolean[] unapplied;

    private int[] files;

    private int[] addresses;

    private Numeric.Type type;

    private int radix;

    private BigValueFlags bigValueFlags;

    /**
     * Create a file command table model.
     * 
     * @param isTester
     *            true if running Tester, false if running Simulator
     * @param isEditor
     *            if true, fields are editable
     * @param isWrite
     *            true for a write command, whose values can be edited
     */
    public CommandFileTableModel(
            BigValueFlags flags,
            FileGroup[] groups,
            Numeric.Type type,
            int radix,
            boolean isTester,
            boolean isEditor,
            boolean isWrite) {
        // The super constructor must run first, because buildData reads isTester.
        super(isTester, isEditor, isWrite, true);
        Event.checkIsEventDispatchThread();
        this.bigValueFlags = flags;
        this.groups = groups;
        // Fail here, since buildData and buildAddresses iterate over the groups.
        if (groups == null)
            throw new NullPointerException();
        this.type = type;
        this.radix = radix;
        buildData();
    } // CommandFileTableModel

    /**
     * Set which files and address ranges are being tested.
     * 
     * @param newGroups
     *            the new groups
     */
    public void setGroups(FileGroup[] newGroups) {
        if (newGroups == null)
            throw new NullPointerException();
        this.groups = newGroups;
        buildData();
    } // setGroups

    /**
     * Allocate data arrays and set values from arguments passed to the
     * constructor
     */
    private void buildData() {
        // Every data array is rebuilt at the new size. Old values are discarded, and all rows are
        // marked unapplied.
        size = FileGroup.countValues(groups);
        if (isTester) {
            // Tester data starts undefined and "don't care". Simulator data starts at zero, and
            // expectedData is left unallocated.
            actualData = type.createUndefArray(size);
            expectedData = type.createEmptyPatternArray(size);
        } else {
            actualData = type.createZeroArray(size);
        }
        buildAddresses();
        buildUnapplied();
        fireTableDataChanged();
    } // buildData

    /**
     * Reset actual data to zero (to undefined values if tester).
     */
    public void reset() {
        // Only the values are replaced. The unapplied flags and the addresses stay as they are.
        actualData = isTester
            ? type.createUndefArray(size)
            : type.createZeroArray(size);
        fireTableRowsUpdated(0, getRowCount() - 1);
    } // reset

    /**
     * Reset expected values to "don't care".
     */
    public void resetExpected() {
        assert isTester;
        expectedData = type.createEmptyPatternArray(size);
        fireTableRowsUpdated(0, getRowCount() - 1);
    } // resetExpected

    /**
     * Set the radix.
     * 
     * @param newRadix
     *            the new radix
     */
    public void setRadix(int newRadix) {
        Event.checkIsEventDispatchThread();
        this.radix = newRadix;
        fireTableRowsUpdated(0, getRowCount() - 1);
    } // setRadix

    /**
     * Set the value type.
     * 
     * @param newType
     *            the new value type
     */
    public void setType(Numeric.Type newType) {
        Event.checkIsEventDispatchThread();
        if (newType != type) {
            // The type is assigned before the loop, so type.zero and type.emptyPattern below are
            // those of the new type. A value that the new type cannot hold becomes zero.
            type = newType;
            for (int i = 0; i < size; i++) {
                try {
                    actualData[i] = newType.createValue(actualData[i]);
                } catch (ValueException e) {
                    actualData[i] = type.zero;
                }
                if (isTester) {
                    try {
                        // Patterns are converted through their text in the current radix, because
                        // a pattern is not converted directly. A pattern that cannot be parsed
                        // becomes "don't care".
                        expectedData[i] = newType.createPattern(
                            expectedData[i].toString(radix),
                            radix);
                    } catch (ValueException e) {
                        expectedData[i] = type.emptyPattern;
                    }
                }
            }
            // The address step depends on the value size, so the addresses change with the type.
            buildAddresses();
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    } // setType

    /**
     * Set the flags for interpreting values that span several addresses.
     * 
     * @param newFlags
     *            the new flags
     */
    public void setBigValueFlags(BigValueFlags newFlags) {
        Event.checkIsEventDispatchThread();
        if (!bigValueFlags.equals(newFlags)) {
            bigValueFlags = newFlags;
            buildAddresses();
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    } // setBigValueFlags

    /**
     * Calculate address column values.
     */
    private void buildAddresses() {
        files = new int[size];
        addresses = new int[size];
        int increment = bigValueFlags.addressIncrement(type.getSize());
        int index = 0;
        for (FileGroup group: groups)
            for (int i = 0; i < group.nvalues; i++) {
                files[index] = group.fileNum;
                // Values that span several addresses step by the increment. For example, address
                // 100, three values and increment 2 give rows at 100, 102 and 104.
                addresses[index] = group.address + i * increment;
                ++index;
            } // for nvalues
        // The row count from FileGroup.countValues must equal the sum of nvalues over the groups.
        assert index == size;
    } // buildAddresses

    /**
     * Initialise the list of unapplied data values - all true.
     */
    private void buildUnapplied() {
        unapplied = new boolean[size];
        for (int i = 0; i < size; i++)
            unapplied[i] = true;
    } // buildUnapplied

    public int getRowCount() {
        Event.checkIsEventDispatchThread();
        return size;
    } // getRowCount

    public String getValueAt(int row, int col) {
        Event.checkIsEventDispatchThread();
        // Rows at or beyond size show as empty text in every column.
        if (col == COL_FILE)
            return (row >= size) ? "" : files[row] + "";
        else if (col == COL_ADDRESS)
            return (row >= size) ? "" : addresses[row] + "";
        else if (isTester && col == COL_EXPECTED)
            return (row >= size) ? "" : expectedData[row].toString(radix);
        else
            return (row >= size) ? "" : actualData[row].toString(radix);
    } // getValueAt

    /**
     * When editing a cell in the table, this method gives the text of
     * the cell's label.
     * 
     * @param row
     *            the row index
     * @param col
     *            the column index
     * @return the label text
     */
    public String getCellLabel(int row, int col) {
        if (row >= addresses.length)
            return "";
        else
            return files[row] + ":"
                + addresses[row]
                + ' '
                + getColumnName(col);
    } // getCellLabel

    public int getColumnWidth(int col) {
        int width = super.getColumnWidth(col);
        // Each column is at least as wide as six characters for file and address, or nine for
        // values.
        int textWidth = Gui.getTextWidth(
            (col == COL_FILE || col == COL_ADDRESS) ? 6 : 9);
        if (width < textWidth)
            width = textWidth;
        return width;
    } // getColumnWidth

    public String fromString(String newVal, int row, int col)
            throws ValueException {
        Event.checkIsEventDispatchThread();
        // File and address cells are not stored. The text is returned unchanged.
        if (col == COL_FILE || col == COL_ADDRESS) {
            return newVal;
        } else if (isTester && col == COL_EXPECTED) {
            // Any text the type can parse as a pattern is accepted here. Only the actual-value
            // column rejects empty input.
            expectedData[row] = type.createPattern(newVal, radix);
            // The returned text is the stored value reformatted in the current radix, which may
            // differ from what was typed.
            return expectedData[row].toString(radix);
        } else {
            if (newVal.equals(""))
                throw new ValueException("Value missing");
            else {
                actualData[row] = type.fromString(newVal, radix);
                return actualData[row].toString(radix);
            }
        }
    } // fromString

    public void setValueAt(Object newVal, int row, int col) {
        try {
            fromString((String) newVal, row, col);
        } catch (ValueException e) {
            // TableModel.setValueAt cannot throw ValueException, so a value that fromString would
            // reject arrives here as an unchecked exception.
            throw new IllegalStateException(e);
        }
    } // setValueAt

    public Numeric.Value[] getActualData() {
        return actualData.clone();
    } // getActualData

    public Numeric.Pattern[] getExpectedData() {
        if (!isTester)
            throw new IllegalStateException("Not tester");
        return expectedData;
    } // getExpectedData

    public void setActualData(Numeric.Value[] newData) {
        Event.checkIsEventDispatchThread();
        for (int i = 0; i < size; i++)
            actualData[i] = i < newData.length
                ? newData[i]
                : type.undef;
        buildUnapplied();
        fireTableDataChanged();
    } // setActualData

    public void setExpectedData(Numeric.Pattern[] newData) {
        Event.checkIsEventDispatchThread();
        if (!isTester)
            throw new IllegalStateException("Not tester");
        // Unlike setActualData, the length must match exactly.
        if (newData.length != size)
            throw new IllegalArgumentException("expectedData is wrong size: "
                + newData.length
                + " instead of "
                + size);
        // The array is copied, so later changes by the caller do not reach the table.
        expectedData = newData.clone();
        buildUnapplied();
        fireTableDataChanged();
    } // setExpectedData

    public void setExpectedData(Numeric.Value[] newData) {
        setExpectedData(Numeric.createPatternArray(newData));
    } // setExpectedData

    public boolean isError(int row, int col) {
        if (isTester && col == COL_ACTUAL) {
            if (row >= size)
                return false;
            // In the tester, an actual value is an error only when it fails to match its expected
            // pattern.
            if (!expectedData[row].matches(actualData[row]))
                return true;
        }
        return false;
    } // isError

    public boolean isUnapplied(int row, int col) {
        return isEditor
            && isCellEditable(row, col)
            && row < size
            && unapplied[row];
    } // isUnapplied

    public boolean haveActualValuesChanged(Numeric.Value[] newValues) {
        boolean haveChanged = false;
        for (int i = 0; i < size; i++) {
            // An entry missing from newValues counts as changed. Each row's unapplied flag is set
            // to whether it differs, so rows that match are cleared.
            boolean hasChanged =
                i >= newValues.length || !newValues[i].equals(actualData[i]);
            if (hasChanged)
                haveChanged = true;
            unapplied[i] = hasChanged;
        } // for row
        fireTableRowsUpdated(0, getRowCount() - 1);
        return haveChanged;
    } // haveActualValuesChanged

    public boolean haveExpectedValuesChanged(Numeric.PatVal[] newValues) {
        assert isTester;
        boolean haveChanged = false;
        for (int i = 0; i < size; i++) {
            // Same rule as haveActualValuesChanged, applied to the expected patterns.
            boolean hasChanged =
                i >= newValues.length || !newValues[i].equals(expectedData[i]);
            if (hasChanged)
                haveChanged = true;
            unapplied[i] = hasChanged;
        } // for row
        fireTableRowsUpdated(0, getRowCount() - 1);
        return haveChanged;
    } // haveExpectedValuesChanged

} // class CommandFileTableModel
