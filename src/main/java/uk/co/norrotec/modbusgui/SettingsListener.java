package uk.co.norrotec.modbusgui;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;

/**
 * Listen for changes to the settings
 */

final class SettingsListener implements DataEventListener {
	
	private final InterfacePanel panel;
	
	/**
	 * Constructs the listener
	 * @param panel The interface settings panel
	 */
	
	SettingsListener(InterfacePanel panel) {
		this.panel = panel;
	}

	/**
	 * Any settings event, whatever its content, refreshes the whole interface of the panel.
	 */
	public void onEvent(DataEvent e) {
		InterfacePanel.refreshInterfaces(panel);
	}
}
