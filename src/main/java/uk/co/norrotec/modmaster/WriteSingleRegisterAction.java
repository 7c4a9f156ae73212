/*
 * Handles the write single register command with a new panel per selection, created from the
 * master, its app factory and poller, plus help at the basic commands topic, and displayed by
 * showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.WriteSingleRegisterPanel;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process write single register action.
 * 
 * <p>
 * ModMaster
 */
final class WriteSingleRegisterAction extends AbstractAction {

	private final ModMaster master;

	WriteSingleRegisterAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		WriteSingleRegisterPanel p;

		p = new WriteSingleRegisterPanel (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_basic"));

		p.showDialog ();
	}

}
