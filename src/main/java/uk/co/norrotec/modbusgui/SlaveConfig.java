/*
 * Top of the slave configuration. It builds the register editor panel and the settings group that
 * works on it, and joins their data in one record under the keys settings and registers. setState
 * cascades to both, narrowed by this panel's enabled flag. It has no form of its own, so
 * getDescriptor returns null.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.value.RecordValue;

public final class SlaveConfig extends StateAwarePanel {
    private RecordValue rootData;

    private SettingsGroup settingsPanel;
    private RegisterEditorPanel registersPanel;

    public SlaveConfig(ModbusGuiHost app) {

        // Built first because SettingsGroup takes it as a constructor argument.
        registersPanel = new RegisterEditorPanel(app);
        settingsPanel = new SettingsGroup(app, registersPanel);

        String[] names = new String[] {"settings", "registers"};
        Class[] classes = new Class[] {RecordData.class, ArrayData.class};

        rootData = new RecordValue(names, classes);
        rootData.put("settings", settingsPanel.getData());
        rootData.put("registers", registersPanel.getValue());
    }

    public Object getData() {
        return rootData;
    }

    public SettingsGroup getSettingsPanel() {
        return settingsPanel;
    }

    public RegisterEditorPanel getRegistersPanel() {
        return registersPanel;
    }

    @Override
    public void setState(boolean active, boolean modbusRunning) {
        super.setState(active, modbusRunning);

        // Children see active false whenever this panel is disabled.
        active = active && enabled;

        settingsPanel.setState(active, modbusRunning);
        registersPanel.setState(active, modbusRunning);
    }

    public void reloadSettings() {
        settingsPanel.reloadValues();
    }

    @Override
    public FormItem getDescriptor() {
        return null;
    }
}
