/*
 * Opens a fresh high-level write dialog on each selection, built from the master, its app factory
 * and poller, with help at the read/write commands topic also used by the high-level read action.
 */
package uk.co.norrotec.modmaster;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import uk.co.norrotec.modbusgui.HighLevelWriteDialog;
import uk.co.norrotec.ui.HelpAction;

/**
 * Process high-level write menu selection.
 * 
 * <p>
 * ModMaster
 */
final class HighLevelWriteAction extends AbstractAction {

	private final ModMaster master;

	HighLevelWriteAction (ModMaster master, String name) {
		super (name);
		this.master = master;
	}

	public final void actionPerformed (ActionEvent e) {
		HighLevelWriteDialog f;

		f = new HighLevelWriteDialog (master, ModMaster.getAppFactory (master),
				ModMaster.getPoller (master), 
				new HelpAction (ModMaster.getHelpContextOf (master), "commands#commands_read_write"));

		f.showDialog ();
	}

}
