/*
 * Builds the window for Modbus function 3, reading holding registers of a chosen type into a value
 * table. canSend caps the count by the type's byte size before anything is sent. sendRequest then
 * builds a DataRegisterMap over the table's addresses and values, using the session's current
 * big-value settings, and asks the register master to read. The table is refreshed on success and
 * after a ModbusException, and disposing the window detaches the table model.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;

public final class ReadHoldingRegistersFrame extends FunctionWindow {
    private ValuesTableModel valuesModel;
    private TablePanel valuesPanel;
    
    public ReadHoldingRegistersFrame(ModbusGuiHost guiHost,
            SlaveConfig slave, ModbusController controller,
            uk.co.norrotec.ui.HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("3 Read Holding Registers");
    }

    protected final void buildFields() {
        // Five matches the fields built here: slave id, type, radix, address and count.
        allocate(5);
        createSlaveIdField(true);
        createTypeField();
        createRadixField("10");
        createAddressOfRegisterField();
        createValueCountField(255);
    }

    protected final void attach() {
        valuesModel = new ValuesTableModel(session.getBigValuesPanel(),
                getAddressField(), getTypeField(), getRadixField(),
                getCountField(), false);
        valuesPanel = new TablePanel("Values", valuesModel, false);
        panel.add(valuesPanel);
    }

    protected final boolean canSend() {
        int count = getCount();
        // Values are limited to 255 bytes in all. A 4-byte type gives 255 / 4 = 63, so a count of
        // 64 is refused with a dialog.
        int maxCount = 255 / RegisterRecord.getByteSize(getType());
        if (count > maxCount) {
            JOptionPane.showMessageDialog(this,
                    "Count must not exceed "+maxCount, "Count too big",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {
        // The flags are read at each send, so a settings change made between requests applies to
        // the next one.
        BigValueFlags bigValueFlags = session.getBigValuesPanel().getValueSettings();
        DataRegisterMap registers = new DataRegisterMap(bigValueFlags,
                getType(), valuesModel.getAddresses(), valuesModel.getValues());
        RegisterMapMaster master = new RegisterMapMaster(registers, modbusMaster,
                getSlaveId());
        try {
            master.readHoldingRegisters(getAddress(), getCount());
            valuesModel.refreshLater();
        } catch (ModbusException e) {
            valuesModel.refreshLater();
            throw e;
        }
    }

    public final void dispose() {
        super.dispose();
        valuesModel.detach();
    }
}
