/*
 * Builds the window for Modbus function 1, reading a counted run of coils from a start address
 * into a bit table. Each request wraps the array returned by the table's getValues in a new
 * CoilBuffer offset by the start address, so the first coil lands in element 0. The table is
 * refreshed after the read and also after a ModbusException.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;

public final class ReadCoilsFrame extends FunctionWindow {
    private BitTableModel valuesModel;
    private TablePanel valuesPanel;
    
    public ReadCoilsFrame(ModbusGuiHost guiHost, SlaveConfig slave,
            ModbusController controller, uk.co.norrotec.ui.HelpAction helpAction) {
        super(guiHost, slave, controller, helpAction);
        setTitle("1 Read Coils");
    }

    protected final void buildFields() {
        // Three matches the fields built here: slave id, address and count.
        allocate(3);
        createSlaveIdField(true);
        createAddressField("Address of first coil");
        createCountField(2040, "Number of coils");
    }

    protected final void attach() {
        valuesModel = new BitTableModel(getAddressField(), getCountField(), false);
        valuesPanel = new TablePanel("Values", valuesModel, false);
        panel.add(valuesPanel);
    }

    protected final void sendRequest(ModbusMaster2 modbusMaster)
            throws ModbusException {
        int address = getAddress();
        try {
            CoilBuffer buffer = new CoilBuffer(address, valuesModel.getValues());
            RegisterMapMaster master = new RegisterMapMaster(buffer, modbusMaster,
                    getSlaveId());
            master.readCoils(address, getCount());
            valuesModel.refreshLater();
        } catch (ModbusException e) {
            // The refresh runs on failure too, and the exception is then passed on to the caller.
            valuesModel.refreshLater();
            throw e;
        }
    }
}
