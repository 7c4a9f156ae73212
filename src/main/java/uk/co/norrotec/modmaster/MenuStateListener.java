package uk.co.norrotec.modmaster;

import javax.swing.JCheckBoxMenuItem;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;

/**
 * Listener to update the selection state of a menu item.
 * 
 * <p>
 * ModMaster
 */
final class MenuStateListener implements DataEventListener {

	private final ModMasterFrame frame;

	private final JCheckBoxMenuItem menuItem;

	MenuStateListener (ModMasterFrame frame, JCheckBoxMenuItem item) {
		this.frame = frame;
		menuItem = item;
	}

	/**
	 * Reads the current value on every event, so the check mark also follows changes made with the
	 * toolbar button.
	 */
	public final void onEvent (DataEvent e) {
		menuItem.setSelected (ModMaster.getTracing (ModMasterFrame.getMaster (frame)).getValue ());
	}
}
