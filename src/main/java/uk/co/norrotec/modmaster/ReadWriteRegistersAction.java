/*
 * Opens the combined read/write registers frame: each selection makes a new one from the master,
 * its app factory and poller, with help at the basic commands topic, and shows it with showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReadWriteRegistersFrame;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process read/write registers menu selection.
 * 
 * <p>
 * ModMaster
 */
final class ReadWriteRegistersAction extends AbstractAction {

	private final ModMaster master;

	ReadWriteRegistersAction (ModMaster master, String actionName) {
		super (actionName);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ReadWriteRegistersFrame f;

		f = new ReadWriteRegistersFrame (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_basic"));

		f.showDialog ();
	}

}
