/*
 * Describes the serial connection type. It builds a six-item form for port, speed, parity, data
 * bits, stop bits and RTS control, plus a matching record of default values that getSettings
 * returns. getDescriptor hands out the form. setState enables or disables each form item from the
 * connection and edit-mode state. Opening returns a new IdleConnection, and closing does nothing.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

public final class SerialConnectionType extends ConnectionType {
    private uk.co.norrotec.ui.FieldForm settings;
    /**
     * The choices offered for the port. The first entry also seeds the port value.
     */
    private String[] portNames = { "COM1", "COM2" };
    private uk.co.norrotec.ui.OptionItem portOption;
    private uk.co.norrotec.ui.OptionItem speedOption;
    private uk.co.norrotec.ui.OptionItem parityOption;
    private uk.co.norrotec.ui.OptionItem dataBitsOption;
    private uk.co.norrotec.ui.OptionItem stopBitsOption;
    private uk.co.norrotec.ui.OptionItem rtsOption;
    private Object data;
    

    public SerialConnectionType(ModbusGuiHost guiHost) {
        super(guiHost);

        // Initialise the fields
        uk.co.norrotec.value.StringValue portValue = new uk.co.norrotec.value.StringValue(portNames[0]);
        portOption = new uk.co.norrotec.ui.OptionItem("Port", "Name of serial port", portNames);
        portOption.setMnemonic(KeyEvent.VK_P);
        // Only the port item is made editable. Its value is held as a StringValue rather than an
        // OptionValue, matching the StringData class given for it below.
        portOption.setEditable(true);

        String[] baudRates = new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"};
        // Each OptionValue gets its choice list and a default: 9600 here, then None for parity, 8
        // data bits and High for RTS.
        uk.co.norrotec.value.OptionValue speedValue = new uk.co.norrotec.value.OptionValue(baudRates, "9600");
        speedOption = new uk.co.norrotec.ui.OptionItem("Speed", "Speed in bits/second", baudRates);
        speedOption.setMnemonic(KeyEvent.VK_S);

        String[] parityNames = new String[] {"None", "Odd", "Even"};
        uk.co.norrotec.value.OptionValue parityValue = new uk.co.norrotec.value.OptionValue(parityNames, "None");
        parityOption = new uk.co.norrotec.ui.OptionItem("Parity", "Parity", parityNames);
        parityOption.setMnemonic(KeyEvent.VK_A);

        String[] dataBitValues = new String[] {"7", "8"};
        uk.co.norrotec.value.OptionValue dataBitsValue = new uk.co.norrotec.value.OptionValue(dataBitValues, "8");
        dataBitsOption = new uk.co.norrotec.ui.OptionItem("Data Bits", "Number of data bits", dataBitValues);
        dataBitsOption.setMnemonic(KeyEvent.VK_D);
        
        String[] stopBitValues = new String[] {"1", "2"};
        uk.co.norrotec.value.OptionValue stopBitsValue = new uk.co.norrotec.value.OptionValue(stopBitValues);
        stopBitsOption = new uk.co.norrotec.ui.OptionItem("Stop Bits", "Number of stop bits", stopBitValues);
        stopBitsOption.setMnemonic(KeyEvent.VK_O);

        String[] rtsControls = new String[] {"High", "Flow control", "RS485"};
        uk.co.norrotec.value.OptionValue rtsValue = new uk.co.norrotec.value.OptionValue(rtsControls, "High");
        rtsOption = new uk.co.norrotec.ui.OptionItem("RTS Control", "What to do with RTS control line",
                new String[] {"High", "Flow Control", "RS485"});
        rtsOption.setMnemonic(KeyEvent.VK_R);
        
        // These names key both the record and the form. The classes and form items below are
        // matched to them by position, so all three lists and the put calls must stay aligned.
        String[] names =
            { "port", "speed", "parity", "databits", "stopbits", "rts" };
        // The port is the only string field. The other five are option fields.
        Class[] classes =
          { uk.co.norrotec.data.StringData.class,
            uk.co.norrotec.data.OptionData.class,
            uk.co.norrotec.data.OptionData.class,
            uk.co.norrotec.data.OptionData.class,
            uk.co.norrotec.data.OptionData.class,
            uk.co.norrotec.data.OptionData.class };
        uk.co.norrotec.value.RecordValue recordValue =
            new uk.co.norrotec.value.RecordValue(names, classes);
        recordValue.put("port", portValue);
        recordValue.put("speed", speedValue);
        recordValue.put("parity", parityValue);
        recordValue.put("databits", dataBitsValue);
        recordValue.put("stopbits", stopBitsValue);
        recordValue.put("rts", rtsValue);
        settings =
            new uk.co.norrotec.ui.FieldForm(names, new uk.co.norrotec.ui.FormItem[] {
                portOption, speedOption, parityOption, dataBitsOption,
                stopBitsOption, rtsOption });
        settings.setTitle("Serial");
        settings.setLabel("Serial");
        data = recordValue;
    }

    // Return the settings
    public final Object getSettings() {
        return data;
    }
    
    // Return the descriptor to use to display the settings 
    public final uk.co.norrotec.ui.FormItem getDescriptor() {
        return settings;
    }

    // Name of this connection type
    public final String getTypeName() {
        return "serial";
    }

    public final uk.co.norrotec.connection.Connection openConnection() {
        // Returns a fresh IdleConnection on each call.
        return new uk.co.norrotec.connection.IdleConnection();
    }

    public final void close() {
        // Nothing special to do
    }

    // Set the enabled state of the components
    public final void setState(boolean connected, boolean editMode) {
        // The superclass runs first. The active flag read below is inherited from ConnectionType.
        super.setState(connected, editMode);
        uk.co.norrotec.ui.FormItem item = portOption;
        // The port is also disabled in edit mode, while the other five items follow only active
        // and connected. With active and connected true and editMode true, the port is disabled
        // but speed stays enabled.
        item.setEnabled(active && connected && !editMode);
        item = speedOption;
        item.setEnabled(active && connected);
        item = parityOption;
        item.setEnabled(active && connected);
        item = dataBitsOption;
        item.setEnabled(active && connected);
        item = stopBitsOption;
        item.setEnabled(active && connected);
        item = rtsOption;
        item.setEnabled(active && connected);
    }

}
