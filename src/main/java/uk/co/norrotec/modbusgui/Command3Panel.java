/*
 * Builds and drives the Swing editor for a Modbus function 3 (read holding registers) command. The
 * top row holds slave ID, address, count, numeric type and radix inputs, and a table of received
 * values (plus expected values in tester mode) sits beside them. The address, count, type and
 * radix inputs and the big-value setting push finished edits into one shared
 * CommandRegisterTableModel. Every event from the inputs and the value panel is re-fired through a
 * single ValueEventSource. setCommand loads a Command3, or defaults, into both the widgets and the
 * model; createCommand reads them back, and haveValuesChanged compares them with a saved command.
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
import uk.co.norrotec.gui.MirrorField;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/** GUI component that represents a Modbus command. */

public class Command3Panel implements CommandPanel {
    /**
     * Used only to look up the help action.
     */
    private final Frontend frontend;

    /**
     * Supplies the default slave ID and the big-value flags that the model formats values with.
     */
    private final Settings settings;

    /**
     * Re-fires events from the inputs, the value panel and the big-value setting to listeners
     * added through addValueListener.
     */
    private final ValueEventSource listeners;

    /**
     * When true, expected data is loaded, copied, saved and compared; when false, each of those
     * steps is skipped.
     */
    private final boolean isTester;
    private final boolean isEditor;

    /**
     * Receives field validation messages and any Modbus exception carried by an actual result.
     */
    private final StatusBar statusBar;

    private final GridBagPanel panel;

    /**
     * Shared with the value panel; its address, type, radix, size and flags must match the
     * widgets, which the listeners and setCommand keep in step.
     */
    private final CommandRegisterTableModel model;

    /** Component showing the register values. */
    private final CommandValuePanel valuePanel;
    /**
     * Disabled and pinned to decimal by setEnabled whenever the selected type is float or int1.
     */
    private final RadixSelector radixSelector;
    private final WComponent<Integer> addressField;
    private final WComponent<Integer> countField;
    private final TypeSelector typeSelector;

    private final WComponent<Integer> slaveIdField;
    /**
     * Last result given to setActualResult, null until then; it is attached to every command built
     * by createCommand.
     */
    private Command3.Result actualResult;

    /** State last applied by setEnabled. */
    private boolean panelEnabled;
    /**
     * Starts as isTester, so a type change before any setEnabled call keeps the expected column on
     * in tester mode.
     */
    private boolean expectedEnabled;

    /** Create a panel to display a Modbus command. */

    public Command3Panel(final Frontend frontend, final Settings settings,
            final StatusBar statusBar, final MirrorField mirror,
            final boolean isTester, final boolean isEditor) {
        // Swing components must be created on the event dispatch thread.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;
        panelEnabled = true;
        expectedEnabled = isTester;

        panel = new GridBagPanel();

        panel.addTitle("3 Read Holding Registers", 3);

        GridBagPanel northPanel = new GridBagPanel();
        GridBagConstraints cons = panel.createConstraints();
        // The north panel spans two grid columns; the value panel is placed at column 2 below.
        cons.insets = new Insets(2, 0, 2, 5);
        cons.gridwidth = 2;
        panel.add(northPanel, cons);

        int slaveId = settings.getGeneral().getSlaveId().getValue();
        // Limited to 0..255 and seeded from the general settings, as setCommand(null) also does.
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255,
                slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        northPanel.addComponent(slaveIdField);

        // Accepts the full 16-bit register address range, 0..65535.
        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of first register");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setMirror(mirror);
        northPanel.addComponent(addressField);

        // Defaults to 1 so a fresh panel reads a single register.
        countField = new WIntegerField(statusBar, "Count", 0, 65535, 1);
        countField.setToolTipText("Number of values");
        countField.setWidthChars(8);
        countField.setMnemonic(KeyEvent.VK_O);
        countField.setMirror(mirror);
        northPanel.addComponent(countField);

        typeSelector = TypeSelector.create(true, true);
        northPanel.addComponent(typeSelector);

        radixSelector = new RadixSelector(true);
        // Decimal, matching the default restored by setCommand(null).
        radixSelector.setRadix(10);
        northPanel.addComponent(radixSelector);

        // Seeded from the widgets' initial values, so the table starts at address 0 with one
        // decimal row.
        model = new CommandRegisterTableModel(
                settings.getBigValue().getValue(), addressField.getValue(),
                typeSelector.getValue(), radixSelector.getValue(),
                countField.getValue(), isTester, isEditor, false);

        valuePanel = new CommandValuePanel("Received Data", model, statusBar,
                mirror, 10, isEditor);
        // Single-width column 2 with a wider left inset, beside the north panel.
        cons.gridx = 2;
        cons.gridwidth = 1;
        cons.insets = new Insets(2, 5, 2, 5);
        panel.add(valuePanel, cons);

        /* Propagate value events. */
        ValueListener listener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        slaveIdField.addValueListener(listener);
        valuePanel.addValueListener(listener);

        typeSelector.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(final ValueEvent event) {
                // The model changes only once an edit is finished, but every event, including
                // in-progress ones, is still re-fired below.
                if (!event.isChanging()) {
                    Numeric.Type type = typeSelector.getValue();
                    model.setType(type);
                    // Re-applies the radix rule for the new type, keeping the enabled state last
                    // applied to the fields and the expected-value column.
                    setEnabled(panelEnabled, expectedEnabled);
                }
                listeners.fireValueChanged(event);
            }
        });

        radixSelector.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    model.setRadix(radixSelector.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        addressField.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    model.setAddress(addressField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        countField.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    model.setSize(countField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        // Changes to the global big-value setting reformat the table.
        settings.getBigValue().addValueListener(new ValueListener() {

            @Override
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    BigValueFlags bigValue = settings.getBigValue().getValue();
                    model.setBigValueFlags(bigValue);
                }
                listeners.fireValueChanged(event);
            }
        });
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "3 Read Holding Registers";
    }

    @Override
    public String getTag() {
        return "cmd_3";
    }

    @Override
    public String getName() {
        return "3 Read Holding Registers";
    }

    @Override
    public Action getHelpAction() {
        // Opens the shared help topic for defining commands.
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setEnabled(final boolean isEnabled, final boolean hasExpected) {
        // Saved so the type listener can replay this call after a type change.
        panelEnabled = isEnabled;
        expectedEnabled = hasExpected;
        slaveIdField.setEnabled(isEnabled);
        typeSelector.setEnabled(isEnabled);
        Numeric.Type type = typeSelector.getValue();
        // Float and int1 values are shown only in decimal. The radix selector is disabled and both
        // it and the model are forced to 10 whatever isEnabled is; for example, picking a float
        // type while hex is selected switches the table back to decimal.
        if (type.isFloat() || (type == Numeric.Type.int1)) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            model.setRadix(10);
        } else {
            radixSelector.setEnabled(isEnabled);
        }
        countField.setEnabled(isEnabled);
        addressField.setEnabled(isEnabled);
        valuePanel.setEnabled(isEnabled);
        // An open cell edit is discarded, not committed, when the panel is disabled or expected
        // values are turned off.
        if (!isEnabled || !hasExpected) {
            valuePanel.cancelEditing();
        }
        model.enableExpected(hasExpected);
    }

    @Override
    public void highlightErrors(final boolean showErrors) {
        valuePanel.highlightErrors(showErrors);
    }

    @Override
    public boolean checkFields() {
        // Fields are checked in order and the method stops at the first failure, so only one
        // problem is reported. stopEditing commits any open cell edit and fails if that edit is
        // rejected.
        assert EventQueue.isDispatchThread();

        if (!slaveIdField.checkValue()) {
            return false;
        }

        if (!typeSelector.checkValue()) {
            return false;
        }

        if (!radixSelector.checkValue()) {
            return false;
        }

        if (!countField.checkValue()) {
            return false;
        }

        if (!addressField.checkValue()) {
            return false;
        }

        if (!valuePanel.stopEditing()) {
            return false;
        }

        return true;
    }

    @Override
    public void setSlaveId(final int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(final Command command) {
        // Null restores defaults: slave ID from settings, address 0, count 1, int16, decimal, and
        // no results. The model is set directly as well, so it does not depend on widget events.
        if (command == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            addressField.setValue(0);
            countField.setValue(1);
            Numeric.Type type = Numeric.Type.int16;
            typeSelector.setValue(type);
            radixSelector.setValue(10);
            model.setAddress(0);
            model.setType(type);
            model.setRadix(10);
            model.setSize(1);
            setActualResult((Command.Result) null);
            setExpectedResult((Command.Result) null);
        } else {
            // Only Command3 is accepted; any other command type fails the cast.
            Command3 cmd = (Command3) command;
            slaveIdField.setValue(cmd.getSlaveId());
            addressField.setValue(cmd.getAddress());
            countField.setValue(cmd.getCount());
            typeSelector.setValue(cmd.getType());
            radixSelector.setValue(cmd.getRadix());
            model.setAddress(cmd.getAddress());
            model.setType(cmd.getType());
            model.setRadix(cmd.getRadix());
            model.setSize(cmd.getCount());
            setActualResult(cmd.getActualResult());
            setExpectedResult(cmd.getExpectedResult());
        }
    }

    @Override
    public void setActualResult(final Command.Result res) {
        // A null result clears the actual values. A result's data is shown, and any exception it
        // carries is also reported in the status bar.
        actualResult = (Command3.Result) res;
        if (actualResult == null) {
            model.reset();
        } else {
            model.setActualData(actualResult.getActualData());
            ModbusException exception = actualResult.getException();
            if (exception != null) {
                statusBar.showException(exception);
            }
        }
    }

    private void setExpectedResult(final Command.Result res) {
        // Outside tester mode, expected data is ignored. An open cell edit is cancelled before the
        // expected values are replaced.
        if (isTester) {
            valuePanel.cancelEditing();
            if (res == null) {
                model.resetExpected();
            } else {
                Command3.Result result = (Command3.Result) res;
                model.setExpectedData(result.getExpectedData());
            }
        }
    }

    @Override
    public void expectActual() {
        if (!isTester) {
            return;
        }
        valuePanel.cancelEditing();
        // Copies the received values into the expected column, turning the last response into the
        // expectation.
        model.setExpectedData(model.getActualData());
    }

    @Override
    public Command3 createCommand(final String name, final String description,
            final ModbusException expectedException) {
        Command3 cmd;
        // Only tester commands carry the expected exception and expected data.
        if (isTester) {
            cmd = new Command3(name, description, slaveIdField.getValue(),
                    addressField.getValue(), countField.getValue(),
                    typeSelector.getValue(), radixSelector.getValue(),
                    expectedException, model.getExpectedData());
        } else {
            cmd = new Command3(name, description, slaveIdField.getValue(),
                    addressField.getValue(), countField.getValue(),
                    typeSelector.getValue(), radixSelector.getValue());
        }
        // The new command keeps the last response shown in the panel.
        cmd.setActualResult(actualResult);
        return cmd;
    }

    @Override
    public boolean haveValuesChanged(final Command command) {
        // No early return, so every field is checked; the result is true if any one differs.
        boolean changed = false;

        Command3 cmd = (Command3) command;

        if (slaveIdField.hasValueChanged(cmd.getSlaveId())) {
            changed = true;
        }

        if (addressField.hasValueChanged(cmd.getAddress())) {
            changed = true;
        }

        if (countField.hasValueChanged(cmd.getCount())) {
            changed = true;
        }

        if (typeSelector.hasValueChanged(cmd.getType())) {
            changed = true;
        }

        if (radixSelector.hasValueChanged(cmd.getRadix())) {
            changed = true;
        }

        if (isTester) {
            // The saved command must carry an expected result here, since its data is read without
            // a null check.
            Command3.Result expectedCmd = cmd.getExpectedResult();
            if (valuePanel.haveExpectedValuesChanged(
                    expectedCmd.getExpectedData())) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void addValueListener(final ValueListener listener) {
        // Listeners receive every event re-fired by the panel, including in-progress edits.
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(final ValueListener listener) {
        listeners.removeListener(listener);
    }
}
