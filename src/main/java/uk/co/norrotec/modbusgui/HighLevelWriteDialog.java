/*
 * Dialog that sends a run of values from the registers panel's record data through
 * RegisterMapMaster.write. Like the read dialog, it has only address and count fields and uses the
 * session's slave id.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.HelpAction;

@SuppressWarnings("serial")
public final class HighLevelWriteDialog extends FunctionWindow {

    public HighLevelWriteDialog(ModbusGuiHost session, SlaveConfig panel,
	    ModbusController main, HelpAction helpAction) {
	super(session, panel, main, helpAction);
	setTitle("High-level Write");
    }

    @Override
    protected void buildFields() {
	// Two slots, matching the two create calls below.
	allocate(2);

	createAddressField();
	createValueCountField(127);
    }

    @Override
    protected void sendRequest(ModbusMaster2 target) throws ModbusException {
	int slaveId;
	RegisterArray buffer;
	RegisterMapMaster master;

	slaveId = session.getGeneralPanel().getSlaveId().getValue();
	buffer = registerSet.getRegistersPanel().getRecordData();
	master = new RegisterMapMaster(buffer, target, slaveId);
	// The address and count come from this dialog's own fields.
	master.write(getAddress(), getCount());
    }
}
