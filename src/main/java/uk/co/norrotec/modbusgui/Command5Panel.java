/*
 * Builds the Swing form for Modbus function 5, write single coil, with a slave ID field, a coil
 * address field and an OFF/ON radio pair. Value events from the three inputs are forwarded to the
 * panel's own listeners. setCommand loads a Command5 into the fields, or defaults when given null.
 * createCommand builds a new Command5 from the fields and attaches the last result passed to
 * setActualResult. haveValuesChanged compares the fields with a stored command. The constructor
 * and the event handlers check that they run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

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
import uk.co.norrotec.gui.WRadioButtons;
import uk.co.norrotec.modbus.ModbusException;

public class Command5Panel implements CommandPanel {

    private final Frontend frontend;

    private final Settings settings;

    private final ValueEventSource listeners;

    private final boolean isTester;

    private final boolean isEditor;

    private final StatusBar statusBar;

    private final GridBagPanel panel;

    private final WComponent<Boolean> valueSelector;

    private final WComponent<Integer> addressField;

    private final WComponent<Integer> slaveIdField;

    /**
     * Last result handed in through setActualResult; createCommand copies it onto each command it
     * builds, so it stays null until a result arrives.
     */
    private CommandResult actualResult;

    public Command5Panel(Frontend frontend, Settings settings,
            StatusBar statusBar, MirrorField mirror, boolean isTester,
            boolean isEditor) {
        // The whole form is built here, so construction must happen on the Swing event thread.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle("5 Write Single Coil");

        // The initial slave ID comes from the general settings; the field accepts 0 to 255 and the
        // address field 0 to 65535.
        int intValue = settings.getGeneral().getSlaveId().getValue().intValue();
        slaveIdField =
                new WIntegerField(statusBar, "Slave ID", 0, 255, intValue);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        panel.addComponent(slaveIdField);

        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of coil");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setMirror(mirror);
        panel.addComponent(addressField);

        // The Boolean options map one to one onto the labels: false shows as "0 (OFF)" and true as
        // "1 (ON)".
        valueSelector =
                new WRadioButtons<Boolean>("Value", new Boolean[] { false,
                        true }, new String[] { "0 (OFF)", "1 (ON)" }, false,
                        false);
        valueSelector.setToolTipText("Set coil to 1 (ON) or 0 (OFF)");
        valueSelector.setMnemonic(KeyEvent.VK_V);
        panel.addComponent(valueSelector);

        // Connect listeners to pass through the event

        ValueListener listener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        slaveIdField.addValueListener(listener);
        addressField.addValueListener(listener);
        valueSelector.addValueListener(listener);
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "5 Write Single Coil";
    }

    @Override
    public String getTag() {
        return "cmd_5";
    }

    @Override
    public String getName() {
        return "5 Write Coil";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setEnabled(boolean enabled, boolean expectedEnabled) {
        slaveIdField.setEnabled(enabled);
        addressField.setEnabled(enabled);
        valueSelector.setEnabled(enabled);
    }

    @Override
    public void highlightErrors(boolean enable) {
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();

        // Stop at the first failure.

        if (!slaveIdField.checkValue())
            return false;
        if (!addressField.checkValue())
            return false;
        if (!valueSelector.checkValue())
            return false;

        return true;
    }

    @Override
    public void setCommand(Command command) {
        // A null command resets the form: slave ID from settings, address 0 and coil OFF.
        if (command == null) {
            int intValue =
                    settings.getGeneral().getSlaveId().getValue().intValue();
            slaveIdField.setValue(intValue);
            addressField.setValue(0);
            valueSelector.setValue(false);
        } else {
            // Any non-null command must be a Command5, or the cast throws ClassCastException.
            Command5 cmd = (Command5) command;
            slaveIdField.setValue(cmd.getSlaveId());
            addressField.setValue(cmd.getAddress());
            valueSelector.setValue(cmd.getValue());
        }
    }

    @Override
    public void setActualResult(Command.Result result) {
        // The result is stored even when it is null, which clears it; only a non-null result that
        // carries an exception is shown on the status bar.
        actualResult = (CommandResult) result;
        if (result != null) {
            ModbusException e = result.getException();
            if (e != null)
                statusBar.showException(e);
        }
    }

    @Override
    public void expectActual() {
    }

    @Override
    public Command5 createCommand(String name, String description,
            ModbusException exception) {
        Command5 command;
        // Tester mode uses the constructor that records the expected exception; otherwise the
        // command is built without one.
        if (isTester)
            command = new Command5(name, description,
                    slaveIdField.getValue().intValue(), addressField.getValue()
                            .intValue(), valueSelector.getValue().booleanValue(),
                    exception);
        else
            command = new Command5(name, description,
                    slaveIdField.getValue().intValue(), addressField.getValue()
                            .intValue(), valueSelector.getValue().booleanValue());
        // Each new command inherits the panel's latest actual result, so it is not lost when the
        // command is rebuilt from the form.
        command.setActualResult(actualResult);
        return command;
    }

    @Override
    public boolean haveValuesChanged(Command command) {
        // Every field is compared, with no early exit, and the method returns true if any one
        // differs; the cast requires a Command5.
        boolean changed = false;
        Command5 cmd = (Command5) command;
        if (slaveIdField.hasValueChanged(cmd.getSlaveId()))
            changed = true;
        if (addressField.hasValueChanged(cmd.getAddress()))
            changed = true;
        if (valueSelector.hasValueChanged(cmd.getValue()))
            changed = true;
        return changed;
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

}
