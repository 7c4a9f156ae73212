/*
 * Builds the serial settings form: port, speed, parity, data bits, stop bits and RTS control, laid
 * out in one GridBagPanel. Every field reports edits through one shared listener, which re-fires
 * them to this panel's own listeners. getValuesFromModel fills the fields from a SerialSettings,
 * checkValues validates them, haveValuesChanged compares them with the settings, and
 * putValuesToModel writes them back and fires a single change event. setEnabled keeps the port
 * field locked unless the backend is stopped.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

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
import uk.co.norrotec.io.SerialConnection;

/**
 * GUI settings panel to edit serial-connection settings.
 */
public class SerialInterfacePanel implements SettingsSubPanel {
    /**
     * Offered speeds; the field is editable, so other positive values can be typed in.
     */
    private static final String[] SPEED_NAMES = { 
        "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400",
        "460800", "921600"
    };
    /**
     * Each NAMES array is the label shown and the matching VALUES array, by index, is what is
     * stored in SerialSettings.
     */
    private static final String[] PARITY_NAMES = { "None", "Odd", "Even" };
    /**
     * Same strings as the parity tags SerialSettings accepts when loading XML.
     */
    private static final String[] PARITY_VALUES = { "none", "odd", "even" };
    private static final String[] DATA_BITS_NAMES = { "7", "8" };
    private static final Integer[] DATA_BITS_VALUES = { 7, 8 };
    private static final String[] STOP_BITS_NAMES = { "1", "2" };
    private static final Integer[] STOP_BITS_VALUES = { 1, 2 };
    private static final String[] RTS_NAMES = { "High", "Flow control", "RS485" };
    /**
     * Same strings as the RTS tags SerialSettings accepts when loading XML.
     */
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
        super();
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.statusBar = statusBar;
        listeners = new ValueEventSource();
        panel = new GridBagPanel();
        
        // One listener shared by all six fields, so any edit reaches this panel's listeners as the
        // same kind of event.
        ValueListener valueListener = new ValueListener() {
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };
        
        portSelector = new WEditableComboBox(statusBar, "Port");
        portSelector.setWidthChars(6);
        portSelector.setToolTipText("Name of serial port");
        portSelector.setMnemonic(KeyEvent.VK_P);
        portSelector.addValueListener(valueListener);
        // The port list is fetched anew each time the drop-down opens, so ports attached later
        // appear; null is passed when serial support is not available.
        portSelector.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                portSelector.setItems(
                    SerialConnection.isAvailable()
                    ? SerialConnection.getPortNames()
                    : null);
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        panel.addComponent(portSelector);
        
        speedSelector = new WEditableComboBox(statusBar, "Speed");
        speedSelector.setItems(SPEED_NAMES);
        speedSelector.setWidthChars(10);
        speedSelector.setAlignment(SwingConstants.RIGHT);
        speedSelector.setToolTipText("Speed in bits/second");
        speedSelector.setMnemonic(KeyEvent.VK_S);
        speedSelector.addValueListener(valueListener);
        speedSelector.setVerifier(new Verifier() {
            public String verify(String input, boolean stillEditing) {
                // While editing any text is accepted and the error is cleared; getSpeed later turns
                // non-numeric text into 0.
                if (stillEditing) {
                    statusBar.clear();
                    return input;
                }
                // Once editing ends, the text must parse as an integer above zero: "9600" is
                // accepted, while "0" and "fast" both show the error and yield null.
                try {
                    if (Integer.parseInt(input) > 0) {
                        statusBar.clear();
                        return input;
                    }
                }
                catch (NumberFormatException ex) {
                }
                statusBar.showError("Speed: Must be a positive integer");
                return null;
            }
        });
        panel.addComponent(speedSelector);
        
        // Each radio group starts on the first entry of its VALUES array: parity none, 7 data
        // bits, 1 stop bit, RTS high.
        paritySelector = new WRadioButtons<String>("Parity", PARITY_VALUES, PARITY_NAMES, PARITY_VALUES[0], false);
        paritySelector.setToolTipText("Parity");
        paritySelector.setMnemonic(KeyEvent.VK_Y);
        paritySelector.addValueListener(valueListener);
        panel.addComponent(paritySelector);

        databitsSelector = new WRadioButtons<Integer>("Data Bits", DATA_BITS_VALUES, DATA_BITS_NAMES, DATA_BITS_VALUES[0], false);
        databitsSelector.setToolTipText("Number of data bits");
        databitsSelector.setMnemonic(KeyEvent.VK_D);
        databitsSelector.addValueListener(valueListener);
        panel.addComponent(databitsSelector);

        stopbitsSelector = new WRadioButtons<Integer>("Stop Bits", STOP_BITS_VALUES, STOP_BITS_NAMES, STOP_BITS_VALUES[0], false);
        stopbitsSelector.setToolTipText("Number of stop bits");
        stopbitsSelector.setMnemonic(KeyEvent.VK_O);
        stopbitsSelector.addValueListener(valueListener);
        panel.addComponent(stopbitsSelector);

        rtsSelector = new WRadioButtons<String>("RTS Control", RTS_VALUES, RTS_NAMES, RTS_VALUES[0], false);
        rtsSelector.setToolTipText("What to do with RTS control line");
        // One tooltip per button, in the same order as RTS_VALUES.
        rtsSelector.setToolTipText(new String[]{
          "Leave high - OK for most purposes",
          "Use for RTS/CTS hardware handshaking",
          "Use for RS485 converter control"});
        rtsSelector.setMnemonic(KeyEvent.VK_C);
        rtsSelector.addValueListener(valueListener);
        panel.addComponent(rtsSelector);
        
        panel.addFiller();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
    }
    
    public JPanel getPanel() {
        return panel;
    }
    
    public boolean checkValues() {
        // An empty port is reported with help id I119, the same message
        // SerialSettings.createConnection gives.
        if (!portSelector.checkValue() || portSelector.getValue().equals("")) {
            statusBar.showError("I119", "No serial port specified");
            return false;
        }
        // Then every field must pass its own check; failing fields report their own errors.
        if (!portSelector.checkValue()
            || !speedSelector.checkValue()
            || !paritySelector.checkValue()
            || !databitsSelector.checkValue()
            || !stopbitsSelector.checkValue()
            || !rtsSelector.checkValue()) {
            return false;
        }
        return true;
    }
    
    private int getSpeed() {
        try {
            // Non-numeric or overflowing text such as "99999999999" gives 0.
            return Integer.parseInt(speedSelector.getValue());
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }
    
    public void getValuesFromModel(Object model) {
        // The model must be a SerialSettings, otherwise the cast throws.
        SerialSettings serialSettings = (SerialSettings)model;
        portSelector.setValue(serialSettings.getPortName());
        // Speed is held as text in the editable combo box, so the int is turned into a string.
        speedSelector.setValue("" + serialSettings.getSpeed());
        paritySelector.setValue(serialSettings.getParity());
        databitsSelector.setValue(serialSettings.getDataBits());
        stopbitsSelector.setValue(serialSettings.getStopBits());
        rtsSelector.setValue(serialSettings.getRts());
    }
    
    public void putValuesToModel(Object model) {
        SerialSettings serialSettings = (SerialSettings)model;
        serialSettings.setPortName(portSelector.getValue());
        serialSettings.setSpeed(getSpeed());
        serialSettings.setParity(paritySelector.getValue());
        serialSettings.setDataBits(databitsSelector.getValue());
        serialSettings.setStopBits(stopbitsSelector.getValue());
        serialSettings.setRts(rtsSelector.getValue());
        // Fired once after all six fields are stored, so listeners see a consistent set of
        // settings.
        serialSettings.fireValueChanged();
    }

    public boolean haveValuesChanged(Object model) {
        // True if any of the six fields differs from the settings; speed is compared in its text
        // form.
        boolean changed = false;
        SerialSettings serialSettings = (SerialSettings)model;
        if (portSelector.hasValueChanged(serialSettings.getPortName()))
            changed = true;
        if (speedSelector.hasValueChanged("" + serialSettings.getSpeed()))
            changed = true;
        if (paritySelector.hasValueChanged(serialSettings.getParity()))
            changed = true;
        if (databitsSelector.hasValueChanged(serialSettings.getDataBits()))
            changed = true;
        if (stopbitsSelector.hasValueChanged(serialSettings.getStopBits()))
            changed = true;
        if (rtsSelector.hasValueChanged(serialSettings.getRts()))
            changed = true;
        return changed;
    }

    public String getName() {
        return "Serial";
    }
    
    public void setEnabled(boolean enabled, BackendState backendState) {
        Event.checkIsEventDispatchThread();
        // The port can only be changed while the backend is stopped; the other fields follow the
        // enabled flag alone.
        portSelector.setEnabled(enabled && backendState.isStopped);
        speedSelector.setEnabled(enabled);
        paritySelector.setEnabled(enabled);
        databitsSelector.setEnabled(enabled);
        stopbitsSelector.setEnabled(enabled);
        rtsSelector.setEnabled(enabled);
    }

    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

    public String getTag() {
        // Same tag as SerialSettings.getTag.
        return "serial";
    }
    
    public String getPort() {
        return portSelector.getValue();
    }

}
