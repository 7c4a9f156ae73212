/*
 * Builds and runs the Swing form for one mask write register command: slave ID, address, type,
 * radix and the and and or masks, laid out in a GridBagPanel. Any control change is forwarded to
 * listeners added through addValueListener. Type and radix changes also retype and re-base both
 * mask fields once the change settles. setCommand fills the controls from a Command22 or from
 * defaults, and createCommand reads them back into a new Command22, passing the exception only in
 * tester mode. The constructor and every listener check that they run on the event dispatch
 * thread.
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
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * Panel for 22 Mask Write Register command.
 */
public class Command22Panel implements CommandPanel {

    /** The frontend that this command panel belongs to. */
    private final Frontend frontend;

    /** The settings */
    private final Settings settings;

    /** List of value listeners */
    private final ValueEventSource listeners;

    /** Whether we are in tester mode */
    private final boolean isTester;

    /** Status bar for messages */
    private final StatusBar statusBar;

    /** The panel containing all the controls */
    private final GridBagPanel panel;

    /** Field in which to enter the or mask bit pattern. */
    private final WNumericField orMaskField;

    /** Field in which to enter the and mask bit pattern. */
    private final WNumericField andMaskField;

    /** Selector for numeric base */
    private final RadixSelector radixSelector;

    /** Field in which to enter the address */
    private final WComponent<Integer> addressField;

    /** Selector for numeric type */
    private final TypeSelector typeSelector;

    /** Field in which to enter the slave ID */
    private final WComponent<Integer> slaveIdField;

    /**
     * Creates a new command panel.
     * 
     * @param frontend
     *            the frontend
     * @param settings
     *            the settings
     * @param statusBar
     *            status bar for messages
     * @param isTester
     *            {@code true} if working in tester mode
     */
    public Command22Panel(Frontend frontend, Settings settings,
            StatusBar statusBar, boolean isTester) {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;

        // Receives every control event, so outside code registers once rather than on each field.
        listeners = new ValueEventSource();

        panel = new GridBagPanel();
        panel.addTitle(Command22.typeName);

        final ValueListener listener;

        /* Slave ID */
        int slaveId = settings.getGeneral().getSlaveId().getValue();
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255,
                slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        panel.addComponent(slaveIdField);

        /* Address */
        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of register");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        panel.addComponent(addressField);

        /* Numeric type */
        typeSelector = new TypeSelector(true);
        panel.addComponent(typeSelector);

        /* Radix */
        radixSelector = new RadixSelector(false);
        // Starts in base 16, although setCommand(null) later resets the panel to base 10.
        radixSelector.setRadix(16);
        panel.addComponent(radixSelector);

        /* And Mask */
        andMaskField = new WNumericField(statusBar, "And Mask");
        // Both mask fields take their type and radix from the selectors at creation, so they match
        // before any listener is attached.
        andMaskField.setType(typeSelector.getValue());
        andMaskField.setRadix(radixSelector.getValue());
        andMaskField.setToolTipText("And Mask");
        andMaskField.setWidthChars(10);
        andMaskField.setMnemonic(KeyEvent.VK_M);
        panel.addComponent(andMaskField);

        /* Or Mask */
        orMaskField = new WNumericField(statusBar, "Or Mask");
        orMaskField.setType(typeSelector.getValue());
        orMaskField.setRadix(radixSelector.getValue());
        orMaskField.setToolTipText("Or Mask");
        orMaskField.setWidthChars(10);
        orMaskField.setMnemonic(KeyEvent.VK_O);
        panel.addComponent(orMaskField);

        /*
         * Register common listener to notify listeners of all changes from all
         * controls
         */
        listener = new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        slaveIdField.addValueListener(listener);
        typeSelector.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                // The mask fields are retyped only when the selection has settled. Events still in
                // progress are forwarded without touching the fields.
                if (event.isChanging() == false) {
                    Numeric.Type type = typeSelector.getValue();
                    andMaskField.setType(type);
                    orMaskField.setType(type);
                }
                listeners.fireValueChanged(event);
            }
        });
        radixSelector.addValueListener(new ValueListener() {

            @Override
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                // As with type, the mask fields switch base only on a settled change, so both
                // always show the same base.
                if (event.isChanging() == false) {
                    int radix = radixSelector.getValue();
                    andMaskField.setRadix(radix);
                    orMaskField.setRadix(radix);
                }
                listeners.fireValueChanged(event);
            }
        });
        addressField.addValueListener(listener);
        andMaskField.addValueListener(listener);
        orMaskField.addValueListener(listener);
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public String getTitle() {
        return Command22.typeName;
    }

    @Override
    public String getTag() {
        return Command22.tag;
    }

    @Override
    public String getName() {
        return "22 Mask Write Register";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling covers all six controls, so a disabled panel accepts no edits at all.
        slaveIdField.setEnabled(enabled);
        typeSelector.setEnabled(enabled);
        radixSelector.setEnabled(enabled);
        addressField.setEnabled(enabled);
        andMaskField.setEnabled(enabled);
        orMaskField.setEnabled(enabled);
    }

    @Override
    public void enableExpected(boolean enabled) {
        // Does nothing
    }

    @Override
    public void highlightErrors(boolean highlight) {
        // Does nothing
    }

    /**
     * Checks the controls in layout order and stops at the first invalid one, so only that field
     * reports its problem.
     */
    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        if (!slaveIdField.checkValue()) {
            return false;
        }
        if (!typeSelector.checkValue()) {
            return false;
        }
        if (!radixSelector.checkValue()) {
            return false;
        }
        if (!addressField.checkValue()) {
            return false;
        }
        if (!andMaskField.checkValue()) {
            return false;
        }
        if (!orMaskField.checkValue()) {
            return false;
        }
        return true;
    }

    @Override
    public void setSlaveId(int newSlaveId) {
        slaveIdField.setValue(newSlaveId);
    }

    @Override
    public void setCommand(Command cmd) {
        // A null command resets to int16, base 10, address 0 and zero masks, matching the XML
        // loader defaults. The slave ID is the exception and comes from settings.
        if (cmd == null) {
            // Create defaults
            int slaveId = settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(slaveId);
            addressField.setValue(0);
            Numeric.Type type = Numeric.Type.int16;
            typeSelector.setValue(type);
            // The mask fields get the new type and radix directly, before their values are set,
            // rather than waiting for selector events.
            andMaskField.setType(type);
            orMaskField.setType(type);
            radixSelector.setValue(10);
            andMaskField.setRadix(10);
            orMaskField.setRadix(10);
            // type.zero gives a zero value of the chosen type, so the fields start with a valid
            // all-clear mask.
            andMaskField.setValue(type.zero);
            orMaskField.setValue(type.zero);
        } else {
            // Any other Command type fails here with ClassCastException, so callers must pass only
            // Command22 instances or null.
            Command22 c = (Command22)cmd;
            slaveIdField.setValue(c.getSlaveId());
            addressField.setValue(c.getAddress());
            typeSelector.setValue(c.getType());
            andMaskField.setType(c.getType());
            orMaskField.setType(c.getType());
            radixSelector.setValue(c.getRadix());
            andMaskField.setRadix(c.getRadix());
            orMaskField.setRadix(c.getRadix());
            andMaskField.setValue(c.getAndMask());
            orMaskField.setValue(c.getOrMask());
        }
    }

    @Override
    public void setActualResults(Command.Result actualResults) {
        // A null result means nothing has been sent yet, so nothing is shown.
        if (actualResults == null) {
            return;
        }

        ModbusException ex = actualResults.getException();
        // Only errors reach the status bar; a successful send leaves it unchanged.
        if (ex != null) {
            statusBar.showException(ex);
        }
    }

    @Override
    public void expectActual() {
        // Does nothing
    }

    @Override
    public Command22 createCommand(String name, ModbusException exception) {
        // Only tester mode records the expected exception. Both branches pass the or mask before
        // the and mask, as the Command22 constructors expect.
        if (isTester) {
            return new Command22(name, slaveIdField.getValue(),
                    addressField.getValue(), typeSelector.getValue(),
                    radixSelector.getValue(), orMaskField.getValue(),
                    andMaskField.getValue(), exception);
        } else {
            return new Command22(name, slaveIdField.getValue(),
                    addressField.getValue(), typeSelector.getValue(),
                    radixSelector.getValue(), orMaskField.getValue(),
                    andMaskField.getValue());
        }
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
