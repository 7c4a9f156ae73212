/*
 * Window for Modbus function 4, Read Input Registers. The user picks the slave, value type, radix,
 * start address and count, and the values read appear in a table. attach wires a ValuesTableModel
 * to those fields. sendRequest reads through a register map built over that model's address and
 * value arrays. canSend rejects counts too large for the chosen type.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.HelpAction;

@SuppressWarnings("serial")
public final class ReadInputRegistersPanel extends FunctionWindow {
    private TablePanel tablePanel;
    private ValuesTableModel readModel;

    public ReadInputRegistersPanel(ModbusGuiHost app, SlaveConfig slave,
                                   ModbusController modbusController,
                                   HelpAction helpAction) {
        super(app, slave, modbusController, helpAction);
        setTitle("4 Read Input Registers");
    }

    protected void buildFields() {
        // allocate(5) matches the five fields created below; the count field is given 255 as its
        // limit.
        allocate(5);
        createSlaveIdField(true);
        createTypeField();
        createRadixField("10");
        createAddressOfRegisterField();
        createValueCountField(255);
    }

    protected void attach() {
        readModel =
            new ValuesTableModel(session.getBigValuesPanel(), getAddressField(),
                                 getTypeField(), getRadixField(),
                                 getCountField(), false);
        tablePanel = new TablePanel("Values", readModel, false);
        panel.add(tablePanel);
    }

    protected void sendRequest(ModbusMaster2 context) throws ModbusException {
        BigValueFlags bigValueFlags =
            session.getBigValuesPanel().getValueSettings();
        try {
            // The map wraps the table model's own address and value arrays, and the master reads
            // the input registers into it.
            DataRegisterMap registerMap =
                new DataRegisterMap(bigValueFlags, getType(),
                                    readModel.getAddresses(),
                                    readModel.getValues());
            RegisterMapMaster master = new RegisterMapMaster(registerMap, context, getSlaveId());
            master.readInputRegisters(getAddress(), getCount());
            // The table is refreshed after a failed read as well, before the exception is rethrown
            // to the caller.
            readModel.refreshLater();
        } catch (ModbusException e) {
            readModel.refreshLater();
            throw e;
        }
    }

    protected boolean canSend() {
        // Example: a type of 2 bytes allows 255 / 2 = 127 values at most, and a 4-byte type allows
        // 63.
        int registerSize = RegisterRecord.getByteSize(getType());
        int maxCount = 255 / registerSize;
        if (getCount() > maxCount) {
            String msg = "Count must not exceed " + maxCount;
            String title = "Count too big";
            JOptionPane.showMessageDialog(this, msg, title,
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        readModel.detach();
    }
}
