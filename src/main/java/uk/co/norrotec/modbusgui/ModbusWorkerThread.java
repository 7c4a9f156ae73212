/*
 * Thread that runs one poll pass: pollRegisters is called once with a worker built from the given
 * register map, the controller's poller and the slave id. It is created from the controller's
 * backend thread object under the name "backend".
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.RegisterMap;
import uk.co.norrotec.thread.ExitableThread;

/**
 * Runs a single register poll on a backend thread.
 */

public final class ModbusWorkerThread extends ExitableThread {
    private ModbusController owner;
    private RegisterMapMaster worker;

    public ModbusWorkerThread(ModbusController owner, RegisterMap data,
	    int slaveId) {
	super(owner.getBackendThread(), "backend");
	this.owner = owner;

	worker = new RegisterMapMaster(data, owner.getPoller(), slaveId);
    }

    @Override
    public void run() {
	owner.pollRegisters(worker);
    }
}
