package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.ValueEventListener;
import uk.co.norrotec.modbus.ModbusMaster2;

/**
 * This listener is called when the polling settings are changed.
 * The new settings are applied to the current master, if any.
 */
final class ConfigChangeListener implements ValueEventListener
{
	private final ModbusController owner;
	private final PollingSettings source;
	
	// Constructor tells the listener which ModbusController and
	// which settings it corresponds to.
	ConfigChangeListener(ModbusController master, PollingSettings config)
	{
		this.owner = master;
		this.source = config;
	}
	
	// The settings have been changed.
	public void onEvent(DataEvent event)
	{
		// Obtain the current master, if any.
		ModbusMaster2 poller = ModbusController.getCurrentPoller(owner);
		
		// Retries and reply timeout are applied only to a master that exists when the event
		// arrives.
		if (poller != null)
		{
			// Update settings.
			poller.setRetries(source.getRetries());
			// The reply timeout goes to the connection's transport, not to the master.
			poller.getConnection().getTransport().setInitialTimeout(source.getReplyTimeout());
		}
	}
}
