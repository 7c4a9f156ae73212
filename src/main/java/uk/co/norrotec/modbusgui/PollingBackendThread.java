/*
 * Polls repeatedly on its own thread until it is stopped, pollRegisters returns false, or the
 * thread is interrupted. Each pass checks for a stop request, polls once, then sleeps for the pass
 * delay in milliseconds.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.RegisterMapMaster;
import uk.co.norrotec.modbus.ModbusMaster2;
import uk.co.norrotec.modbus.RegisterMap;
import uk.co.norrotec.thread.ExitableThread;
import uk.co.norrotec.thread.StoppableThreadGroup;

public final class PollingBackendThread extends ExitableThread {
    private ModbusController owner;
    private RegisterMapMaster worker;
    private PollingSettings pacing;

    public PollingBackendThread(StoppableThreadGroup threadGroup,
	    ModbusController owner, RegisterMap data, ModbusMaster2 target,
	    int slaveId, PollingSettings pacing) {
	super(threadGroup, "backend");
	this.owner = owner;
	this.pacing = pacing;

	worker = new RegisterMapMaster(data, target, slaveId);
    }

    public void setUnitId(int unitId) {
	worker.setUnitId(unitId);
    }

    @Override
    public void run() {
	int passDelay;

	try {
	    while (true) {
		exitThreadIfStopped();
		if (!owner.pollRegisters(worker)) {
		    exitThread(null);
		}
		// The delay is read again on every pass, so a change takes effect on the next pass; a
		// delay of zero skips the sleep.
		if ((passDelay = pacing.getPassDelay()) != 0) {
		    Thread.sleep(passDelay);
		}
	    }
	} catch (InterruptedException threadException) {
	    exitThread(null);
	} finally {
	    owner.stop();
	    worker.disconnect();
	}
    }
}
