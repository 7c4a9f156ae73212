package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.data.ListenerRegistry;

/**
 * Auto master mode: opens the interface and polls every register
 * in a backend thread until stopped.
 */
final class PollController implements Pollable {
    private final ModbusController owner;
    private final SettingsGroup settings;
    private PollingBackendThread poller;

    PollController(ModbusController owner) {
	this.owner = owner;
	settings = ModbusController.getDataSource(owner);
	poller = null;
	// A new slave id reaches a running poller through the listener.
	((ListenerRegistry) settings.getGeneralPanel().getSlaveId()).addListener(new ValueChangeListener(this));
    }

    /**
     * The interface and polling settings are enabled or disabled together.
     */
    public void setEnabled(boolean enabled) {
	settings.getSlaveInterfacePanel().setEnabled(enabled);
	settings.getMasterPanel().setEnabled(enabled);
    }

    public void start() throws IOException {
	ModbusController.startPoller(owner, settings.getSlaveInterfacePanel(),
		ModbusController.getLog(owner));
	poller = new PollingBackendThread(owner.getBackendThread(), owner,
		ModbusController.getConfig(owner).getRegistersPanel().getRecordData(),
		owner.getPoller(), settings.getGeneralPanel().getSlaveId().getValue(),
		settings.getMasterPanel());
	poller.start();
    }

    /**
     * The backend thread is stopped through its thread group by the controller.
     */
    public void stop() {
	poller = null;
	settings.getSlaveInterfacePanel().getSelectedInterface().close();
	ModbusController.stopPoller(owner);
    }

    static ModbusController getOwner(PollController controller) {
	return controller.owner;
    }

    static PollingBackendThread getPoller(PollController controller) {
	return controller.poller;
    }
}
