/*
 * Builds the window for Modbus function 15, writing a counted run of coils from a bit table
 * starting at a chosen address. Each send wraps the array returned by the table's getValues in a
 * new CoilBuffer offset by the start address, so the first coil is taken from element 0. The table
 * is refreshed after the write and also after a ModbusException.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;

public final class WriteCoilsFrame extends FunctionWindow {
    private BitTableModel valuesModel;
    private TablePanel valuesPanel;
    
    public WriteCoilsFrame(ModbusGuiHost guiHost, SlaveConfig slave,
            ModbusController controller, uk.co.norrotec.ui.HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("15 Write Multiple Coils");
    }

    protected final void buildFields() {
        // Three matches the fields built here: slave id, address and count.
        allocate(3);
        createSlaveIdField(false);
        createAddressField("Address of first coil");
        createCountField(2040, "Number of coils");
    }

    protected final void attach() {
        valuesModel = new BitTableModel(getAddressField(), getCountField(), true);
        valuesPanel = new TablePanel("Values", valuesModel, true);
        panel.add(valuesPanel);
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {
        int address = getAddress();
        try {
            CoilBuffer buffer = new CoilBuffer(address, valuesModel.getValues());
            RegisterMapMaster master = new RegisterMapMaster(buffer, modbusMaster,
                    getSlaveId());
            master.writeMultipleCoils(address, getCount());
            valuesModel.refreshLater();
        } catch (ModbusException e) {
            // The refresh runs on failure too, before the exception is passed on.
            valuesModel.refreshLater();
            throw e;
        }
    }
}
