/*
 * Holds the Modbus address-mapping settings: a base and a size for each of the four address
 * spaces, plus a byte-swap flag, all shown through one nested form. Two records of the same shape
 * are kept. mappingData is handed out by getData and read by applyMapping, and mappingRecord backs
 * the settings dialog. applyMapping turns mappingData into an AddressMap, pushes it to the
 * register editor panel and then brings mappingRecord into line with it. setState lets the mapping
 * be edited only while the panel is enabled and active and Modbus is stopped.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;

import uk.co.norrotec.data.BooleanData;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.IntData;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.ui.BooleanItem;
import uk.co.norrotec.ui.HelpBrowser;
import uk.co.norrotec.ui.FieldForm;
import uk.co.norrotec.ui.FormItem;
import uk.co.norrotec.ui.SettingsDialog;
import uk.co.norrotec.value.BooleanValue;
import uk.co.norrotec.value.BoundedInt;
import uk.co.norrotec.value.RecordValue;

/**
 * The Address Mapping settings
 */

public final class AddressMapping extends StateAwarePanel {
    /**
     * Record returned by getData and read by applyMapping; its layout matches mappingRecord field
     * for field.
     */
    RecordValue mappingData;
    /**
     * Record the settings dialog edits; applyMapping and onOk bring it into line with mappingData.
     */
    RecordValue mappingRecord;
    FieldForm mappingGroup;

    /**
     * Null until the first getDialog call and reused after that, which is why setState and
     * applyMapping check it.
     */
    private AddressMappingDialog dialog;
    /**
     * Register editor panel that receives each AddressMap built by applyMapping.
     */
    private RegisterEditorPanel modbusSlave;
    ModbusGuiHost app;

    public AddressMapping(ModbusGuiHost app, RegisterEditorPanel model) {
        this.app = app;
        modbusSlave = model;

        // Each name carries U+0332 after its first letter, so that letter shows underlined and
        // matches the key passed as the mnemonic.
        FormItem hr = AddressMapping.createRegisterGroup("H\u0332olding Register",
                                                         KeyEvent.VK_H);
        FormItem ir = AddressMapping.createRegisterGroup("I\u0332nput Register",
                                                         KeyEvent.VK_I);
        FormItem c = AddressMapping.createRegisterGroup("C\u0332oil", KeyEvent.VK_C);
        FormItem di = AddressMapping.createRegisterGroup("D\u0332iscrete Input",
                                                         KeyEvent.VK_D);

        FormItem bs = new BooleanItem();
        bs.setLabel("Swap Bytes for Coils/Discrete Inputs");
        bs.setCaption("<html>Swap bytes for Coils/Discrete Inputs (checked)"
                      + "<br>or don't swap (unchecked)</html>");
        bs.setMnemonic(KeyEvent.VK_S);

        // Keys and items pair by position, and the keys must match the field names used by
        // createMappingData and buildModbusConfig.
        FieldForm group =
            new FieldForm(new String[] {"holding_register", "input_register",
                              "coil", "discrete_input", "byte_swap"},
                          new FormItem[] {hr, ir, c, di, bs});
        group.setTitle("Address Mapping");
        group.setLabel("Address Mapping");
        mappingGroup = group;

        // Two records are built separately with identical defaults, so they are distinct objects
        // from the start.
        mappingData = createMappingData();
        mappingRecord = createMappingData();
        dialog = null;
    }

    public Object getData() {
        return mappingData;
    }

    public FormItem getDescriptor() {
        return mappingGroup;
    }

    /**
     * Builds a base/size sub-form for one address space. The accelerator is set on the base field
     * as its mnemonic, with no character of its label underlined.
     */
    private static FieldForm createRegisterGroup(String name, int accelerator) {
        // The sub-form keys base and size match the record fields built by createRegisterData.
        FormItem base =
            new FormItem("Base Address", "Base address of " + name
                                             + " address space");
        FormItem size =
            new FormItem("Number of Addresses",
                         "Number of addresses in " + name + " address space");
        FieldForm group =
            new FieldForm(new String[] {"base", "size"}, new FormItem[] {base, size});
        group.setCaption(name);
        group.setLabel(name);

        base.setMnemonicNotUnderlined(accelerator, false);
        
        return group;
    }

    /**
     * Base starts at 0 within 0..Integer.MAX_VALUE. Size starts at the given value within
     * 0..65536, the number of addresses a 16-bit address can reach.
     */
    private static RecordValue createRegisterData(int base, int size) {
        RecordValue record =
            new RecordValue(new String[] {"base", "size"},
                            new Class[] {IntData.class, IntData.class});
        record.put("base", new BoundedInt(0, Integer.MAX_VALUE, 0));
        record.put("size", new BoundedInt(0, 65536, size));
        return record;
    }

    /**
     * Defaults: holding and input registers span 65536 addresses each, coils and discrete inputs
     * have size 0, and byte swap starts on.
     */
    private RecordValue createMappingData() {
        String[] names =
                new String[] {"holding_register", "input_register", "coil",
                              "discrete_input", "byte_swap"};
        Class[] classes =
                new Class[] {RecordData.class, RecordData.class, RecordData.class,
                             RecordData.class, BooleanData.class};
        RecordValue mapping = new RecordValue(names, classes);
        mapping.put("holding_register", createRegisterData(0, 65536));
        mapping.put("input_register", createRegisterData(0, 65536));
        mapping.put("coil", createRegisterData(0, 0));
        mapping.put("discrete_input", createRegisterData(0, 0));
        mapping.put("byte_swap", new BooleanValue(true));
        return mapping;
    }

    /**
     * Copies the base and size of each space, and then the swap flag, into a new AddressMap. Each
     * cast assumes the layout built by createMappingData; a field of another type fails with
     * ClassCastException.
     */
    private static AddressMap buildModbusConfig(RecordValue mapping) throws DataException {
        AddressMap config = new AddressMap();
        RecordData hr = (RecordData) mapping.getField("holding_register");
        AddressMap.Map hrMap = config.getHoldingRegisterMap();
        hrMap.setBase(((IntData) hr.getField("base")).getValue());
        hrMap.setSize(((IntData) hr.getField("size")).getValue());
        RecordData ir = (RecordData) mapping.getField("input_register");
        AddressMap.Map irMap = config.getInputRegisterMap();
        irMap.setBase(((IntData) ir.getField("base")).getValue());
        irMap.setSize(((IntData) ir.getField("size")).getValue());
        RecordData c = (RecordData) mapping.getField("coil");
        AddressMap.Map cMap = config.getCoilMap();
        cMap.setBase(((IntData) c.getField("base")).getValue());
        cMap.setSize(((IntData) c.getField("size")).getValue());
        RecordData di = (RecordData) mapping.getField("discrete_input");
        AddressMap.Map diMap = config.getDiscreteInputMap();
        diMap.setBase(((IntData) di.getField("base")).getValue());
        diMap.setSize(((IntData) di.getField("size")).getValue());
        config.setByteSwap(((BooleanData) mapping.getField("byte_swap")).getValue());
        return config;
    }

    /**
     * The dialog's OK listener gets this object and reaches its state through the package
     * accessors below.
     */
    public SettingsDialog getDialog(JFrame parent, HelpBrowser actions) {
        // Created lazily because it needs the parent frame and help browser that only callers of
        // this method supply.
        if (dialog == null) {
            dialog =
                new AddressMappingDialog(this, parent, actions,
                                         new ApplyAddressMapListener(this));
        }
        return dialog;
    }

    @Override
    public void setState(boolean active, boolean modbusRunning) {
        super.setState(active, modbusRunning);

        // The form and the OK button are usable only when the panel is enabled, active and Modbus
        // is stopped. The OK button is updated only once the dialog exists.
        mappingGroup.setEnabled(enabled && active && ! modbusRunning, true);
        if (dialog != null) {
            dialog.okButton.setEnabled(enabled && active && ! modbusRunning);
        }
    }

    /**
     * The map is pushed to the register editor panel before mappingRecord is brought into line and
     * the dialog is applied. A DataException while building the map therefore leaves the panel,
     * mappingRecord and the dialog untouched.
     */
    public void applyMapping() {
        try {
            AddressMap config = buildModbusConfig(mappingData);
            modbusSlave.applyAddressMap(config);
            mappingRecord.write(mappingData);
            if (dialog != null) {
                dialog.apply();
            }
        } catch (DataException e) {
        }
    }

    // Package-level accessors for the OK button's listener.

    static AddressMappingDialog dialogOf(AddressMapping mapping) {
        return mapping.dialog;
    }

    static RegisterEditorPanel slaveOf(AddressMapping mapping) {
        return mapping.modbusSlave;
    }

    static RecordValue registerDataOf(AddressMapping mapping) {
        return mapping.mappingRecord;
    }

    static RecordValue mappingDataOf(AddressMapping mapping) {
        return mapping.mappingData;
    }

    /**
     * The mapping argument is not read; only the given record is used.
     */
    static AddressMap buildConfigOf(AddressMapping mapping, RecordValue record)
            throws DataException {
        return buildModbusConfig(record);
    }
}
