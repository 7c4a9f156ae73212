/*
 * Builds the Swing form for Modbus function 6, write single holding register, with fields for
 * slave ID, address, numeric type, radix and value. When the type or radix settles, the change is
 * copied into the value field so the value is read with the current settings; every change is also
 * re-fired to the panel's own listeners. setEnabled locks the radix at 10 for float and int1
 * types. setCommand and createCommand move values between the fields and a Command6, and
 * haveValuesChanged compares the two. The latest actual result is kept so that rebuilt commands
 * carry it.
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
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.Numeric.Type;

public class Command6Panel implements CommandPanel {

    private final Frontend frontend;

    private final Settings settings;

    private final ValueEventSource listeners;

    private final boolean isTester;

    private final boolean isEditor;

    private final StatusBar statusBar;

    private final GridBagPanel panel;

    /**
     * Its type and radix must always match typeSelector and radixSelector, or the text will be
     * parsed the wrong way; the listeners and setCommand keep them in step.
     */
    private final WNumericField valueField;

    private final RadixSelector radixSelector;

    private final WComponent<Integer> addressField;

    private final TypeSelector typeSelector;

    private final WComponent<Integer> slaveIdField;

    /**
     * Set by setActualResult and copied onto each command createCommand builds.
     */
    private CommandResult actualResult;

    public Command6Panel(Frontend frontend, Settings settings,
            StatusBar statusBar, MirrorField mirror, boolean isTester,
            boolean isEditor) {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle("6 Write Single Holding Register");

        int intValue = settings.getGeneral().getSlaveId().getValue().intValue();
        slaveIdField =
                new WIntegerField(statusBar, "Slave ID", 0, 255, intValue);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        slaveIdField.setMirror(mirror);
        panel.addComponent(slaveIdField);

        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of register");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setMirror(mirror);
        panel.addComponent(addressField);

        // The form starts on whatever type the selector defaults to; the value field below is set
        // from it.
        typeSelector = TypeSelector.create(true, true);
        panel.addComponent(typeSelector);

        radixSelector = new RadixSelector(true);
        radixSelector.setRadix(10);
        panel.addComponent(radixSelector);

        valueField = new WNumericField(statusBar, "Value");
        // The value field takes its initial type and radix from the selectors, so all three agree
        // before any events fire.
        valueField.setType(typeSelector.getValue());
        valueField.setRadix(radixSelector.getValue().intValue());
        valueField.setToolTipText("Value to write to register");
        valueField.setWidthChars(17);
        valueField.setMnemonic(KeyEvent.VK_V);
        valueField.setMirror(mirror);
        panel.addComponent(valueField);

        // Connect listeners to pass through the event

        ValueListener listener = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        slaveIdField.addValueListener(listener);

        // A type change settles only when the event is not still changing; then the value field
        // gets the new type and setEnabled(true, false) re-enables the inputs while forcing radix
        // 10 for float and int1. The event is forwarded either way.
        typeSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                if (!event.isChanging()) {
                    Type value = typeSelector.getValue();
                    valueField.setType(value);
                    setEnabled(true, false);
                }
                listeners.fireValueChanged(event);
            }
        });

        // The value field's radix is updated only when the event has settled, but every event is
        // forwarded.
        radixSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                if (!event.isChanging())
                    valueField.setRadix(radixSelector.getValue());
                listeners.fireValueChanged(event);
            }
        });

        addressField.addValueListener(listener);
        valueField.addValueListener(listener);
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return Command6.typeName;
    }

    @Override
    public String getTag() {
        return Command6.tag;
    }

    @Override
    public String getName() {
        return "6 Write Holding Register";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setEnabled(boolean enabled, boolean expectedEnabled) {
        slaveIdField.setEnabled(enabled);
        typeSelector.setEnabled(enabled);

        // Radix is fixed at 10 for float and int1 types
        Type type = typeSelector.getValue();
        // For float and int1 types the radix selector is disabled and reset to 10 even when
        // enabled is true, and the value field is reset with it. For example, choosing float32
        // while showing hex moves both back to base 10.
        if (type.isFloat() || type == Type.int1) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            valueField.setRadix(10);
        } else {
            radixSelector.setEnabled(enabled);
        }

        addressField.setEnabled(enabled);
        valueField.setEnabled(enabled);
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
        if (!typeSelector.checkValue())
            return false;
        if (!radixSelector.checkValue())
            return false;
        if (!addressField.checkValue())
            return false;
        if (!valueField.checkValue())
            return false;

        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command command) {
        if (command == null) {
            int intValue =
                    settings.getGeneral().getSlaveId().getValue().intValue();
            slaveIdField.setValue(intValue);
            addressField.setValue(0);
            Type int16 = Numeric.Type.int16;
            typeSelector.setValue(int16);
            valueField.setType(int16);
            radixSelector.setValue(10);
            valueField.setRadix(10);
            // The value is int16's zero constant, which matches the int16 type just set.
            valueField.setValue(int16.zero);
        } else {
            // Any non-null command must be a Command6, or the cast throws ClassCastException.
            Command6 cmd = (Command6) command;
            slaveIdField.setValue(cmd.getSlaveId());
            addressField.setValue(cmd.getAddress());
            typeSelector.setValue(cmd.getType());
            valueField.setType(cmd.getType());
            radixSelector.setValue(cmd.getRadix());
            valueField.setRadix(cmd.getRadix());
            valueField.setValue(cmd.getValue());
        }
    }

    @Override
    public void setActualResult(Command.Result result) {
        // The result is stored even when null, which clears it; only an exception inside a
        // non-null result is shown on the status bar.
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
    public Command6 createCommand(String name, String description,
            ModbusException exception) {
        // Tester mode uses the constructor that records the expected exception; both branches read
        // the same five fields.
        Command6 command;
        if (isTester)
            command = new Command6(name, description,
                    slaveIdField.getValue().intValue(),
                    addressField.getValue().intValue(),
                    typeSelector.getValue(),
                    radixSelector.getValue().intValue(),
                    valueField.getValue(), exception);
        else
            command = new Command6(name, description,
                    slaveIdField.getValue().intValue(),
                    addressField.getValue().intValue(),
                    typeSelector.getValue(),
                    radixSelector.getValue().intValue(),
                    valueField.getValue());
        command.setActualResult(actualResult);
        return command;
    }

    @Override
    public boolean haveValuesChanged(Command command) {
        // All five fields are checked with no early exit, and the method returns true if any one
        // differs from the stored command.
        boolean changed = false;
        Command6 cmd = (Command6) command;
        if (slaveIdField.hasValueChanged(cmd.getSlaveId()))
            changed = true;
        if (addressField.hasValueChanged(cmd.getAddress()))
            changed = true;
        if (typeSelector.hasValueChanged(cmd.getType()))
            changed = true;
        if (radixSelector.hasValueChanged(cmd.getRadix()))
            changed = true;
        if (valueField.hasValueChanged(cmd.getValue()))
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
