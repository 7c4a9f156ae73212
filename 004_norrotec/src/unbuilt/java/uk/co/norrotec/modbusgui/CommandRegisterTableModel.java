/*
 * Holds the register values shown in one command's table, one row per register, with a start
 * address, value type, radix and big-value flags that together decide how rows are addressed and
 * shown. In tester mode an expected array sits beside the actual one, and the row count is the
 * longer of the two; otherwise only the actual array is used. Each mutator rebuilds the derived
 * arrays (addresses and unapplied flags) as needed and then fires a table event, and the setters
 * check that they run on the event dispatch thread. Cell edits go through fromString, which parses
 * with the current type and radix and returns the value's text in that radix.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;

/** Table of registers. This is a TableModel used to
  * represent the table data. */
public class CommandRegisterTableModel extends CommandTableModel
  {
    // Instance data

    private Value[] actualData;
    /**
     * Allocated only in tester mode, so it stays null otherwise; every use of it is guarded by
     * isTester.
     */
    private Value[] expectedData;
    /**
     * One flag per row, true where the row's value differed from the values last passed to
     * haveValuesChanged; rows added later start true. Its length follows expectedData in tester
     * mode and actualData otherwise.
     */
    private boolean[] unapplied;
    /**
     * Register address per row: the start address plus the row index times the increment from the
     * big-value flags.
     */
    private int[] addresses;
    private int address;
    private Type type;
    private int radix;
    private BigValueFlags bigValueFlags;

    // Constructors

    public CommandRegisterTableModel (BigValueFlags bigValueFlags,
                                      int address, Type type,
                                      int radix, int size,
                                      boolean isTester, boolean isEditor,
                                      boolean isWrite)
      {
        super (isTester, isEditor, isWrite, false);
        Event.checkIsEventDispatchThread ();
        this.bigValueFlags = bigValueFlags;
        this.address = address;
        this.type = type;
        this.radix = radix;
        // Must come after the fields are set, because buildAddresses reads address, type and
        // bigValueFlags.
        buildData (size);
      }

    // Instance methods

    /** Construct data arrays and fire change event. */
    private void buildData (int size)
      {
        // In tester mode both arrays start undefined; otherwise only actual data exists and it
        // starts at zero.
        if (isTester)
          {
            actualData = type.createUndefArray (size);
            expectedData = type.createUndefArray (size);
          }
        else
          actualData = type.createZeroArray (size);
        buildAddresses ();
        // An empty array is made first because buildUnapplied copies from the old one; with
        // nothing to copy, every row starts as true.
        unapplied = new boolean [size];
        buildUnapplied ();
        fireTableDataChanged ();
      }

    /** Reset data array.
      * This method can be called at any time. */
    public void reset ()
      {
        // Keeps the current length, so addresses and unapplied flags stay valid and only a row
        // update is fired.
        actualData = isTester ? type.createUndefArray (actualData.length) :
                                type.createZeroArray (actualData.length);
        fireTableRowsUpdated (0, getRowCount () - 1);
      }

    /** Reset expected data array.
      * This method can be called at any time. */
    public void resetExpected ()
      {
        assert (isTester);
        expectedData = type.createUndefArray (expectedData.length);
        fireTableRowsUpdated (0, getRowCount () - 1);
      }

    /** Change the start address.
      * This method can be called at any time. */
    public void setAddress (int address)
      {
        Event.checkIsEventDispatchThread ();
        this.address = address;

        buildAddresses ();
        fireTableRowsUpdated (0,
                              getRowCount () - 1);
      }

    /** Change the size of the data array.
      * This method can be called at any time. */
    public void setSize (int size)
      {
        Event.checkIsEventDispatchThread ();
        // The same size does nothing and fires no event.
        if (size != actualData.length)
          {
            Value[] newData = isTester ? type.createUndefArray (size) :
                                                  type.createZeroArray (size);
            // Copies the overlap only: growing from 3 to 5 keeps rows 0 to 2, and rows 3 and 4
            // become undefined (tester) or zero.
            for (int i = 0;
                 (i < size) && (i < actualData.length);
                 ++i)
              {
                newData [i] = actualData [i];
              }
            actualData = newData;
            if (isTester)
              {
                newData = type.createUndefArray (size);
                for (int i = 0;
                     (i < size) && (i < expectedData.length);
                     ++i)
                  {
                    newData [i] = expectedData [i];
                  }
                expectedData = newData;
              }
            // Row count may have changed, so addresses are rebuilt; buildUnapplied keeps existing
            // flags and marks added rows true.
            buildAddresses ();
            buildUnapplied ();
            fireTableDataChanged ();
          }
      }

    /** Change the radix of the data value.
      * Note that some radices are illegal for some types.
      * This method can be called at any time. */
    public void setRadix (int radix)
      {
        Event.checkIsEventDispatchThread ();
        this.radix = radix;
        fireTableRowsUpdated (0,
                              getRowCount () - 1);
      }

    /** Change the data type. The existing values are
      * converted to the new type, or set to zero
      * if this is not possible.
      * This method can be called at any time. */
    public void setType (Type type)
      {
        Event.checkIsEventDispatchThread ();
        if (type != this.type)
          {
            this.type = type;
            // getRowCount can exceed one array's length in tester mode, hence the bound check on
            // each array.
            for (int i = 0;
                 i < getRowCount ();
                 ++i)
              {
                // With no braces, the whole try statement is the body of this if.
                if (i < actualData.length)
                try
                  {
                    actualData [i] = this.type.createValue (actualData [i]);
                  }
                catch (ValueException e)
                  {
                    // Here type is the parameter, which equals this.type after the assignment
                    // above.
                    actualData [i] = type.zero;
                  }
                if (isTester && (i < expectedData.length))
                  {
                    try
                      {
                        expectedData [i] = this.type.createValue (expectedData [i]);
                      }
                    catch (ValueException e)
                      {
                        expectedData [i] = type.zero;
                      }
                  }
              }
            // The value size may differ for the new type, which changes the address increment.
            buildAddresses ();
            fireTableRowsUpdated (0,
                                  getRowCount () - 1);
          }
      }

    /** Change the big-value flags, which determine the
      * address increment between rows.
      * This method can be called at any time. */
    public void setBigValueFlags (BigValueFlags bigValueFlags)
      {
        Event.checkIsEventDispatchThread ();
        if (! this.bigValueFlags.equals (bigValueFlags))
          {
            this.bigValueFlags = bigValueFlags;
            buildAddresses ();
            fireTableRowsUpdated (0,
                                  getRowCount () - 1);
          }
      }

    /** Initialise the addresses array. */
    private void buildAddresses ()
      {
        addresses = new int [getRowCount ()];
        int addr = address;
        // Example: start address 100 and an increment of 2 give rows at 100, 102, 104.
        int increment = bigValueFlags.addressIncrement (type.getSize ());
        for (int i = 0;
             i < addresses.length;
             ++i)
          {
            addresses [i] = addr;
            addr += increment;
          }
      }

    /** Initialise or extend the unapplied array. */
    private void buildUnapplied ()
      {
        // In tester mode flags are kept per expected row, matching what haveValuesChanged
        // compares.
        int length = isTester ? expectedData.length :
                                     actualData.length;
        boolean[] newUnapplied = new boolean [length];
        for (int i = 0;
             i < length;
             ++i)
          {
            // Old flags are kept and new rows are marked true: old [false, false] extended to
            // length 4 gives [false, false, true, true].
            if (i < unapplied.length)
              newUnapplied [i] = unapplied [i];
            else
              newUnapplied [i] = true;
          }
        unapplied = newUnapplied;
      }

    // Implementation of TableModel interface

    @Override
    public int getRowCount ()
      {
        Event.checkIsEventDispatchThread ();
        if (isTester)
          {
            // Cells past the end of the shorter array show as empty in getValueAt.
            return Math.max (actualData.length, expectedData.length);
          }
        return actualData.length;
      }

    @Override
    public String getValueAt (int rowIndex, int columnIndex)
      {
        Event.checkIsEventDispatchThread ();
        // The address is always shown in decimal, whatever the radix.
        if (columnIndex == COL_ADDRESS)
          return (rowIndex >= addresses.length) ? "" : addresses [rowIndex] + "";
        // Every other column, and every column outside tester mode, shows the actual value.
        if (isTester && (columnIndex == COL_EXPECTED))
          return (rowIndex >= expectedData.length) ? "" : expectedData [rowIndex].toString (radix);
        return (rowIndex >= actualData.length) ? "" : actualData [rowIndex].toString (radix);
      }

    // --------- CommandTableModel methods

    @Override
    public int getColumnWidth (int index)
      {
        int result = super.getColumnWidth (index);
        // Raises the width to at least the text width of 6 for the address column and 12 for the
        // others.
        int minWidth = Gui.getTextWidth ((index == COL_ADDRESS) ? 6
                                                                : 12);
        if (result < minWidth)
          result = minWidth;
        return result;
      }

    @Override
    public String fromString (String string, int rowIndex, int columnIndex)
      throws ValueException
      {
        Event.checkIsEventDispatchThread ();
        // Address text is not parsed and comes back unchanged.
        if (columnIndex == COL_ADDRESS)
          return string;
        if (isTester && (columnIndex == COL_EXPECTED))
          {
            // Editing an expected row past the end grows the array to rowIndex + 1 with undefined
            // cells, and extends the unapplied flags so both keep the same length.
            if (rowIndex >= expectedData.length)
              {
                Value[] newData = type.createUndefArray (rowIndex + 1);
                System.arraycopy (expectedData, 0, newData, 0, expectedData.length);
                expectedData = newData;
                buildUnapplied ();
              }
            // A ValueException from parsing leaves the old value in place; on success the returned
            // text is the value as it will be shown.
            expectedData [rowIndex] = type.fromString (string, radix);
            return expectedData [rowIndex].toString (radix);
          }
        // Empty text is rejected here only for actual values; expected cells pass it to
        // type.fromString.
        if (string.equals (""))
          throw new ValueException ("Value missing");
        // Unlike expected data, this array does not grow, so rowIndex must already lie within it.
        actualData [rowIndex] = type.fromString (string, radix);
        return actualData [rowIndex].toString (radix);
      }

    @Override
    public void setValueAt (Object aValue, int rowIndex, int columnIndex)
      {
        try
          {
            // The returned text is dropped, and a parse failure becomes an unchecked
            // IllegalStateException because setValueAt declares no checked exceptions.
            fromString ((String)aValue, rowIndex, columnIndex);
          }
        catch (ValueException e)
          {
            throw new IllegalStateException (e);
          }        
      }

    /** Get actual data array. */
    @Override
    public Value[] getActualData ()
      {
        // The array is copied, but the Value objects in it are shared with the model.
        return (Value[])actualData.clone ();
      }

    /** Get expected data array.
      * Can be called only when isTester is true. */
    @Override
    public Value[] getExpectedData ()
      {
        if (! isTester)
          throw new IllegalStateException ("Not tester");
        // Returns the internal array itself, not a copy as getActualData does.
        return expectedData;
      }

    /** Set actual data array. */
    public void setActualData (Value[] newData)
      {
        Event.checkIsEventDispatchThread ();
        // The caller's array is cloned so its later changes do not reach the model; the row count
        // may change, hence the rebuilds.
        actualData = (Value[])newData.clone ();
        buildAddresses ();
        buildUnapplied ();
        fireTableDataChanged ();
      }

    /** Set expected data array.
      * Can be called only when isTester is true. */
    public void setExpectedData (Value[] newData)
      {
        if (! isTester)
          throw new IllegalStateException ("Not tester");
        Event.checkIsEventDispatchThread ();
        expectedData = (Value[])newData.clone ();
        buildAddresses ();
        buildUnapplied ();
        fireTableDataChanged ();
      }

    @Override
    public boolean isError (int row, int column)
      {
        // Only the actual column in tester mode can be in error: a row absent from both arrays is
        // fine, a row absent from one is an error, and otherwise the expected value must match the
        // actual one.
        if (isTester && (column == COL_ACTUAL))
          {
            if ((row >= actualData.length) && (row >= expectedData.length))
              return false;
            if ((row >= actualData.length) || (row >= expectedData.length))
              return true;
            if (! expectedData [row].matches (actualData [row]))
              return true;
          }
        return false;
      }

    @Override
    public boolean isUnapplied (int row, int column)
      {
        // Flags show only in editor mode and only on editable cells.
        return isEditor && isCellEditable (row, column) &&
               (row < unapplied.length) && unapplied [row];
      }

    @Override
    public boolean haveValuesChanged (Value[] values)
      {
        // Tester mode compares against expected values, otherwise against actual values; the
        // assertion checks that unapplied covers the same rows.
        Value [] myValues = isTester ? expectedData : actualData;
        assert (myValues.length == unapplied.length) : myValues.length + " " + unapplied.length;
        boolean result = false;
        for (int i = 0;
             i < myValues.length;
             ++i)
          {
            // Rows beyond the given values count as changed: with 3 own values and 2 given, row 2
            // is flagged. Every flag is overwritten, so rows that now match are cleared.
            boolean changed = (i >= values.length) || (! values [i].equals (myValues [i]));
            if (changed)
              result = true;
            unapplied [i] = changed;
          }
        fireTableRowsUpdated (0,
                              getRowCount () - 1);
        return result;
      }
  }
