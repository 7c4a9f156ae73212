/*
 * Starts and stops polling for a controller, using the slave interface panel and master polling
 * panel taken from the controller's data source at construction. Enabling and disabling apply to
 * both panels together.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

final class ConnectionControl implements Pollable {
    private final PollingSettings pollingSettings;
    private final InterfacePanel interfaceSettings;
    private final ModbusController owner;

    ConnectionControl(ModbusController controller) {
	this.owner = controller;
	interfaceSettings = ModbusController.getDataSource(controller).getSlaveInterfacePanel();
	pollingSettings = ModbusController.getDataSource(controller).getMasterPanel();
    }

    public void setEnabled(boolean enabled) {
	interfaceSettings.setEnabled(enabled);
	pollingSettings.setEnabled(enabled);
    }

    public void start() throws IOException {
	ModbusController.startPoller(owner, interfaceSettings, ModbusController.getLog(owner));
    }

    public void stop() {
	// The selected interface is closed before the poller is stopped.
	interfaceSettings.getSelectedInterface().close();
	ModbusController.stopPoller(owner);
    }
}
