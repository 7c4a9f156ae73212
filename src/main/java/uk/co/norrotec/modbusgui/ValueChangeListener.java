package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.ValueEventListener;

/**
 * This listener is called when a setting is changed. The new value
 * is passed to the current poller, if any.
 */
final class ValueChangeListener
	implements ValueEventListener
{
	private final PollController owner;
	
	// Constructor tells the listener what's it listening to
	ValueChangeListener(PollController model)
	{
		owner = model;
	}
	
	// The setting has been changed, get the new value and use it
	public void onEvent(DataEvent event)
	{
		// Get the new value
		ModbusController pollController = PollController.getOwner(owner);
		SettingsGroup panel = ModbusController.getDataSource(pollController);
		// The event is not inspected; the current slave id is always read back from the general
		// settings.
		int newSlaveId = panel.getGeneralPanel().getSlaveId().getValue();
		
		// Obtain the current poller, if any.
		PollingBackendThread poller = PollController.getPoller(owner);
		
		// With no poller, the new value is not applied here.
		if (poller != null)
		{
			// Update settings.
			poller.setUnitId(newSlaveId);
		}
	}
}
