package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbusgui.ModbusWorkerThread;
import uk.co.norrotec.modbusgui.RegisterArray;

/**
 * The action which, when triggered, causes the transfer of registers to start.
 */

final class StartTransferAction extends AbstractAction {
	
	private final ModMaster master;
	
	StartTransferAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		
		ModbusMaster2 mm;
		// Without a master from the poller there is nothing to transfer, so the action does
		// nothing.
		if ((mm = ModMaster.getPoller(master).getPoller()) == null)
			return;
		
		// Requests go to the slave id of the general settings.
		int slaveId = ModMaster.getSettingsModel(master).getGeneralPanel().getSlaveId().getValue();
		RegisterArray registers = ModMaster.getAppFactory(master).getRegistersPanel().getRecordData();
		ModbusWorkerThread workerThread =
			new ModbusWorkerThread(ModMaster.getPoller(master), registers, slaveId);
		// The transfer runs on its own thread, so this action returns at once.
		workerThread.start();
	}
}
