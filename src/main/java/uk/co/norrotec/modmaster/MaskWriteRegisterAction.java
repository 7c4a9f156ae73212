/*
 * Opens a new mask write register frame whenever the action fires, built from the master, the
 * master's app factory and poller, and a help action at the basic commands topic, and shown with
 * showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.MaskWriteRegisterFrame;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process mask write register menu selection.
 * 
 * <p>
 * ModMaster
 */
final class MaskWriteRegisterAction extends AbstractAction {

	private final ModMaster master;

	MaskWriteRegisterAction (ModMaster master, String actionName) {
		super (actionName);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		MaskWriteRegisterFrame f;

		f = new MaskWriteRegisterFrame (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_basic"));

		f.showDialog ();
	}

}
