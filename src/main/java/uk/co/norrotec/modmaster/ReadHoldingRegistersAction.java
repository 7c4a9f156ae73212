/*
 * Handles the read holding registers command by constructing a new frame per selection from the
 * master, its app factory and poller, plus help at the basic commands topic, and showing it
 * through showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.ReadHoldingRegistersFrame;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process read holding registers menu selection.
 * 
 * <p>
 * ModMaster
 */
final class ReadHoldingRegistersAction extends AbstractAction {

	private final ModMaster master;

	ReadHoldingRegistersAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		ReadHoldingRegistersFrame f;

		f = new ReadHoldingRegistersFrame (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_basic"));

		f.showDialog ();
	}

}
