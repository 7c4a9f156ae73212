/*
 * Opens a new panel for writing a single coil. The panel is built from the master, its app factory
 * and poller, and help for the basic commands topic.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.WriteSingleCoilPanel;
import uk.co.norrotec.ui.HelpAction;

/** Open the write single coil panel */

final class WriteSingleCoilAction extends AbstractAction {
	
	private final ModMaster master;
	
	WriteSingleCoilAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		WriteSingleCoilPanel panel = new WriteSingleCoilPanel(
			master,
			ModMaster.getAppFactory(master),
			ModMaster.getPoller(master),
			new HelpAction(ModMaster.getHelpContextOf(master), "commands#commands_basic"));
		// Each firing constructs and shows a separate panel instance.
		panel.showDialog();
	}

}
