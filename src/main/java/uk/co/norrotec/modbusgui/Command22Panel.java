/*
 * Builds the Swing editor for a mask-write-register command, with fields for slave ID, register
 * address, numeric type, radix, and the AND and OR masks laid out in one grid panel. The
 * constructor forwards every field's change events through one shared ValueEventSource, so outside
 * listeners see each edit. The type and radix selectors also push their settled value into both
 * mask fields, so the masks parse and display consistently. setCommand loads a command's values
 * into the fields (or defaults for null), createCommand reads them back into a new Command22, and
 * haveValuesChanged compares them against a command.
 */
package uk.co.norrotec.modbusgui;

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

/**
 * This class displays a command 22 (mask write holding register).
 */
public class Command22Panel implements CommandPanel {

    /**
     * Used here only to look up the help action.
     */
    private final Frontend frontend;

    /**
     * Supplies the default slave ID, both at construction and when setCommand receives null.
     */
    private final Settings settings;

    /**
     * Collects listeners added through addValueListener; the subfield listeners built in the
     * constructor re-fire their events here.
     */
    private final ValueEventSource listeners;

    /**
     * When true, createCommand passes its exception argument into the Command22; otherwise that
     * argument is dropped.
     */
    private final boolean isTester;

    private final boolean isEditor;

    /**
     * Shared with every input field and also used to show the exception carried by an actual
     * result.
     */
    private final StatusBar statusBar;

    /** The panel. */
    private final GridBagPanel panel;

    /** The or mask field. */
    private final WNumericField orMaskField;

    /** The and mask field. */
    private final WNumericField andMaskField;

    /** The radix selector. */
    private final RadixSelector radixSelector;

    /** The address register field. */
    private final WComponent<Integer> addressField;

    /** The type selector. */
    private final TypeSelector typeSelector;

    /** The slave ID field. */
    private final WComponent<Integer> slaveIdField;

    /**
     * Last result given to setActualResult, possibly null; it is attached to every command built
     * by createCommand.
     */
    private CommandResult actualResult;

    /**
     * Instantiates a new command 22 panel.
     * 
     * @param frontend
     *            the frontend
     * @param settings
     *            the settings
     * @param statusBar
     *            - the status bar for the panel
     * @param field
     *            the field to mirror command fields
     * @param isTester
     *            the is tester
     * @param isEditor
     *            the is editor
     */
    public Command22Panel(Frontend frontend, Settings settings,
            final StatusBar statusBar, MirrorField field, boolean isTester,
            final boolean isEditor) {
        super();
        // Swing components are created below, so construction has to happen on the event dispatch
        // thread.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        this.isEditor = isEditor;
        listeners = new ValueEventSource();
        actualResult = null;

        panel = new GridBagPanel();
        panel.addTitle("22 Mask Write Holding Register");

        // The field starts at the configured slave ID and accepts only 0 to 255.
        int slave = settings.getGeneral().getSlaveId().getValue();
        String tip1 = "Slave identifier";
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, slave);
        slaveIdField.setToolTipText(tip1);
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic('I');
        slaveIdField.setMirror(field);
        panel.addComponent(slaveIdField);

        // The range 0 to 0xFFFF covers a 16-bit register address.
        addressField = new WIntegerField(statusBar, "Address", 0, 0xFFFF, 0);
        addressField.setToolTipText("Address of register");
        addressField.setWidthChars(8);
        addressField.setMnemonic('A');
        addressField.setMirror(field);
        panel.addComponent(addressField);

        // The selectors start at uint16 and radix 16 (setCommand with null resets radix to 10
        // instead).
        typeSelector = TypeSelector.create(true, false);
        typeSelector.setValue(Numeric.Type.uint16);
        panel.addComponent(typeSelector);

        radixSelector = new RadixSelector(false);
        radixSelector.setRadix(16);
        panel.addComponent(radixSelector);

        // Type and radix are read from the selectors after these are set, so the masks agree with
        // them before any change event arrives.
        andMaskField = new WNumericField(statusBar, "And Mask");
        andMaskField.setType(typeSelector.getValue());
        andMaskField.setRadix(radixSelector.getValue());
        andMaskField.setToolTipText("And Mask");
        andMaskField.setWidthChars(10);
        andMaskField.setMnemonic('M');
        andMaskField.setMirror(field);
        panel.addComponent(andMaskField);

        orMaskField = new WNumericField(statusBar, "Or Mask");
        orMaskField.setType(typeSelector.getValue());
        orMaskField.setRadix(radixSelector.getValue());
        orMaskField.setToolTipText("Or Mask");
        orMaskField.setWidthChars(10);
        orMaskField.setMnemonic('O');
        orMaskField.setMirror(field);
        panel.addComponent(orMaskField);

        // Forward change events from subfields
        final ValueListener vl = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        slaveIdField.addValueListener(vl);

        typeSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                // Only a settled event (not one marked as changing) re-types the masks, so
                // intermediate selector states do not reformat them.
                if (!event.isChanging()) {
                    Type type = typeSelector.getValue();
                    andMaskField.setType(type);
                    orMaskField.setType(type);
                }
                // The event is forwarded whether or not it was still changing.
                listeners.fireValueChanged(event);
            }
        });

        radixSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                // For example, switching the radix from 16 to 10 makes both masks display in
                // decimal once the change settles.
                if (!event.isChanging()) {
                    int radix = radixSelector.getValue();
                    andMaskField.setRadix(radix);
                    orMaskField.setRadix(radix);
                }
                listeners.fireValueChanged(event);
            }
        });
        addressField.addValueListener(vl);
        andMaskField.addValueListener(vl);
        orMaskField.addValueListener(vl);

    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return "22 Mask Write Holding Register";
    }

    @Override
    public String getTag() {
        return "cmd_22";
    }

    @Override
    public String getName() {
        return "22 Mask Write Register";
    }

    @Override
    public Action getHelpAction() {
        // Shares the general command-definition help topic rather than a topic of its own.
        return frontend.getHelpAction("command_define");
    }

    @Override
    public void initialize() {
        // nothing to initialize for this command
    }

    @Override
    public void setEnabled(boolean enabled, boolean expectedEnabled) {
        // All six inputs are enabled or disabled together.
        slaveIdField.setEnabled(enabled);
        typeSelector.setEnabled(enabled);
        radixSelector.setEnabled(enabled);
        addressField.setEnabled(enabled);
        andMaskField.setEnabled(enabled);
        orMaskField.setEnabled(enabled);
    }

    @Override
    public void highlightErrors(boolean enable) {
        // not used for this command
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        // Checks run in display order and stop at the first invalid field; true is returned only
        // when all six pass.
        if (!slaveIdField.checkValue())
            return false;
        if (!typeSelector.checkValue())
            return false;
        if (!radixSelector.checkValue())
            return false;
        if (!addressField.checkValue())
            return false;
        if (!andMaskField.checkValue())
            return false;
        if (!orMaskField.checkValue())
            return false;
        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command command) {
        Type type;
        int radix;

        // With no command the fields reset to defaults: the slave ID from settings, address 0,
        // uint16, radix 10, and both masks at that type's zero.
        if (command == null) {
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            addressField.setValue(0);
            type = Numeric.Type.uint16;
            typeSelector.setValue(type);
            // The mask fields get type and radix directly, not through the selector listeners, so
            // they already match before their values are assigned.
            andMaskField.setType(type);
            orMaskField.setType(type);
            radix = 10;
            radixSelector.setValue(radix);
            andMaskField.setRadix(radix);
            orMaskField.setRadix(radix);
            andMaskField.setValue(type.zero);
            orMaskField.setValue(type.zero);
        }
        else {
            // A non-null command must be a Command22; any other type makes this cast throw
            // ClassCastException.
            Command22 command22 = (Command22) command;
            slaveIdField.setValue(command22.getSlaveId());
            addressField.setValue(command22.getAddress());
            type = command22.getType();
            typeSelector.setValue(command22.getType());
            andMaskField.setType(type);
            orMaskField.setType(type);
            radix = command22.getRadix();
            radixSelector.setValue(command22.getRadix());
            andMaskField.setRadix(radix);
            orMaskField.setRadix(radix);
            andMaskField.setValue(command22.getAndMask());
            orMaskField.setValue(command22.getOrMask());
        }
    }

    @Override
    public void setActualResult(Command.Result result) {
        // A null result clears the stored one; a non-null result with an exception also shows it
        // in the status bar.
        this.actualResult = (CommandResult) result;
        if (result != null) {
            ModbusException exception = result.getException();
            if (exception != null) {
                statusBar.showException(exception);
            }
        }
    }

    @Override
    public void expectActual() {
        // nothing to do for this command
    }

    @Override
    public Command22 createCommand(String name, String description,
            ModbusException exception) {
        Command22 command;

        // The constructor takes the OR mask before the AND mask; the tester variant also records
        // the given exception.
        if (isTester)
            command = new Command22(name, description, slaveIdField.getValue(),
                    addressField.getValue(), typeSelector.getValue(),
                    radixSelector.getValue(), orMaskField.getValue(),
                    andMaskField.getValue(), exception);
        else
            command = new Command22(name, description, slaveIdField.getValue(),
                    addressField.getValue(), typeSelector.getValue(),
                    radixSelector.getValue(), orMaskField.getValue(),
                    andMaskField.getValue());
        // The stored actual result, possibly null, travels with the new command.
        command.setActualResult(actualResult);
        return command;
    }

    @Override
    public boolean haveValuesChanged(Command command) {
        // Every field is compared, with no early exit, and the method returns true if any one
        // differs; the command must be a non-null Command22.
        boolean changed = false;
        Command22 command22 = (Command22) command;

        if (slaveIdField.hasValueChanged(command22.getSlaveId()))
            changed = true;
        if (addressField.hasValueChanged(command22.getAddress()))
            changed = true;
        if (typeSelector.hasValueChanged(command22.getType()))
            changed = true;
        if (radixSelector.hasValueChanged(command22.getRadix()))
            changed = true;
        if (orMaskField.hasValueChanged(command22.getOrMask()))
            changed = true;
        if (andMaskField.hasValueChanged(command22.getAndMask()))
            changed = true;
        return changed;
    }

    @Override
    public void addValueListener(ValueListener l) {
        // Listeners added here receive the events that the constructor's subfield listeners
        // forward.
        listeners.addListener(l);
    }

    @Override
    public void removeValueListener(ValueListener l) {
        listeners.removeListener(l);
    }
}
