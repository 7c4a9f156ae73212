/*
 * Each selection of the write multiple item builds a new write multiple registers dialog from the
 * master, its app factory and poller, and a basic commands help action, and shows it through
 * showDialog.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.WriteMultipleRegistersDialog;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process write multiple menu item.
 * 
 * <p>
 * ModMaster
 */
final class WriteMultipleRegistersAction extends AbstractAction {

	private final ModMaster master;

	WriteMultipleRegistersAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		WriteMultipleRegistersDialog f;

		f = new WriteMultipleRegistersDialog (master, ModMaster.getAppFactory (master),
			ModMaster.getPoller (master), new HelpAction (ModMaster.getHelpContextOf (master),
				"commands#commands_basic"));

		f.showDialog ();
	}

}
