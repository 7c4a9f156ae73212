/*
 * Keeps a toolbar toggle button in step with the master's tracing flag: on every data event it
 * re-reads the flag and sets the button's selection to match.
 */
package uk.co.norrotec.modmaster;

import javax.swing.JToggleButton;

import uk.co.norrotec.data.DataEvent;
import uk.co.norrotec.data.DataEventListener;

final class ButtonStateListener implements DataEventListener {

	private final ModMasterFrame frame;

	private final JToggleButton button;

	ButtonStateListener (ModMasterFrame frame, JToggleButton b) {
		this.frame = frame;
		button = b;
	}

	public final void onEvent (DataEvent e) {
		button.setSelected (ModMaster.getTracing (ModMasterFrame.getMaster (frame)).getValue ());
	}
}
