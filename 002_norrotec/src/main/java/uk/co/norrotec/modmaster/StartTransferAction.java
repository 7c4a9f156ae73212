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
		if ((mm = ModMaster.getPoller(master).getMaster()) == null)
			return;
		
		// Transfers begin at the configured start address.
		int sa = ModMaster.getSettingsModel(master).getSettings().getStartAddress().getValue();
		RegisterArray registers = ModMaster.getAppFactory(master).getRegisterModel().getRegisters();
		ModbusWorkerThread workerThread =
			new ModbusWorkerThread(ModMaster.getPoller(master), registers, sa);
		// The transfer runs on its own thread, so this action returns at once.
		workerThread.start();
	}
}
