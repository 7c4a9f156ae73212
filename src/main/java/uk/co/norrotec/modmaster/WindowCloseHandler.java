package uk.co.norrotec.modmaster;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Callback to exit the application when the main window is closed.
 * 
 * <p>
 * ModMaster
 */
final class WindowCloseHandler extends WindowAdapter {

	private final ModMasterFrame frame;

	WindowCloseHandler (ModMasterFrame frame) {
		this.frame = frame;
	}

	/**
	 * Closing the main window exits the whole application with status 0.
	 */
	public final void windowClosing (WindowEvent e) {
		ModMasterFrame.getMaster (frame).exitApplication (0);
	}

}
