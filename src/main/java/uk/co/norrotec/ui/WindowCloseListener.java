package uk.co.norrotec.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {
	private final BaseDialog dialog;
	
	/**
	 * Creates a new dismisser.
	 * 
	 * @param dialog the dialog that our task is to close
	 */
	WindowCloseListener(BaseDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Closes the dialog when its window is being closed.
	 */
	public final void windowClosing(WindowEvent e) {
		// The window close button uses the same close as the dialog's buttons, so ButtonDialog's
		// accepted flag is left as it was.
		dialog.hideDialog();
	}

}
