/*
 * Dialog that reads discrete inputs from a slave and shows them in a read-only bit table. The
 * table follows the address and count fields. Each request wraps the table's current array in a
 * CoilBuffer so that the read can store bits there.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.HelpAction;

@SuppressWarnings("serial")
public final class ReadDiscreteInputsDialog extends FunctionWindow {

    private BitTableModel valuesModel;
    private TablePanel valuesPanel;

    public ReadDiscreteInputsDialog(ModbusGuiHost session, SlaveConfig panel,
	    ModbusController main, HelpAction helpAction) {
	super(session, panel, main, helpAction);
	setTitle("2 Read Discrete Inputs");
    }

    @Override
    protected void buildFields() {
	allocate(3);

	createSlaveIdField(true);
	createAddressField("Address of first discrete input");
	// Up to 2040 inputs per request.
	createCountField(2040, "Number of discrete inputs");
    }

    @Override
    protected void attach() {
	// Bound to the address and count fields, so changing either one resizes the table and clears
	// its bits.
	valuesModel = new BitTableModel(getAddressField(), getCountField(),
		false);
	valuesPanel = new TablePanel("Values", valuesModel, false);
	panel.add(valuesPanel);
    }

    @Override
    protected void sendRequest(ModbusMaster2 target) throws ModbusException {
	int address;
	int slaveId;
	CoilBuffer buffer;
	RegisterMapMaster master;

	address = getAddress();
	try {
	    buffer = new CoilBuffer(address, valuesModel.getValues());
	    slaveId = getSlaveId();
	    master = new RegisterMapMaster(buffer, target, slaveId);
	    master.readDiscreteInputs(address, getCount());
	    valuesModel.refreshLater();
	} catch (ModbusException e) {
	    // The table is refreshed on failure too, so it shows any bits stored before the error; the
	    // exception then goes on to the caller.
	    valuesModel.refreshLater();
	    throw e;
	}
    }
}
