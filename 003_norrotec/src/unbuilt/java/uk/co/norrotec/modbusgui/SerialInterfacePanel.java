/*
 * Builds the Serial settings sub-panel: editable combo boxes for port and speed, and radio-button
 * groups for parity, data bits, stop bits and RTS control, laid out in a GridBagPanel. Every
 * widget forwards its change events to the panel's own listeners. getValuesFromModel and
 * putValuesToModel copy between the widgets and a SerialSettings object, valuesChanged compares
 * the two, and checkValues validates the widgets before saving. The port selector is enabled only
 * while the backend is stopped, but the other fields stay editable, and once written to the model
 * SerialInterface's settings listener applies them to an open connection.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WEditableComboBox;
import uk.co.norrotec.gui.WRadioButtons;

public class SerialInterfacePanel implements SettingsSubPanel {

    /**
     * Only suggestions for the editable speed combo; the verifier below accepts any positive
     * integer typed in.
     */
    private static final String[] SPEED_NAMES = { "1200", "2400", "4800",
            "9600", "19200", "38400", "57600", "115200", "230400", "460800",
            "921600" };
    /**
     * Display names and stored values are parallel arrays matched by position, and the first value
     * of each is passed as the initial value.
     */
    private static final String[] PARITY_NAMES = { "None", "Odd", "Even" };
    private static final String[] PARITY_VALUES = { "none", "odd", "even" };
    private static final String[] DATA_BITS_NAMES = { "7", "8" };
    private static final Integer[] DATA_BITS_VALUES = { 7, 8 };
    private static final String[] STOP_BITS_NAMES = { "1", "2" };
    private static final Integer[] STOP_BITS_VALUES = { 1, 2 };
    private static final String[] RTS_NAMES = { "High", "Flow control",
            "RS485" };
    private static final String[] RTS_VALUES = { "high", "flow", "rs485" };

    private final Frontend frontend;
    private WEditableComboBox portSelector;
    private WEditableComboBox speedSelector;
    private WComponent<String> paritySelector;
    private WComponent<Integer> databitsSelector;
    private WComponent<Integer> stopbitsSelector;
    private WComponent<String> rtsSelector;
    private final StatusBar statusBar;
    private GridBagPanel panel;
    private final ValueEventSource listeners;

    public SerialInterfacePanel(Frontend frontend, StatusBar statusBar) {
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.statusBar = statusBar;
        listeners = new ValueEventSource();
        panel = new GridBagPanel();
        // Re-fires each widget's change event through listeners, so code listening to the panel
        // hears about a change in any field.
        ValueListener forwarder = new ValueListener() {
            @Override
            public void valueChanged(ValueEvent ev) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(ev);
            }
        };

        //
        // Serial port
        //

        portSelector = new WEditableComboBox(statusBar, "Port");
        portSelector.setWidthChars(6);
        portSelector.setToolTipText("Name of serial port");
        portSelector.setMnemonic('P');
        portSelector.addValueListener(forwarder);
        // Refresh the port names each time the popup is opened
        portSelector.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                // Names come from SerialInterface.getPortNames, which gives null when serial
                // connections are unavailable.
                portSelector.setItems(SerialInterface.getPortNames());
            }
        });
        panel.addComponent(portSelector);

        //
        // Speed, parity, data bits and stop bits
        //

        speedSelector = new WEditableComboBox(statusBar, "Speed");
        speedSelector.setItems(SPEED_NAMES);
        // Wide enough for 10-digit number
        speedSelector.setWidthChars(10);
        speedSelector.setAlignment(SwingConstants.RIGHT);
        speedSelector.setToolTipText("Speed in bits/second");
        speedSelector.setMnemonic('S');
        speedSelector.addValueListener(forwarder);
        // Any text is accepted while it is still being edited. On commit it must parse as an int
        // greater than 0: "9600" passes, but "0", "-12", "fast" or a number beyond int range shows
        // the error and returns null.
        speedSelector.setVerifier(new Verifier() {
            @Override
            public String verify(String value, boolean changing) {
                if (changing) {
                    statusBar.clear();
                    return value;
                }
                try {
                    if (Integer.parseInt(value) > 0) {
                        statusBar.clear();
                        return value;
                    }
                } catch (NumberFormatException e) {
                }
                statusBar.showError("Speed: Must be a positive integer");
                return null;
            }
        });
        panel.addComponent(speedSelector);
        paritySelector = new WRadioButtons<String>("Parity", PARITY_VALUES,
                PARITY_NAMES, PARITY_VALUES[0], false);
        paritySelector.setToolTipText("Parity");
        paritySelector.setMnemonic('Y');
        paritySelector.addValueListener(forwarder);
        panel.addComponent(paritySelector);
        databitsSelector = new WRadioButtons<Integer>("Data Bits",
                DATA_BITS_VALUES, DATA_BITS_NAMES, DATA_BITS_VALUES[0], false);
        databitsSelector.setToolTipText("Number of data bits");
        databitsSelector.setMnemonic('D');
        databitsSelector.addValueListener(forwarder);
        panel.addComponent(databitsSelector);
        stopbitsSelector = new WRadioButtons<Integer>("Stop Bits",
                STOP_BITS_VALUES, STOP_BITS_NAMES, STOP_BITS_VALUES[0], false);
        stopbitsSelector.setToolTipText("Number of stop bits");
        stopbitsSelector.setMnemonic('O');
        stopbitsSelector.addValueListener(forwarder);
        panel.addComponent(stopbitsSelector);

        //
        // RTS control
        //

        rtsSelector = new WRadioButtons<String>("RTS Control", RTS_VALUES,
                RTS_NAMES, RTS_VALUES[0], false);
        rtsSelector.setToolTipText("What to do with RTS control line");
        // These three tooltips line up by position with the three RTS options; the previous call
        // gives the group its own tooltip.
        rtsSelector.setToolTipText(new String[] {
                "Leave high - OK for most purposes",
                "Use for RTS/CTS hardware handshaking",
                "Use for RS485 converter control" });
        rtsSelector.setMnemonic('C');
        rtsSelector.addValueListener(forwarder);
        panel.addComponent(rtsSelector);

        //
        // Filler
        //

        panel.addFiller();

        //
        // Border
        //

        panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public boolean checkValues() {
        // An empty port is reported with help id I119 and ends the check; SerialInterface.open
        // throws the same id and message for an empty port name.
        if (!portSelector.checkValue() || portSelector.getValue().equals("")) {
            statusBar.showError("I119", "No serial port specified");
            return false;
        }
        // The remaining checks run in order and stop at the first widget that fails.
        return portSelector.checkValue() && speedSelector.checkValue()
                && paritySelector.checkValue() && databitsSelector.checkValue()
                && stopbitsSelector.checkValue() && rtsSelector.checkValue();
    }

    /**
     * Gives 0 when the speed text is not an integer, so in valuesChanged such text differs from
     * any positive model speed.
     */
    private int getSpeed() {
        try {
            return Integer.parseInt(speedSelector.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void getValuesFromModel(Object modelObj) {
        SerialSettings model = (SerialSettings) modelObj;
        portSelector.setValue(model.getPortName());
        speedSelector.setValue("" + model.getSpeed());
        paritySelector.setValue(model.getParity());
        databitsSelector.setValue(model.getDataBits());
        stopbitsSelector.setValue(model.getStopBits());
        rtsSelector.setValue(model.getRts());
    }

    @Override
    public void putValuesToModel(Object modelObj) {
        SerialSettings model = (SerialSettings) modelObj;
        model.setPortName(portSelector.getValue());
        model.setSpeed(getSpeed());
        model.setParity(paritySelector.getValue());
        model.setDataBits(databitsSelector.getValue().intValue());
        model.setStopBits(stopbitsSelector.getValue().intValue());
        model.setRts(rtsSelector.getValue());
        // Listeners fire once, after every field is set, so SerialInterface reapplies the complete
        // parameter set to an open connection in a single pass.
        model.fireValueChanged();
    }

    @Override
    public boolean valuesChanged(Object modelObj) {
        SerialSettings model = (SerialSettings) modelObj;
        // checkValue runs on the two editable combos only for its effect; the results are ignored.
        portSelector.checkValue();
        speedSelector.checkValue();
        // True as soon as any field differs from the model; data bits and stop bits are compared
        // as ints.
        return portSelector.valueChanged(model.getPortName())
                || model.getSpeed() != getSpeed()
                || !model.getParity().equals(paritySelector.getValue())
                || model.getDataBits() != databitsSelector.getValue().intValue()
                || model.getStopBits() != stopbitsSelector.getValue().intValue()
                || !model.getRts().equals(rtsSelector.getValue());
    }

    @Override
    public String getName() {
        return "Serial";
    }

    @Override
    public void setEnabled(boolean enable, BackendState state) {
        Event.checkIsEventDispatchThread();
        // The port can change only while the backend is stopped; the other fields stay editable
        // and reach an open connection through SerialInterface's settings listener.
        portSelector.setEnabled(enable && state.isStopped);
        speedSelector.setEnabled(enable);
        paritySelector.setEnabled(enable);
        databitsSelector.setEnabled(enable);
        stopbitsSelector.setEnabled(enable);
        rtsSelector.setEnabled(enable);
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public String getTag() {
        return "serial";
    }

    public String getPort() {
        return portSelector.getValue();
    }
}
