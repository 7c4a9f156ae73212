/*
 * Opens a new panel that requests the comm event counter. The panel is wired to the master, its
 * app factory and poller, and help for the basic commands topic.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.GetCommEventCounterPanel;
import uk.co.norrotec.ui.HelpAction;

/** Open the get comm event counter panel */

final class GetCommEventCounterAction extends AbstractAction {
	
	private final ModMaster master;
	
	GetCommEventCounterAction(final ModMaster master, String command) {
		super(command);
		this.master = master;
	}
	
	public void actionPerformed(final ActionEvent e) {
		GetCommEventCounterPanel panel = new GetCommEventCounterPanel(
			master,
			ModMaster.getAppFactory(master),
			ModMaster.getPoller(master),
			new HelpAction(ModMaster.getHelpContextOf(master), "commands#commands_basic"));
		// A separate panel is constructed and shown for every firing.
		panel.showDialog();
	}

}
