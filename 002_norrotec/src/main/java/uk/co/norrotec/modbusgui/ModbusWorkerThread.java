package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.RegisterMap;
import uk.co.norrotec.thread.ExitableThread;

/**
 * Runs a single register poll on a backend thread.
 */

public final class ModbusWorkerThread extends ExitableThread {
    private ModbusController owner;
    private ModbusMaster worker;

    public ModbusWorkerThread(ModbusController owner, RegisterMap data,
	    int slaveId) {
	super(owner.getBackendThread(), "backend");
	this.owner = owner;

	// Sends through the controller's current poller.
	worker = new ModbusMaster(data, owner.getPoller(), slaveId);
    }

    @Override
    public void run() {
	// The result is ignored; the thread ends either way.
	owner.pollRegisters(worker);
    }
}
