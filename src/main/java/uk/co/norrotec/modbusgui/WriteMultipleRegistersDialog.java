/*
 * Builds the dialog for Modbus function 16, which writes several holding registers at once.
 * buildFields creates the slave id, type, radix, address and count fields. attach binds an
 * editable ValuesTableModel to four of those fields so the table's rows follow the address, type,
 * radix and count the user picks. canSend limits the count to what fits in 255 data bytes.
 * sendRequest then packs the model's addresses and values into a register map and writes them
 * through RegisterMapMaster. dispose detaches the model.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.JOptionPane;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.ui.HelpAction;

/** The "write multiple registers" dialog box */

public final class WriteMultipleRegistersDialog extends FunctionWindow {
	
	private ValuesTableModel valuesModel;
	private TablePanel valuesPanel;
	
	/**
	 * Construct the dialog box
	 */

	public WriteMultipleRegistersDialog(
		ModbusGuiHost app,
		SlaveConfig parent,
		ModbusController poller,
		HelpAction helpAction) {
		
		super(app, parent, poller, helpAction);
		setTitle("16 Write Multiple Holding Registers");
	}

	/** Construct the fields */

	protected void buildFields() {
		allocate(5);
		createSlaveIdField(false);
		createTypeField();
		createRadixField("10");
		createAddressOfRegisterField();
		// The field allows up to 255 values, but canSend narrows this further according to the
		// size of each value in bytes.
		createValueCountField(255);
	}
	
	/** Create any remaining components */
	
	protected void attach() {
		// The model listens to these four fields and rebuilds its rows when any of them changes.
		// The final argument true lets the user edit the cells.
		valuesModel = new ValuesTableModel(
			session.getBigValuesPanel(),
			getAddressField(),
			getTypeField(),
			getRadixField(),
			getCountField(),
			true);
		valuesPanel = new TablePanel("Values", valuesModel, true);
		panel.add(valuesPanel);
	}
	
	/**
	 * Send the request
	 * @param master The Modbus master
	 */
	
	protected void sendRequest(ModbusMaster2 master) throws ModbusException {
		BigValueFlags flags = session.getBigValuesPanel().getValueSettings();
		try {
			// The map uses the big-values flags, so the model's precomputed addresses and the
			// flags agree on the register stride.
			DataRegisterMap map = new DataRegisterMap(
				flags, getType(),
				valuesModel.getAddresses(), valuesModel.getValues());
			RegisterMapMaster m = new RegisterMapMaster(map, master, getSlaveId());
			m.writeMultipleRegisters(getAddress(), getCount());
			// The table is refreshed after both success and failure, so it shows the state after
			// the attempt. On failure the exception is still rethrown to the caller.
			valuesModel.refreshLater();
		} catch (ModbusException e) {
			valuesModel.refreshLater();
			throw e;
		}
	}
	
	protected boolean canSend() {
		int count = getCount();
		// Integer division gives the count limit. For example, a 4-byte type gives 255 / 4 = 63,
		// so a count of 64 is refused with an error dialog.
		int maxCount = 255 / RegisterRecord.getByteSize(getType());
		if (count > maxCount) {
			JOptionPane.showMessageDialog(
				this, "Count must not exceed " + maxCount,
				"Count too big", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	public void dispose() {
		super.dispose();
		// The model is removed from the big-values listener registry so that it stops receiving
		// change events once the window is closed.
		valuesModel.detach();
	}
}
