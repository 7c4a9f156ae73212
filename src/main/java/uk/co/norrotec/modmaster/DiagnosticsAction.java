/*
 * Opens a fresh diagnostics window on each firing. The window is built from the master, its app
 * factory and poller, and a help action for the basic commands topic.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.DiagnosticsWindow;
import uk.co.norrotec.ui.HelpAction;

/** Open the diagnostics window */

final class DiagnosticsAction extends AbstractAction {
	
	private final ModMaster master;
	
	DiagnosticsAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		DiagnosticsWindow window = new DiagnosticsWindow(
			master,
			ModMaster.getAppFactory(master),
			ModMaster.getPoller(master),
			new HelpAction(ModMaster.getHelpContextOf(master), "commands#commands_basic"));
		// Each firing builds a new window rather than reusing an earlier one.
		window.showDialog();
	}

}
