/*
 * Builds the Swing editor for a Modbus "24 Read FIFO Queue" command: slave ID, start address,
 * value type and radix fields sit beside a table of received values. In tester mode the table also
 * has an expected column. Row 0 of that column holds a count, and editing it resizes the expected
 * list. Field and settings listeners push each committed change into the inner table model, then
 * forward the event to this panel's own listeners. The `setCommand`, `createCommand` and
 * `haveValuesChanged` methods move state between the widgets, the model and a `Command24` object,
 * and `setActualResult` fills the table from a received reply.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HasCellLabels;
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Implements `CommandPanel`, and each of its methods is expected to run on the event dispatch
 * thread, as the constructor and the model check.
 */
public class Command24Panel implements CommandPanel
{
    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;

    private final boolean isTester;
    private final boolean isEditor;
    private final StatusBar statusBar;
    private final GridBagPanel panel;
    private final ValueModel model;
    private final CommandValuePanel valuePanel;
    private final RadixSelector radixSelector;
    private final WComponent<Integer> addressField;
    private final TypeSelector typeSelector;
    private final WComponent<Integer> slaveIdField;

    /**
     * The last reply passed to `setActualResult`, or null. It is kept so that `createCommand` can
     * attach it to the new command.
     */
    private Command24.Result actualResult;
    /**
     * The last flags passed to `setEnabled`, kept so that a type change can re-run `setEnabled`
     * with the same state.
     */
    private boolean fieldsEnabled = true;
    private boolean expectedEnabled = true;

    /*
     * Private inner class for command table model.
     */
    private class ValueModel extends CommandTableModel implements HasCellLabels
    {
        /**
         * The data arrays are replaced rather than resized. `unapplied` follows the length of
         * `expectedData`, and `addresses` follows the current row count.
         */
        private Numeric.Value[] actualData;
        private Numeric.Value[] expectedData;
        private boolean[] unapplied;
        private int[] addresses;

        private int address;
        private Numeric.Type type;
        private int radix;
        private BigValueFlags bigValueFlags;

        ValueModel(BigValueFlags bigValueFlags, int address,
                   Numeric.Type type, int radix, boolean isTester,
                   boolean isEditor)
        {
            super(isTester, isEditor, false, false);
            Event.checkIsEventDispatchThread();
            this.bigValueFlags = bigValueFlags;
            this.address = address;
            this.type = type;
            this.radix = radix;
            // Both arrays start with one undefined entry, so the table shows a single row before
            // any data arrives.
            actualData = type.createUndefArray(1);
            expectedData = type.createUndefArray(1);
            unapplied = new boolean[expectedData.length];
            buildAddresses();
        }

        public int getRowCount()
        {
            Event.checkIsEventDispatchThread();
            // In tester mode the longer of the two arrays sets the row count. For example, 2
            // actual and 4 expected values give 4 rows, and cells past an array's end show as
            // empty.
            if (isTester)
                return Math.max(actualData.length, expectedData.length);
            else
                return actualData.length;
        }

        public String getValueAt(int row, int col)
        {
            Event.checkIsEventDispatchThread();
            // Each column checks its own array length, because rows can extend past the shorter
            // array.
            if (col == COL_ADDRESS)
                return row >= addresses.length ? "" : addresses[row] + "";
            if (isTester && col == COL_EXPECTED)
                return row >= expectedData.length ?
                    "" :
                    expectedData[row].toString(radix);
            else
                return row >= actualData.length ?
                    "" :
                    actualData[row].toString(radix);
        }

        /**
         * Parses and stores an edit in the expected column and returns the value's normalised
         * text; input for any other column is returned unchanged. Row 0 of the expected data is
         * treated as the queue count, so changing it rebuilds the array with count+1 entries,
         * keeping the existing values and padding with undefined ones. For example, entering 3
         * when there are 2 entries gives 4 entries: the new count, the old entries 1 and 2, and
         * one undefined value. An undefined count shrinks the array to the single count row.
         */
        public String fromString(String s, int row, int col)
            throws ValueException
        {
            Event.checkIsEventDispatchThread();
            if (isTester && col == COL_EXPECTED)
            {
                Numeric.Value v = type.fromString(s, radix);
                if (row == 0)
                {
                    if (!v.equals(expectedData[0]))
                    {
                        int qty = 0;
                        if (v.isDefined())
                        {
                            qty = (int) v.getLongValue();
                            // The 0 to 31 limit matches the 1 to 32 length that `setExpectedData`
                            // asserts.
                            if (qty < 0 || qty > 31)
                                throw new ValueException(
                                    "Value must be in range 0 to 31");
                        }
                        Numeric.Value[] data = new Numeric.Value[qty + 1];
                        data[0] = v;
                        for (int i = 1; i < data.length; i++)
                        {
                            if (i < expectedData.length)
                                data[i] = expectedData[i];
                            else
                                data[i] = type.undef;
                        }
                        setExpectedData(data);
                    }
                }
                else
                    expectedData[row] = v;
                return expectedData[row].toString(radix);
            }
            else
                return s;
        }

        /**
         * Wraps a parse failure in an unchecked exception, so the value is expected to have passed
         * `fromString` already.
         */
        public void setValueAt(Object value, int row, int col)
        {
            try
            {
                fromString((String) value, row, col);
            }
            catch (ValueException ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * The addresses are rebuilt before the refresh event so that the address column shows the
         * new start.
         */
        public void setAddress(int address)
        {
            Event.checkIsEventDispatchThread();
            this.address = address;
            buildAddresses();
            fireTableRowsUpdated(0, getRowCount() - 1);
        }

        public void setRadix(int radix)
        {
            Event.checkIsEventDispatchThread();
            this.radix = radix;
            fireTableRowsUpdated(0, getRowCount() - 1);
        }

        public void setType(Numeric.Type type)
        {
            Event.checkIsEventDispatchThread();
            // The type's identity is compared, so reselecting the current type leaves the values
            // untouched.
            if (!(type == this.type))
            {
                this.type = type;
                for (int i = 0; i < actualData.length; i++)
                {
                    try
                    {
                        // Each value is converted to the new type, and a value the type cannot
                        // hold becomes undefined rather than failing the whole change.
                        actualData[i] = type.createValue(actualData[i]);
                    }
                    catch (ValueException ve)
                    {
                        actualData[i] = type.undef;
                    }
                }
                for (int i = 0; i < expectedData.length; i++)
                {
                    try
                    {
                        expectedData[i] = type.createValue(expectedData[i]);
                    }
                    catch (ValueException ve)
                    {
                        expectedData[i] = type.undef;
                    }
                }
                // The addresses are rebuilt because the per-row step depends on the type's size.
                buildAddresses();
                fireTableRowsUpdated(0, getRowCount() - 1);
            }
        }

        public void setBigValueFlags(BigValueFlags bigValueFlags)
        {
            Event.checkIsEventDispatchThread();
            if (!this.bigValueFlags.equals(bigValueFlags))
            {
                this.bigValueFlags = bigValueFlags;
                buildAddresses();
                fireTableRowsUpdated(0, getRowCount() - 1);
            }
        }

        /**
         * Gives each row the start address plus i times the step from the big-value flags for the
         * current type size. For example, a start of 100 and a step of 2 give 100, 102, 104. This
         * uses `getRowCount`, so it must run after the data arrays have been replaced.
         */
        private void buildAddresses()
        {
            addresses = new int[getRowCount()];
            int addr = address;
            int incr = bigValueFlags.addressIncrement(type.getSize());
            for (int i = 0; i < addresses.length; i++)
            {
                addresses[i] = addr;
                addr += incr;
            }
        }

        public Numeric.Value[] getActualData()
        {
            // Returns a copy, so callers cannot change the table's data without an event.
            return actualData.clone();
        }

        public Numeric.Value[] getExpectedData()
        {
            if (!isTester)
                throw new IllegalStateException("Not tester");
            return expectedData.clone();
        }

        public void setActualData(Numeric.Value[] actualData)
        {
            Event.checkIsEventDispatchThread();
            this.actualData = actualData.clone();
            buildAddresses();
            fireTableDataChanged();
        }

        public void setExpectedData(Numeric.Value[] expectedData)
        {
            if (!isTester)
                throw new IllegalStateException("Not tester");
            // The assertion allows 1 to 32 entries: the count row plus up to 31 values.
            assert expectedData.length > 0 && expectedData.length <= 32 :
                expectedData.length;
            this.expectedData = expectedData.clone();
            boolean[] u = new boolean[this.expectedData.length];
            // Unapplied flags are carried over for indices both arrays share, and new rows start
            // unmarked.
            for (int i = 0; i < u.length; i++)
                u[i] = i < unapplied.length ? unapplied[i] : false;
            unapplied = u;
            buildAddresses();
            fireTableDataChanged();
        }

        public void resetActual()
        {
            // The address array is not rebuilt here; `getValueAt` and `getCellLabel` guard against
            // rows beyond it.
            actualData = type.createUndefArray(1);
            fireTableDataChanged();
        }

        public void resetExpected()
        {
            Event.checkIsEventDispatchThread();
            assert isTester;
            expectedData = type.createUndefArray(1);
            buildAddresses();
            fireTableDataChanged();
        }

        /**
         * In tester mode an actual cell is an error when either array lacks that row, or when the
         * expected value does not match the actual one. For example, expecting 3 values when 2
         * arrived flags rows 2 and 3.
         */
        public boolean isError(int row, int col)
        {
            if (isTester && col == COL_ACTUAL)
            {
                if (row >= expectedData.length || row >= actualData.length)
                    return true;
                else if (!expectedData[row].matches(actualData[row]))
                    return true;
            }
            return false;
        }

        /**
         * Only editable cells in editor mode can show as unapplied.
         */
        public boolean isUnapplied(int row, int col)
        {
            return isEditor && isCellEditable(row, col) && row < unapplied.length &&
                unapplied[row];
        }

        public boolean haveActualValuesChanged(Numeric.Value[] currentActual)
        {
            return false;
        }

        /**
         * Compares the model's expected values with a command's stored ones and records a per-row
         * unapplied flag. A row beyond the stored array counts as changed. It then repaints every
         * row and reports whether any row differed.
         */
        public boolean haveExpectedValuesChanged(Numeric.PatVal[] currentExpected)
        {
            assert isTester;
            boolean changed = false;
            Numeric.Value[] currentVals = (Numeric.Value[]) currentExpected;
            for (int i = 0; i < expectedData.length; i++)
            {
                boolean ch = false;
                if (i >= currentVals.length)
                    ch = true;
                else if (!currentVals[i].equals(expectedData[i]))
                    ch = true;
                if (ch)
                    changed = true;
                unapplied[i] = ch;
            }
            fireTableRowsUpdated(0, getRowCount() - 1);
            return changed;
        }

        @Override
        public String getCellLabel(int row, int column)
        {
            if (row >= addresses.length)
                return "";
            String s = "" + addresses[row];
            if (column == COL_EXPECTED)
                s += " Expected";
            else if (column == COL_ACTUAL)
                s += " Actual";
            return s;
        }

        @Override
        public int getColumnWidth(int col)
        {
            int width = super.getColumnWidth(col);
            // Sets a minimum width of 6 characters for the address column and 12 for the value
            // columns.
            int min = Gui.getTextWidth(col == COL_ADDRESS ? 6 : 12);
            if (width < min)
                width = min;
            return width;
        }
    }

    public Command24Panel(Frontend frontend, Settings settings, StatusBar statusBar,
                          MirrorField mirror, boolean isTester, boolean isEditor)
    {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        // Listener list for this panel's outward value events, fed by the field and settings
        // listeners below.
        listeners = new ValueEventSource();
        actualResult = null;
        panel = new GridBagPanel();

        // row 0: field definitions
        panel.addTitle(getTitle(), 3);

        // create a container panel for fields and add to panel
        GridBagPanel fPanel = new GridBagPanel();
        // The fields sub-panel spans two grid columns; the value table is placed in column 2
        // further down.
        GridBagConstraints gbc = panel.createConstraints();
        gbc.insets = new Insets(2, 0, 2, 5);
        gbc.gridwidth = 2;
        panel.add(fPanel, gbc);

        // add fields
        int sId = settings.getGeneral().getSlaveId().getValue();
        // The slave ID is limited to 0 to 255 and starts from the general settings; the address is
        // limited to 0 to 65535.
        slaveIdField =
            new WIntegerField(statusBar, "Slave ID", 0, 255, sId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        fPanel.addComponent(slaveIdField);

        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of first register");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setMirror(mirror);
        fPanel.addComponent(addressField);

        typeSelector = TypeSelector.create(true, true);
        fPanel.addComponent(typeSelector);

        radixSelector = new RadixSelector(true);
        radixSelector.setRadix(10);
        fPanel.addComponent(radixSelector);

        // create data grid table and add to panel
        model = new ValueModel(settings.getBigValue().getValue(),
                               addressField.getValue(),
                               typeSelector.getValue(),
                               radixSelector.getValue(),
                               isTester, isEditor);
        valuePanel = new CommandValuePanel("Received Data", model,
                                           statusBar, mirror, 10, isEditor);
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(2, 5, 2, 5);
        panel.add(valuePanel, gbc);

        // add listeners for field changes
        ValueListener fieldListener = new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent ev)
            {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(ev);
            }
        };
        slaveIdField.addValueListener(fieldListener);
        valuePanel.addValueListener(fieldListener);
        typeSelector.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent ev)
            {
                // The model is updated only on a committed value, while every event, including
                // intermediate ones, is still forwarded.
                if (!ev.isChanging())
                {
                    Numeric.Type type = typeSelector.getValue();
                    model.setType(type);
                    // Re-applies the stored enable state, because the new type may force or
                    // release the radix selector.
                    setEnabled(fieldsEnabled, expectedEnabled);
                }
                listeners.fireValueChanged(ev);
            }
        });
        radixSelector.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent ev)
            {
                if (!ev.isChanging())
                    model.setRadix(radixSelector.getValue());
                listeners.fireValueChanged(ev);
            }
        });
        addressField.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent ev)
            {
                if (!ev.isChanging())
                    model.setAddress(addressField.getValue());
                listeners.fireValueChanged(ev);
            }
        });
        // This listener is registered on the shared settings object, so a change to the big-value
        // setting re-steps this table's addresses.
        settings.getBigValue().addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent ev)
            {
                if (!ev.isChanging())
                {
                    BigValueFlags bigValueFlags =
                        settings.getBigValue().getValue();
                    model.setBigValueFlags(bigValueFlags);
                }
                listeners.fireValueChanged(ev);
            }
        });
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public String getTitle()
    {
        return "24 Read FIFO Queue";
    }

    @Override
    public String getTag()
    {
        return "cmd_24";
    }

    @Override
    public String getName()
    {
        return "24 Read FIFO Queue";
    }

    @Override
    public Action getHelpAction()
    {
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize()
    {
    }

    /**
     * Saves both flags so that the type listener can call this again. Float and `int1` types
     * always force radix 10 and disable the radix selector, whatever `enableFields` is. The
     * model's radix is set directly as well, so the table follows even if the selector sends no
     * event.
     */
    @Override
    public void setEnabled(boolean enableFields, boolean enableExpected)
    {
        fieldsEnabled = enableFields;
        expectedEnabled = enableExpected;
        slaveIdField.setEnabled(enableFields);
        typeSelector.setEnabled(enableFields);
        Numeric.Type type = typeSelector.getValue();
        if (type.isFloat() || type == Numeric.Type.int1)
        {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            model.setRadix(10);
        }
        else
            radixSelector.setEnabled(enableFields);
        addressField.setEnabled(enableFields);
        valuePanel.setEnabled(enableFields);
        // An edit in progress is cancelled when fields or expected values are disabled, so it
        // cannot be committed afterwards.
        if (!enableFields || !enableExpected)
            valuePanel.cancelEditing();
        model.enableExpected(enableExpected);
    }

    @Override
    public void highlightErrors(boolean highlight)
    {
        valuePanel.highlightErrors(highlight);
    }

    /**
     * Checks each field in a fixed order and stops at the first failure. The last step,
     * `stopEditing`, commits any open table edit, so a bad table value also fails the check.
     */
    @Override
    public boolean checkFields()
    {
        assert EventQueue.isDispatchThread();
        if (!slaveIdField.checkValue())
            return false;
        if (!typeSelector.checkValue())
            return false;
        if (!radixSelector.checkValue())
            return false;
        if (!addressField.checkValue())
            return false;
        if (!valuePanel.stopEditing())
            return false;
        return true;
    }

    @Override
    public void setSlaveId(int slaveId)
    {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command cmd)
    {
        // A null command resets every field to its default: the settings' slave ID, address 0,
        // `int16` and radix 10. Both results are cleared too.
        if (cmd == null)
        {
            int sId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(sId);
            addressField.setValue(0);
            Numeric.Type type = Numeric.Type.int16;
            typeSelector.setValue(type);
            radixSelector.setValue(10);
            // The model is also set directly, so it matches the command whether or not the widget
            // setters notify their listeners.
            model.setAddress(0);
            model.setType(type);
            model.setRadix(10);
            setActualResult(null);
            setExpectedResult(null);
        }
        else
        {
            Command24 cmd24 = (Command24) cmd;
            slaveIdField.setValue(cmd24.getSlaveId());
            addressField.setValue(cmd24.getAddress());
            typeSelector.setValue(cmd24.getType());
            radixSelector.setValue(cmd24.getRadix());
            model.setAddress(cmd24.getAddress());
            model.setType(cmd24.getType());
            model.setRadix(cmd24.getRadix());
            setActualResult(cmd24.getActualResult());
            setExpectedResult(cmd24.getExpectedResult());
        }
    }

    @Override
    public void setActualResult(Command.Result result)
    {
        // The cast requires a `Command24.Result`. A null result clears the actual column;
        // otherwise the data is loaded and any Modbus exception in the reply is shown on the
        // status bar.
        actualResult = (Command24.Result) result;
        if (result == null)
            model.resetActual();
        else
        {
            model.setActualData(actualResult.getData());
            ModbusException ex = actualResult.getException();
            if (ex != null)
                statusBar.showException(ex);
        }
    }

    private void setExpectedResult(Command.Result result)
    {
        if (isTester)
        {
            // Editing is cancelled first so that an open edit cannot write into the replaced
            // expected data.
            valuePanel.cancelEditing();
            if (result == null)
                model.resetExpected();
            else
            {
                Command24.Result res24 = (Command24.Result) result;
                model.setExpectedData(res24.getData());
            }
        }
    }

    /**
     * Copies the received values into the expected column. In tester mode, `setExpectedData`
     * asserts 1 to 32 values, so the copy is expected to fit.
     */
    @Override
    public void expectActual()
    {
        if (!isTester)
            return;
        Numeric.Value[] vals = model.getActualData();
        valuePanel.cancelEditing();
        model.setExpectedData(vals);
    }


    @Override
    public Command24 createCommand(String name, String description, ModbusException exception)
    {
        Command24 cmd;
        // Only a tester command carries the expected exception and expected data; both kinds get
        // the current actual result.
        if (isTester)
        {
            cmd = new Command24(name, description,
                                slaveIdField.getValue(),
                                addressField.getValue(),
                                typeSelector.getValue(),
                                radixSelector.getValue(),
                                exception,
                                model.getExpectedData());
        }
        else
        {
            cmd = new Command24(name, description,
                                slaveIdField.getValue(),
                                addressField.getValue(),
                                typeSelector.getValue(),
                                radixSelector.getValue());
        }
        cmd.setActualResult(actualResult);
        return cmd;
    }

    /**
     * Runs every comparison rather than stopping at the first difference. In tester mode it also
     * compares the table's expected values with the command's expected result, which must not be
     * null.
     */
    @Override
    public boolean haveValuesChanged(Command cmd)
    {
        boolean changed = false;
        Command24 cmd24 = (Command24) cmd;
        if (slaveIdField.hasValueChanged(cmd24.getSlaveId()))
            changed = true;
        if (addressField.hasValueChanged(cmd24.getAddress()))
            changed = true;
        if (typeSelector.hasValueChanged(cmd24.getType()))
            changed = true;
        if (radixSelector.hasValueChanged(cmd24.getRadix()))
            changed = true;
        if (isTester)
        {
            Command24.Result exp = cmd24.getExpectedResult();
            if (valuePanel.haveExpectedValuesChanged(exp.getData()))
                changed = true;
        }
        return changed;
    }

    @Override
    public void addValueListener(ValueListener l)
    {
        listeners.addListener(l);
    }

    @Override
    public void removeValueListener(ValueListener l)
    {
        listeners.removeListener(l);
    }
}
