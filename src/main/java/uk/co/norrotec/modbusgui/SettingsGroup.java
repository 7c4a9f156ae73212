/*
 * Gathers the general, big-value, address-mapping, polling and slave-interface settings panels
 * into one Settings form and one matching record, keyed by the same names. setState passes the
 * state down to each child panel, with active narrowed by this group's own enabled flag.
 * reloadValues sends the big-value settings again and then re-applies the address map.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.value.RecordValue;

/**
 * The Settings group
 */

public final class SettingsGroup extends StateAwarePanel {
    private RecordValue settingsData;

    private GeneralPanel generalPanel;
    private PollingSettings masterPanel;
    private BigValuesPanel bigValuesPanel;
    private AddressMapping addressPanel;
    private InterfacePanel slaveInterfacePanel;
    private InterfacePanel masterInterfacePanel;
    private FieldForm settingsGroup;

    /**
     * model is the register editor panel given to both the address-mapping and big-value panels.
     */
    public SettingsGroup(ModbusGuiHost app, RegisterEditorPanel model) {

        generalPanel = new GeneralPanel(app);
        masterPanel = new PollingSettings(app);
        addressPanel = new AddressMapping(app, model);
        bigValuesPanel = new BigValuesPanel(app, model);
        slaveInterfacePanel =
            new InterfacePanel(app, "slaveinterface", false);
        masterInterfacePanel = null;

        // names, classes and the form items pair by position, and the record keys below reuse the
        // same names.
        String[] names =
            new String[] {"general", "bigvalues", "address", "master",
                          "slaveinterface"};
        Class[] classes =
            new Class[] {RecordData.class, RecordData.class, RecordData.class,
                         RecordData.class, RecordData.class};

        settingsGroup = new FieldForm(names, new FormItem[] {
                                                      generalPanel.getDescriptor(),
                                                      bigValuesPanel.getDescriptor(),
                                                      addressPanel.getDescriptor(),
                                                      masterPanel.getDescriptor(),
                                                      slaveInterfacePanel.getDescriptor()});

        settingsData = new RecordValue(names, classes);
        // Each key holds the settings object that the matching child panel returns, so getData
        // exposes all of them in one record.
        settingsData.put("general", generalPanel.getSettings());
        settingsData.put("bigvalues", bigValuesPanel.getValues());
        settingsData.put("address", addressPanel.getData());
        settingsData.put("master", masterPanel.getSettings());
        settingsData.put("slaveinterface", slaveInterfacePanel.getSettings());
        if (masterInterfacePanel != null)
            settingsData.put("masterinterface",
                             masterInterfacePanel.getSettings());

        settingsGroup.setCaption("Settings");
        settingsGroup.setLabel("Settings");
    }

    public Object getData() {
        return settingsData;
    }

    @Override
    public FormItem getDescriptor() {
        return settingsGroup;
    }


    public GeneralPanel getGeneralPanel() {
        return generalPanel;
    }

    public PollingSettings getMasterPanel() {
        return masterPanel;
    }

    public BigValuesPanel getBigValuesPanel() {
        return bigValuesPanel;
    }

    public AddressMapping getAddressPanel() {
        return addressPanel;
    }

    public InterfacePanel getSlaveInterfacePanel() {
        return slaveInterfacePanel;
    }

    @Override
    public void setState(boolean active, boolean modbusRunning) {
        super.setState(active, modbusRunning);

        // Narrowed here so every child sees active false whenever this group is disabled.
        active = active && enabled;

        generalPanel.setState(active, modbusRunning);
        bigValuesPanel.setState(active, modbusRunning);
        addressPanel.setState(active, modbusRunning);
        masterPanel.setState(active, modbusRunning);
        slaveInterfacePanel.setState(active, modbusRunning);

        if (masterInterfacePanel != null)
            masterInterfacePanel.setState(active, modbusRunning);
    }

    public void reloadValues() {
        // Big-value settings are sent first, then applyMapping pushes the address map to the
        // register editor panel.
        bigValuesPanel.sendSettings();
        addressPanel.applyMapping();
    }
}
