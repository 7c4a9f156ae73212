package uk.co.norrotec.modbusgui;

import java.io.IOException;

/**
 * Starts and stops polling using the controller's interface and polling settings.
 */
final class ConnectionControl implements Pollable {
    private final PollingSettings pacer;
    private final InterfacePanel poller;
    private final ModbusController owner;

    ConnectionControl(ModbusController mainPanel) {
	this.owner = mainPanel;
	poller = ModbusController.getDataSource(mainPanel).getSlaveInterfacePanel();
	pacer = ModbusController.getDataSource(mainPanel).getMasterPanel();
    }

    /**
     * Both settings panels are enabled or disabled together.
     */
    public void setEnabled(boolean enabled) {
	poller.setEnabled(enabled);
	pacer.setEnabled(enabled);
    }

    public void start() throws IOException {
	ModbusController.startPoller(owner, poller, ModbusController.getLog(owner));
    }

    public void stop() {
	// The selected interface is closed before the poller is stopped.
	poller.getSelectedInterface().close();
	ModbusController.stopPoller(owner);
    }
}
